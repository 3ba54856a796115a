/*
 * Chooses a hotspot address from a plain snapshot of interfaces. select walks the interfaces that
 * are up and whose names pass eligibleInterfaceName. It collects each address literal that differs
 * from the current station address and is a private IPv4 literal, and it returns that literal only
 * when exactly one distinct value remains. privateIpv4 rests on the strict ipv4 parser, and
 * safeAddresses treats a null address list as empty. Null input, no candidates or several
 * candidates all give null.
 */
package com.share.anyshare.it.connection;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Selects an address only from active interfaces with positive hotspot evidence. */
final class ReceiveHotspotAddressSelector {
    static final class Address {
        final String literal;

        Address(final String literal) {
            this.literal = literal;
        }
    }

    static final class NetworkInterfaceAddresses {
        final String name;
        final boolean up;
        final List<Address> addresses;

        NetworkInterfaceAddresses(final String name, final boolean up, final List<Address> addresses) {
            this.name = name;
            this.up = up;
            this.addresses = addresses;
        }
    }

    private ReceiveHotspotAddressSelector() {
    }

    static String select(final List<NetworkInterfaceAddresses> interfaces,
                         final String currentStationAddress) {
        if (interfaces == null) return null;
        // The LinkedHashSet collapses the same literal seen on several interfaces, so duplicates
        // count as a single candidate.
        final Set<String> candidates = new LinkedHashSet<>();
        for (final NetworkInterfaceAddresses networkInterface : interfaces) {
            if (networkInterface == null || !networkInterface.up
                    || !eligibleInterfaceName(networkInterface.name)) continue;
            for (final Address address : safeAddresses(networkInterface)) {
                if (address != null && address.literal != null
                        && !address.literal.equals(currentStationAddress) && privateIpv4(address.literal)) {
                    candidates.add(address.literal);
                }
            }
        }
        // Several distinct private candidates cannot be made unique by ambient
        // state. Wait rather than trust Java's unspecified enumeration order.
        return candidates.size() == 1 ? candidates.iterator().next() : null;
    }

    /**
     * Rejects P2P, cellular, VPN, tunnel, dummy and loopback names; accepts only
     * names that look like Wi-Fi or soft AP interfaces.
     */
    private static boolean eligibleInterfaceName(final String interfaceName) {
        if (interfaceName == null) return false;
        final String name = interfaceName.toLowerCase(Locale.ROOT);
        // Rejections run first, so a name such as p2p-wlan0 is refused even though it contains
        // wlan. The lo prefix also refuses any other name beginning with those letters.
        if (name.contains("p2p") || name.startsWith("rmnet") || name.startsWith("tun")
                || name.startsWith("ppp") || name.startsWith("vpn")
                || name.startsWith("dummy") || name.startsWith("lo")) return false;
        return name.contains("wlan") || name.startsWith("ap")
                || name.contains("softap") || name.contains("swlan");
    }

    /** Strict RFC1918 IPv4 classifier independent of Android mutable state. */
    static boolean privateIpv4(final String literal) {
        final int[] octets = ipv4(literal);
        // Rules out 0.x, 127.x and everything from 224 up before the private ranges are tested.
        if (octets == null || octets[0] == 0 || octets[0] == 127 || octets[0] >= 224) return false;
        if (octets[0] == 169 && octets[1] == 254) return false;
        return octets[0] == 10
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168);
    }

    private static int[] ipv4(final String literal) {
        if (literal == null) return null;
        // The -1 limit keeps trailing empty parts, so "10.0.0.1." yields five parts and is
        // rejected. Dropping trailing empties would have left four parts.
        final String[] parts = literal.split("\\.", -1);
        if (parts.length != 4) return null;
        final int[] octets = new int[4];
        for (int index = 0; index < parts.length; ++index) {
            final String part = parts[index];
            // Empty parts, parts longer than three characters and leading zeros such as "010" are
            // refused, so each octet has one spelling. Three digits cap the value at 999, so the
            // int cannot overflow before the 255 check.
            if (part.isEmpty() || part.length() > 3
                    || (part.length() > 1 && part.charAt(0) == '0')) return null;
            int value = 0;
            for (int character = 0; character < part.length(); ++character) {
                final char digit = part.charAt(character);
                if (digit < '0' || digit > '9') return null;
                value = value * 10 + (digit - '0');
            }
            if (value > 255) return null;
            octets[index] = value;
        }
        return octets;
    }

    private static List<Address> safeAddresses(final NetworkInterfaceAddresses networkInterface) {
        final List<Address> addresses = networkInterface.addresses;
        return addresses == null ? Collections.emptyList() : addresses;
    }
}
