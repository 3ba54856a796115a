/*
 * Pure checks for joining a peer's group as a client: whether the observed connection is the
 * expected one, when formation has settled, when to cancel a connect, and whether a group may be
 * removed. Ownership keeps an Identity only for a group joined successfully when none existed at
 * start, and mayRemove requires the current group to match it field by field.
 */
package com.share.anyshare.it.connection;

import java.net.InetAddress;

final class DirectJoinPolicy {
    private DirectJoinPolicy() {}

    /**
     * True only when this device joined the expected device's group as a non-owner and the
     * reported owner address is a unicast, non-loopback, non-wildcard address equal to the
     * expected one; a null expected owner never matches.
     */
    static boolean isTarget(String expectedDevice, InetAddress expectedOwner,
            String actualDevice, boolean isGroupOwner, boolean groupFormed,
            boolean connectionOwner, InetAddress actualOwner) {
        return expectedDevice != null && expectedDevice.equals(actualDevice)
                && !isGroupOwner && groupFormed && !connectionOwner
                && actualOwner != null && !actualOwner.isAnyLocalAddress()
                && !actualOwner.isLoopbackAddress()
                && !actualOwner.isMulticastAddress()
                && actualOwner.equals(expectedOwner);
    }

    /**
     * Settled means no connect or cancel is outstanding and an accepted connect was either
     * cancelled or produced a group; an accepted connect with no group and no accepted cancel is
     * not settled.
     */
    static boolean formationSettled(boolean connectPending, boolean connectAccepted,
            boolean cancelPending, boolean cancelAccepted, boolean groupSeen) {
        return !connectPending && !cancelPending
                && (!connectAccepted || cancelAccepted || groupSeen);
    }

    /**
     * Cancel at most once, and only for an accepted connect that has produced no group.
     */
    static boolean shouldCancelConnect(boolean connectAccepted, boolean groupSeen,
            boolean cancellationIssued) {
        return connectAccepted && !groupSeen && !cancellationIssued;
    }

    static final class Identity {
        private final String networkName;
        private final String interfaceName;
        private final String ownerDeviceAddress;
        private final int networkId;

        private Identity(String networkName, String interfaceName,
                String ownerDeviceAddress, int networkId) {
            this.networkName = networkName;
            this.interfaceName = interfaceName;
            this.ownerDeviceAddress = ownerDeviceAddress;
            this.networkId = networkId;
        }

        /**
         * Returns null for a group owner or for any missing name, interface or owner address, so
         * no identity is recorded.
         */
        static Identity client(String networkName, String interfaceName,
                String ownerDeviceAddress, int networkId, boolean isOwner) {
            if (isOwner || empty(networkName) || empty(interfaceName)
                    || empty(ownerDeviceAddress)) return null;
            return new Identity(networkName, interfaceName, ownerDeviceAddress, networkId);
        }

        /**
         * The owner device address is compared ignoring case; the other fields must match exactly.
         */
        boolean matches(Identity other) {
            return other != null && networkName.equals(other.networkName)
                    && interfaceName.equals(other.interfaceName)
                    && ownerDeviceAddress.equalsIgnoreCase(other.ownerDeviceAddress)
                    && networkId == other.networkId;
        }

        private static boolean empty(String value) { return value == null || value.isEmpty(); }
    }

    static final class Ownership {
        private final boolean initialGroupAbsent;
        private Identity owned;
        private boolean terminated;

        Ownership(boolean initialGroupAbsent) {
            this.initialGroupAbsent = initialGroupAbsent;
        }

        /**
         * Keeps only the first successful join after construction, and none after terminate or
         * when a group was already present at start.
         */
        void confirmJoined(Identity identity, boolean successfulConnect) {
            if (!terminated && initialGroupAbsent && successfulConnect && owned == null) {
                owned = identity;
            }
        }

        void terminate() { terminated = true; }

        boolean hasOwnedGroup() { return owned != null; }

        boolean mayRemove(Identity current) {
            return owned != null && owned.matches(current);
        }
    }
}
