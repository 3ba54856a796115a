/*
 * Joins the peer's group (through DirectJoinController) or local-only Wi-Fi hotspot described by a
 * parsed QR code. Once a route to the group owner is confirmed, it hands the listener a socket
 * factory that can only reach that owner. State changes are funnelled to the main thread by
 * onMain. The static activeJoin and activeController let one instance own the link at a time. The
 * generation counter, bumped by every start and release, turns callbacks from an earlier attempt
 * into no-ops. Failures, losses and close all end in release, which closes handed-out sockets and
 * tears down the hotspot request or controller.
 */
package com.share.anyshare.it.shareit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.share.anyshare.it.connection.DirectJoinController;

import java.io.Closeable;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.net.SocketFactory;

/**
 * Joins the group or local-only hotspot described by a SHAREit QR code and hands out sockets that are restricted
 * to the group owner over the selected route.
 */
public final class ShareitJoin implements Closeable {

	/**
	 * onAvailable is raised at most once per attempt, because later link reports are only compared
	 * against the existing sockets; when onLost or onFailure comes from terminal, the join has
	 * already been released.
	 */
	public interface Listener {
		void onAvailable(InetAddress peer, SocketFactory sockets);
		void onLost();
		void onFailure();
	}

	/**
	 * Main-looper handler that onMain posts to, that the hotspot network callbacks run on, and
	 * that holds the hotspot timeout.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/**
	 * Process-wide owner of the link; a second open instance is refused rather than allowed to
	 * replace it.
	 */
	private static ShareitJoin activeJoin;
	private static DirectJoinController activeController;

	private final Context context;
	private final Listener listener;
	/**
	 * Volatile because close may set it from any thread while main-thread callbacks read it.
	 */
	private volatile boolean closed;
	/**
	 * Captured as attempt by each callback; e.g. start sets it to 1, release bumps it to 2, so a
	 * late callback holding 1 fails its generation check and does nothing.
	 */
	private long generation;
	private GroupSockets sockets;
	private HotspotRequest hotspot;

	public ShareitJoin(final Context context, final Listener listener) {
		this.context = context.getApplicationContext();
		this.listener = Objects.requireNonNull(listener);
	}

	public void start(final ShareitQr qr) {
		onMain(() -> {
			if (closed)
				return;
			// WifiNetworkSpecifier needs API 29, so older devices fail at once; on newer ones a
			// null code also releases the link if this instance owns it.
			if (qr == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activeJoin == ShareitJoin.this)
					release();
				listener.onFailure();
				return;
			}
			final long attempt = ++generation;
			select(qr, attempt);
		});
	}

	private void select(final ShareitQr qr, final long attempt) {
		// Another instance that is still open keeps the link, and this one reports failure without
		// touching it.
		if (activeJoin != null && activeJoin != this) {
			if (!activeJoin.closed) {
				listener.onFailure();
				return;
			}
			// A previous join that is already closed is released before this one takes over.
			activeJoin.release();
		}
		activeJoin = this;
		// Drops sockets or a hotspot request left by this instance's previous attempt before
		// starting a new one.
		releaseLink();
		final DirectJoinController stale = activeController;
		if (stale != null) {
			// The new join waits for the old controller to finish closing, and proceeds only if
			// cleanup was confirmed and this attempt is still current; otherwise it reports
			// failure.
			stale.close(() -> {
				if (activeController == stale)
					activeController = null;
				if (!closed && generation == attempt && activeJoin == this) {
					if (stale.isCleanupConfirmed())
						join(qr, attempt);
					else
						terminal(false);
				}
			});
			return;
		}
		join(qr, attempt);
	}

	private void join(final ShareitQr qr, final long attempt) {
		if (qr.transport == ShareitQr.Transport.LOCAL_ONLY_HOTSPOT) {
			hotspot = new HotspotRequest(attempt);
			hotspot.start(qr);
			return;
		}
		activeController = DirectJoinController.forSelectedGroup(context, new DirectJoinController.GroupListener() {
			// Returning true accepts the link. A stale attempt, an unresolvable route or an
			// exception rejects it. Once sockets exist, a repeated report is accepted only if it
			// resolves to the same route, and the listener is not notified again.
			@Override public boolean onGroupLink(final InetAddress owner, final String iface) {
				if (closed || generation != attempt)
					return false;
				final Route route;
				try {
					route = Route.find(context, iface, owner);
				} catch (SocketException | RuntimeException e) {
					return false;
				}
				if (route == null)
					return false;
				if (sockets != null)
					return sockets.route.matches(route);
				sockets = new GroupSockets(owner, route);
				listener.onAvailable(owner, sockets);
				return true;
			}
			@Override public void onLost() {
				if (!closed && generation == attempt)
					terminal(true);
			}
			@Override public void onFailure() {
				if (!closed && generation == attempt)
					terminal(false);
			}
		});
		activeController.startSelectedGroup(qr.ssid, qr.passphrase);
	}

	/**
	 * full selects onLost, for a link that was lost, over onFailure; hotspot callbacks pass
	 * whether sockets were already handed out.
	 */
	private void terminal(final boolean full) {
		release();
		if (full)
			listener.onLost();
		else
			listener.onFailure();
	}

	/**
	 * closed is set immediately so callbacks on any thread stop acting, while the release itself
	 * runs on the main thread.
	 */
	@Override public void close() {
		closed = true;
		onMain(() -> {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activeJoin == this)
				release();
		});
	}

	private void release() {
		// A callback may already be queued when the binding disappears. A generation bump plus socket close makes it
		// harmless even if it runs after release().
		generation++;
		releaseLink();
		activeJoin = null;
		final DirectJoinController old = activeController;
		if (old != null)
			old.close(() -> {
				if (activeController == old)
					activeController = null;
			});
	}

	/**
	 * Unlike release, this leaves generation, activeJoin and the controller alone, so select can
	 * reuse it while taking ownership.
	 */
	private void releaseLink() {
		if (sockets != null)
			sockets.close();
		sockets = null;
		if (hotspot != null) {
			hotspot.release();
			hotspot = null;
		}
	}

	/**
	 * Already on the main looper the action runs inline; otherwise it is posted.
	 */
	private static void onMain(final Runnable action) {
		if (Looper.myLooper() == Looper.getMainLooper())
			action.run();
		else
			MAIN.post(action);
	}

	/**
	 * Requests the hotspot as a Wi-Fi network without the internet capability, remembers the first
	 * network offered, and waits for link properties that identify the owner; a 60-second timeout
	 * fails the attempt if no sockets were produced.
	 */
	private final class HotspotRequest extends ConnectivityManager.NetworkCallback {
		private final ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
		private final long attempt;
		private final Runnable timeout = () -> {
			if (current() && sockets == null)
				terminal(false);
		};
		private Network selected;
		private boolean registered;

		HotspotRequest(final long attempt) {
			this.attempt = attempt;
		}

		void start(final ShareitQr qr) {
			if (manager == null) {
				terminal(false);
				return;
			}
			try {
				final WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
						.setSsid(qr.ssid)
						.setWpa2Passphrase(qr.passphrase)
						.build();
				final NetworkRequest request = new NetworkRequest.Builder()
						.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
						.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
						.setNetworkSpecifier(specifier)
						.build();
				manager.requestNetwork(request, this, MAIN);
				registered = true;
				// Cancelled in onLinkPropertiesChanged once sockets exist, and in release.
				MAIN.postDelayed(timeout, 60_000L);
			} catch (RuntimeException e) {
				terminal(false);
			}
		}

		private boolean current() {
			return !closed && activeJoin == ShareitJoin.this && generation == attempt
					&& hotspot == this;
		}

		@Override public void onAvailable(final Network network) {
			if (!current())
				return;
			// A different network showing up after sockets were handed out ends the join as lost
			// instead of silently switching.
			if (sockets != null && !network.equals(selected)) {
				terminal(true);
				return;
			}
			selected = network;
		}

		@Override public void onLinkPropertiesChanged(final Network network, final LinkProperties properties) {
			if (!current() || !network.equals(selected))
				return;
			// Once sockets exist, any later change of owner or route, or properties that no longer
			// yield one, ends the join as lost.
			final GroupSockets candidate = hotspotSockets(network, properties);
			if (sockets != null) {
				if (candidate == null || !sockets.owner.equals(candidate.owner) || !sockets.route.matches(candidate.route))
					terminal(true);
				return;
			}
			if (candidate != null) {
				sockets = candidate;
				MAIN.removeCallbacks(timeout);
				listener.onAvailable(candidate.owner, candidate);
			}
		}

		@Override public void onLost(final Network network) {
			if (!current() || !network.equals(selected))
				return;
			terminal(sockets != null);
		}

		@Override public void onUnavailable() {
			if (current())
				terminal(sockets != null);
		}

		void release() {
			MAIN.removeCallbacks(timeout);
			if (registered) {
				registered = false;
				try {
					manager.unregisterNetworkCallback(this);
				} catch (IllegalArgumentException ignored) {
					// The request may not have been accepted or may already be released by the system.
				}
			}
		}
	}

	/**
	 * On API 30 and later the DHCP server address is tried as the owner first. Otherwise the owner
	 * is the gateway of a default route on this interface, and two default routes naming different
	 * gateways make the result null.
	 */
	private static GroupSockets hotspotSockets(final Network network, final LinkProperties properties) {
		if (properties == null || properties.getInterfaceName() == null || properties.getInterfaceName().isEmpty())
			return null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			final GroupSockets direct = onLinkHotspot(network, properties, properties.getDhcpServerAddress());
			if (direct != null)
				return direct;
		}
		GroupSockets chosen = null;
		for (RouteInfo route : properties.getRoutes()) {
			if (!route.isDefaultRoute() || !route.hasGateway() || !properties.getInterfaceName().equals(route.getInterface()))
				continue;
			final GroupSockets candidate = onLinkHotspot(network, properties, route.getGateway());
			if (candidate == null)
				continue;
			if (chosen != null && !chosen.owner.equals(candidate.owner))
				return null;
			chosen = candidate;
		}
		return chosen;
	}

	/**
	 * Returns null when the owner is one of this interface's own addresses, or when more than one
	 * distinct local address is on-link with it.
	 */
	private static GroupSockets onLinkHotspot(final Network network, final LinkProperties properties, final InetAddress owner) {
		InetAddress local = null;
		for (LinkAddress address : properties.getLinkAddresses()) {
			if (address.getAddress().equals(owner))
				return null;
			final int prefix = address.getPrefixLength();
			if (!Route.onLink(address.getAddress(), prefix, owner))
				continue;
			// The owner must be on-link and must not be a local address, the subnet network or the broadcast
			// address. Exactly one distinct on-link local address is accepted on this interface.
			if (prefix < 31) {
				final int value = ByteBuffer.wrap(owner.getAddress()).getInt();
				final int mask = -1 >>> prefix;
				final int host = value & mask;
				if (host == 0 || host == mask)
					continue;
			}
			if (local != null && !local.equals(address.getAddress()))
				return null;
			local = address.getAddress();
		}
		return local == null ? null :
				new GroupSockets(owner, new Route(properties.getInterfaceName(), local, network), true);
	}

	/**
	 * Local address and network that sockets to the owner are tied to; network is null when no
	 * ConnectivityManager is available, and sockets are then checked against the interface
	 * instead.
	 */
	static final class Route {
		final String iface;
		final InetAddress local;
		final Network network;

		Route(final String iface, final InetAddress local, final Network network) {
			this.iface = iface;
			this.local = local;
			this.network = network;
		}

		static Route find(final Context context, final String iface, final InetAddress owner)
				throws SocketException {
			// Only IPv4 owners are supported, matching onLink.
			if (!(owner instanceof Inet4Address))
				return null;
			final ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
			Network network = null;
			InetAddress local = null;
			if (cm != null) {
				for (Network candidate : cm.getAllNetworks()) {
					final LinkProperties properties = cm.getLinkProperties(candidate);
					if (properties == null || !iface.equals(properties.getInterfaceName()))
						continue;
					// Several networks on the same interface make the route ambiguous.
					if (network != null)
						return null;
					network = candidate;
					for (LinkAddress address : properties.getLinkAddresses()) {
						if (!onLink(address.getAddress(), address.getPrefixLength(), owner))
							continue;
						if (local != null && !local.equals(address.getAddress()))
							return null;
						local = address.getAddress();
					}
				}
			}
			// A network may be set even if no local address was found there, so the interface
			// fallback below still returns it.
			if (local != null)
				return new Route(iface, local, network);
			// Fall back to the addresses of the OS network interface.
			final NetworkInterface networkInterface = NetworkInterface.getByName(iface);
			if (networkInterface == null || !networkInterface.isUp())
				return null;
			for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
				if (!onLink(address.getAddress(), address.getNetworkPrefixLength(), owner))
					continue;
				if (local != null && !local.equals(address.getAddress()))
					return null;
				local = address.getAddress();
			}
			return local == null ? null : new Route(iface, local, network);
		}

		static boolean onLink(final InetAddress localAddress, final int prefix, final InetAddress peer) {
			if (!(localAddress instanceof Inet4Address) || !(peer instanceof Inet4Address)
					|| localAddress.isAnyLocalAddress() || localAddress.isLoopbackAddress()
					|| localAddress.isMulticastAddress() || peer.isAnyLocalAddress()
					|| peer.isLoopbackAddress() || peer.isMulticastAddress()
					|| peer.equals(localAddress) || prefix <= 0 || prefix > 32)
				return false;
			final byte[] self = localAddress.getAddress();
			final byte[] other = peer.getAddress();
			int bits = prefix;
			for (int i = 0; i < self.length && bits > 0; i++, bits -= 8) {
				final int diff = (self[i] ^ other[i]) & 0xFF;
				if ((diff & (0xFF << Math.max(0, 8 - bits))) != 0)
					return false;
			}
			return true;
		}

		/**
		 * Network is compared with Objects.equals because either side may be null.
		 */
		boolean matches(final Route other) {
			return iface.equals(other.iface) && local.equals(other.local)
					&& Objects.equals(network, other.network);
		}
	}

	/** A live readiness lease. Closing it immediately closes every socket it has handed out. */
	static final class GroupSockets extends SocketFactory implements Closeable {
		private final InetAddress owner;
		private final Route route;
		/**
		 * Set only for hotspot routes, where a failed bind to the selected network is an error
		 * rather than a reason to fall back to interface checks.
		 */
		private final boolean requireNetwork;
		/**
		 * Every open socket from this factory; sockets remove themselves when closed, and close
		 * empties it.
		 */
		private final Set<Socket> live = new HashSet<>();
		private boolean closed;

		GroupSockets(final InetAddress owner, final Route route) {
			this(owner, route, false);
		}

		private GroupSockets(final InetAddress owner, final Route route, final boolean requireNetwork) {
			this.owner = owner;
			this.route = route;
			this.requireNetwork = requireNetwork;
		}

		/**
		 * Without a network the socket checks the interface on each connect. With one it is bound
		 * to that network. If that bind fails on a group route, the interface is checked now and a
		 * socket that rechecks it on connect replaces it.
		 */
		@Override public synchronized Socket createSocket() throws IOException {
			if (closed)
				throw new SocketException("Group sockets closed");
			Socket socket = new GroupSocket(route.network == null);
			if (route.network != null) {
				try {
					route.network.bindSocket(socket);
				} catch (IOException | UnsupportedOperationException e) {
					socket.close();
					if (requireNetwork)
						throw new IOException("Cannot bind selected hotspot network", e);
					requireGroupInterface();
					// Fall back to a socket that is checked against the group interface on connect.
					socket = new GroupSocket(true);
				} catch (RuntimeException e) {
					socket.close();
					throw e;
				}
			}
			live.add(socket);
			return socket;
		}

		private void requireGroupInterface() throws SocketException {
			final NetworkInterface now = NetworkInterface.getByInetAddress(route.local);
			if (now == null || !route.iface.equals(now.getName()) || !now.isUp())
				throw wrongRoute();
		}

		@Override public Socket createSocket(final InetAddress address, final int port) throws IOException {
			return createSocket(address, port, null, 0);
		}

		/**
		 * Only the owner can be a target; a null local address becomes the wildcard, which
		 * GroupSocket.bind replaces with the route's local address.
		 */
		@Override public Socket createSocket(final InetAddress address, final int port,
											 final InetAddress local, final int localPort) throws IOException {
			if (!owner.equals(address))
				throw wrongRoute();
			final Socket socket = createSocket();
			try {
				socket.bind(new InetSocketAddress(local, localPort));
				socket.connect(new InetSocketAddress(owner, port));
				return socket;
			} catch (IOException | RuntimeException e) {
				socket.close();
				throw e;
			}
		}

		@Override public Socket createSocket(final String host, final int port) throws IOException {
			return createSocket(host, port, null, 0);
		}

		@Override public Socket createSocket(final String host, final int port,
											 final InetAddress local, final int localPort) throws IOException {
			// The host must be the owner's literal address text; no name lookup is done.
			if (!owner.getHostAddress().equals(host))
				throw wrongRoute();
			return createSocket(owner, port, local, localPort);
		}

		private static SocketException wrongRoute() {
			return new SocketException("Outside selected P2P route");
		}

		@Override public void close() {
			// The set is copied and cleared under the lock, and the sockets are closed after
			// leaving it.
			final ArrayList<Socket> stale;
			synchronized (this) {
				closed = true;
				stale = new ArrayList<>(live);
				live.clear();
			}
			for (Socket socket : stale) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}

		private final class GroupSocket extends Socket {
			private final boolean localOnly;

			GroupSocket(final boolean localOnly) {
				super(Proxy.NO_PROXY);
				this.localOnly = localOnly;
			}

			/**
			 * Only the wildcard or the route's local address is accepted, and the socket is always
			 * bound to the route's local address with the requested port (0, an ephemeral port,
			 * for null).
			 */
			@Override public void bind(SocketAddress local) throws IOException {
				if (local != null && !(local instanceof InetSocketAddress))
					throw wrongRoute();
				final InetSocketAddress address = (InetSocketAddress) local;
				if (address != null && (address.isUnresolved() || (!address.getAddress().isAnyLocalAddress()
						&& !route.local.equals(address.getAddress()))))
					throw wrongRoute();
				super.bind(new InetSocketAddress(route.local, address == null ? 0 : address.getPort()));
			}

			/**
			 * Interface-checked sockets re-verify the interface on every connect, and an unbound
			 * socket is bound first so its source is the route's local address.
			 */
			@Override public void connect(final SocketAddress remote, final int timeout) throws IOException {
				if (!(remote instanceof InetSocketAddress) || !owner.equals(((InetSocketAddress) remote).getAddress()))
					throw wrongRoute();
				if (localOnly)
					requireGroupInterface();
				if (!isBound())
					bind(null);
				super.connect(remote, timeout);
			}

			/**
			 * Removal runs in finally so a failing close still drops the socket from the live set.
			 */
			@Override public void close() throws IOException {
				try {
					super.close();
				} finally {
					synchronized (GroupSockets.this) {
						live.remove(this);
					}
				}
			}
		}
	}
}
