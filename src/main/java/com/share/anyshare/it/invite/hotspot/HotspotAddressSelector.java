/*
 * Picks one address literal from an interface snapshot in two passes: first an IPv4 non-loopback
 * address on an interface whose name contains "wlan" or "ap" and which differs from the current
 * Wi-Fi client address, then a fallback over all interfaces. Null lists, interfaces and names are
 * skipped, so an empty or missing snapshot yields null.
 */
package com.share.anyshare.it.invite.hotspot;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class HotspotAddressSelector {

    private HotspotAddressSelector() {
    }

    static String select(List<NetworkInterfaceAddresses> interfaces, String currentWifiAddress) {
        String preferred = firstWlanOrApAddress(interfaces, currentWifiAddress);
        return preferred != null ? preferred : fallbackAddress(interfaces);
    }

    static String firstWlanOrApAddress(List<NetworkInterfaceAddresses> interfaces, String currentWifiAddress) {
        if (interfaces == null) {
            return null;
        }
        for (NetworkInterfaceAddresses candidate : interfaces) {
            if (candidate == null || candidate.name == null
                    || (!candidate.name.contains("wlan") && !candidate.name.contains("ap"))) {
                continue;
            }
            for (Address address : safeAddresses(candidate)) {
                if (address.ipv4 && !address.loopback
                        && (currentWifiAddress == null || !currentWifiAddress.equals(address.literal))) {
                    return address.literal;
                }
            }
        }
        return null;
    }

    static String fallbackAddress(List<NetworkInterfaceAddresses> interfaces) {
        if (interfaces == null) {
            return null;
        }
        // A wlan address wins at once; otherwise the last usable address is kept
        String fallback = null;
        for (NetworkInterfaceAddresses candidate : interfaces) {
            if (candidate == null || candidate.name == null) {
                continue;
            }
            // Unlike the first pass, the name is lowercased here, so WLAN0 also matches.
            boolean wlan = candidate.name.toLowerCase(Locale.ROOT).contains("wlan");
            for (Address address : safeAddresses(candidate)) {
                if (!address.ipv4 || address.loopback || address.linkLocal) {
                    continue;
                }
                if (wlan) {
                    return address.literal;
                }
                fallback = address.literal;
            }
        }
        return fallback;
    }

    private static List<Address> safeAddresses(NetworkInterfaceAddresses candidate) {
        return candidate.addresses == null ? Collections.emptyList() : candidate.addresses;
    }

    /**
     * Plain value holder; addresses may be null and is read through safeAddresses.
     */
    static final class NetworkInterfaceAddresses {
        final String name;
        final List<Address> addresses;

        NetworkInterfaceAddresses(String name, List<Address> addresses) {
            this.name = name;
            this.addresses = addresses;
        }
    }

    static final class Address {
        final String literal;
        final boolean ipv4;
        final boolean loopback;
        final boolean linkLocal;

        Address(String literal, boolean ipv4, boolean loopback, boolean linkLocal) {
            this.literal = literal;
            this.ipv4 = ipv4;
            this.loopback = loopback;
            this.linkLocal = linkLocal;
        }
    }
}
