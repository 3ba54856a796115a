/*
 * Lists every network interface and records its name, its up flag and whether it has at least one
 * address. That snapshot is handed to WifiWebSharePolicy.isVpnWarningRequired. If listing fails,
 * the policy gets an empty snapshot. An interface that throws while being read is left out of the
 * snapshot, and the others are still probed.
 */
package com.share.anyshare.it.webshare;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** Reports network interface states for the VPN warning policy. */
public final class VpnInterfaceProbe {
    private VpnInterfaceProbe() {
    }

    public static boolean isVpnActive() {
        return WifiWebSharePolicy.isVpnWarningRequired(snapshot());
    }

    static List<WifiWebSharePolicy.InterfaceState> snapshot() {
        final Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException | SecurityException e) {
            // On failure the policy sees an empty list, so the result then depends only on how the
            // policy treats no interfaces.
            return Collections.emptyList();
        }
        // NetworkInterface.getNetworkInterfaces returns null when the machine reports no
        // interfaces.
        if (interfaces == null) return Collections.emptyList();
        List<WifiWebSharePolicy.InterfaceState> states = new ArrayList<>();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            try {
                states.add(new WifiWebSharePolicy.InterfaceState(
                        networkInterface.getName(),
                        networkInterface.isUp(),
                        networkInterface.getInetAddresses().hasMoreElements()));
            } catch (SocketException | SecurityException ignored) {
                // Skip an interface that cannot be read and keep probing the others.
            }
        }
        return states;
    }
}
