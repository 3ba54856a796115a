/*
 * Picks the local address to use on a named network interface. resolve looks the interface up,
 * gives up when it is absent, down or unreadable, and hands the interface's address list to
 * select. select trusts a reported address only when it is a concrete unicast address that the
 * interface really carries; otherwise it falls back to the interface's single distinct
 * non-link-local IPv4 address. Every failure path returns null.
 */
package com.share.anyshare.it.connection;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

/** Resolves and validates the Android-assigned address of an owned P2P link. */
final class ReceiveGroupAddress {
    private ReceiveGroupAddress() {}

    /**
     * Any SocketException or SecurityException from the lookup becomes null, so callers see the
     * same result as for a missing interface.
     */
    static InetAddress resolve(final String interfaceName, final InetAddress reportedAddress) {
        try {
            final NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            if (networkInterface == null || !networkInterface.isUp()) return null;
            return select(Collections.list(networkInterface.getInetAddresses()), reportedAddress);
        } catch (final SocketException | SecurityException exception) {
            return null;
        }
    }

    static InetAddress select(final List<InetAddress> interfaceAddresses,
                              final InetAddress reportedAddress) {
        if (reportedAddress != null && !reportedAddress.isAnyLocalAddress()
                && !reportedAddress.isLoopbackAddress()) {
            if (reportedAddress.isMulticastAddress()
                    || !interfaceAddresses.contains(reportedAddress)) {
                return null;
            }
            return reportedAddress;
        }

        // Without a usable reported address, accept only one distinct
        // non-link-local IPv4 address; multiple candidates make the choice unsafe.
        Inet4Address selected = null;
        for (final InetAddress candidate : interfaceAddresses) {
            if (!(candidate instanceof Inet4Address) || candidate.isAnyLocalAddress()
                    || candidate.isLoopbackAddress() || candidate.isMulticastAddress()
                    || candidate.isLinkLocalAddress()) {
                continue;
            }
            // The same address listed twice keeps the selection. A list that is empty or holds
            // only excluded entries returns null.
            if (selected != null && !selected.equals(candidate)) return null;
            selected = (Inet4Address) candidate;
        }
        return selected;
    }
}
