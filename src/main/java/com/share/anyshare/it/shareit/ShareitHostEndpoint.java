/*
 * Provides the listening and routing side of the host's group. Before binding, listen calls prefix
 * to confirm that the group-owner address is a usable IPv4 address on the named interface and that
 * the interface is up. It then binds a single server socket on that address at the fixed control
 * port. route checks each accepted connection: the local end must be the owner address, and the
 * peer must be on-link within the owner's prefix and not an address of this device. It also
 * requires that the route found through ShareitJoin.Route still uses the owner as its local
 * address.
 */
package com.share.anyshare.it.shareit;

import android.content.Context;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Binds exactly one accepted group-owner address on one confirmed interface.
 */
final class ShareitHostEndpoint implements ShareitHostReceiver.Endpoint {
    /** Fixed control port the host listens on. */
    private static final int CONTROL_PORT = 55_283;
    private final InetAddress owner;
    private final String iface;
    private ServerSocket server;
    private boolean closed;

    ShareitHostEndpoint(InetAddress owner, String iface) {
        this.owner = owner;
        this.iface = iface;
    }

    /**
     * Returns the owner's prefix length on the interface and doubles as the validity check; a
     * zero-length prefix counts as not found.
     */
    private short prefix() throws SocketException {
        NetworkInterface network = iface == null ? null : NetworkInterface.getByName(iface);
        if (!(owner instanceof Inet4Address) || owner.isLoopbackAddress()
                || owner.isAnyLocalAddress() || owner.isMulticastAddress()
                || network == null || !network.isUp()
                || !network.equals(NetworkInterface.getByInetAddress(owner))) {
            throw new SocketException("Group owner address unavailable on selected interface");
        }
        for (InterfaceAddress address : network.getInterfaceAddresses()) {
            if (owner.equals(address.getAddress())
                    && address.getNetworkPrefixLength() > 0) {
                return address.getNetworkPrefixLength();
            }
        }
        throw new SocketException("Group owner address unavailable on selected interface");
    }

    @Override
    public synchronized ServerSocket listen() throws IOException {
        if (closed || server != null) throw new SocketException("Host listener unavailable");
        // Called only for its checks; the prefix value is not needed here.
        prefix();
        server = new ServerSocket();
        try {
            server.setReuseAddress(true);
            // Backlog of 1; address reuse lets the port be bound again soon after an earlier
            // listener closed.
            server.bind(new InetSocketAddress(owner, CONTROL_PORT), 1);
            return server;
        } catch (IOException | RuntimeException failure) {
            // A failed setup closes the endpoint for good, so listen cannot be retried on it.
            close();
            throw failure;
        }
    }

    @Override
    public ShareitJoin.GroupSockets route(Context context, Socket data) throws IOException {
        InetAddress peer = data.getInetAddress();
        // A non-null interface lookup means the peer address belongs to this device, which is
        // refused like an off-group peer.
        if (!accepts(owner, prefix(), data.getLocalAddress(), peer)
                || NetworkInterface.getByInetAddress(peer) != null) {
            throw new SocketException("Peer outside owned group");
        }
        ShareitJoin.Route route = ShareitJoin.Route.find(context, iface, peer);
        if (route == null || !owner.equals(route.local)) {
            throw new SocketException("Group route changed");
        }
        return new ShareitJoin.GroupSockets(peer, route);
    }

    static boolean accepts(InetAddress owner, int prefix,
            InetAddress local, InetAddress peer) {
        return owner.equals(local) && ShareitJoin.Route.onLink(owner, prefix, peer);
    }

    @Override
    public synchronized void close() {
        // Set before closing so a later listen fails even if no server was ever bound.
        closed = true;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
                // Closing is best effort.
            }
        }
    }
}
