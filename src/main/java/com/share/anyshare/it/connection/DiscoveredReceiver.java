/*
 * Builds and checks TXT-record advertisements that carry a receiver's connection details, and
 * keeps a small, time-limited directory of receivers found from them. toTxt turns a
 * ConnectionDescriptor and an avatar index into an ordered key/value map. parseTxt runs the
 * reverse checks in a fixed order and reports the first failure as a RejectReason instead of
 * throwing. Both directions share validateSize, so they apply the same field-count and byte
 * limits. Accepted records are stamped with the caller's clock, and Directory discards any entry
 * older than FRESHNESS_MS whenever it is accessed.
 */
package com.share.anyshare.it.connection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DiscoveredReceiver {
    public static final String SERVICE_TYPE = "_sharein._tcp";
    public static final String INSTANCE = "ShareIn";
    private static final String DOMAIN = "sharein._sharein._tcp.local";
    private static final String APP = "com.share.anyshare.it";
    /**
     * Budget for the whole record as counted by validateSize, which includes one length byte per
     * entry.
     */
    private static final int MAX_TXT_BYTES = 900;
    public static final long FRESHNESS_MS = 30_000L;

    public final String deviceAddress;
    public final ConnectionDescriptor connection;
    public final int avatar;
    /**
     * The caller's nowMs at parse time; isFresh measures age from it, so both must use the same
     * clock.
     */
    private final long receivedAtMs;

    private DiscoveredReceiver(String deviceAddress, ConnectionDescriptor connection,
                               int avatar, long receivedAtMs) {
        // Lowercased so Directory keys match the lowercased lookup in get.
        this.deviceAddress = deviceAddress.toLowerCase(Locale.ROOT);
        this.connection = connection;
        this.avatar = avatar;
        this.receivedAtMs = receivedAtMs;
    }

    /**
     * The avatar must be 0 to 7, matching the [0-7] check in parseTxt. A null descriptor field
     * makes validateSize throw, because values may not be null.
     */
    public static Map<String, String> toTxt(ConnectionDescriptor descriptor, int avatar) {
        if (descriptor == null || avatar < 0 || avatar >= 8) {
            throw invalid();
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("app", APP);
        values.put("v", "1");
        values.put("host", descriptor.host);
        values.put("port", Integer.toString(descriptor.port));
        values.put("token", descriptor.token);
        values.put("ssid", descriptor.networkName);
        values.put("key", descriptor.passphrase);
        values.put("peer", descriptor.peerId);
        values.put("name", descriptor.displayName);
        values.put("avatar", Integer.toString(avatar));
        values.put("band", descriptor.highSpeed ? "5" : "2");
        // Leaving the key out for WIFI_DIRECT gives 11 entries instead of 12, and parseTxt reads a
        // missing mode as WIFI_DIRECT.
        if (descriptor.mode != ConnectionDescriptor.Mode.WIFI_DIRECT) values.put("mode", descriptor.mode.wireValue);
        validateSize(values);
        return Collections.unmodifiableMap(values);
    }

    public enum RejectReason {
        DOMAIN("rejected_domain"), ADDRESS("rejected_address"), SIZE("rejected_size"),
        APP("rejected_app"), SCHEMA("rejected_schema"), SELF("rejected_self"),
        ENDPOINT("rejected_endpoint"), TOKEN("rejected_token"), NETWORK("rejected_network"),
        PEER("rejected_peer"), FIELD("rejected_field"), OTHER("rejected_other");
        public final String wireValue;

        RejectReason(String wireValue) { this.wireValue = wireValue; }
    }

    /**
     * Exactly one of receiver and reason is non-null: rejected sets only reason, and success sets
     * only receiver.
     */
    public static final class ParseResult {
        public final DiscoveredReceiver receiver;
        public final RejectReason reason;

        private ParseResult(DiscoveredReceiver receiver, RejectReason reason) {
            this.receiver = receiver;
            this.reason = reason;
        }

        public boolean accepted() { return receiver != null; }
    }

    public static DiscoveredReceiver fromTxt(String domain, String deviceAddress,
                                             Map<String, String> values, String localPeerId, long nowMs) {
        return parseTxt(domain, deviceAddress, values, localPeerId, nowMs).receiver;
    }

    /**
     * The checks run in order and the first failure decides the reason, so reordering them changes
     * which reason callers see for a bad record.
     */
    public static ParseResult parseTxt(String domain, String deviceAddress,
                                       Map<String, String> values, String localPeerId, long nowMs) {
        if (domain == null || deviceAddress == null || values == null || nowMs < 0L) {
            return rejected(RejectReason.FIELD);
        }
        String normalizedDomain = domain.toLowerCase(Locale.ROOT);
        // Only one trailing dot is removed; for example, "ShareIn._ShareIn._tcp.local." becomes
        // the expected domain after lowercasing.
        if (normalizedDomain.endsWith(".")) {
            normalizedDomain = normalizedDomain.substring(0, normalizedDomain.length() - 1);
        }
        if (!DOMAIN.equals(normalizedDomain)) {
            return rejected(RejectReason.DOMAIN);
        }
        // Requires six colon-separated hex pairs in either case, and refuses the all-zero address.
        if (!deviceAddress.matches("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")
                || "00:00:00:00:00:00".equals(deviceAddress)) {
            return rejected(RejectReason.ADDRESS);
        }
        // Counting first means a wrong field count is reported as FIELD, before validateSize could
        // report it as SIZE.
        int expectedFields = values.containsKey("mode") ? 12 : 11;
        if (values.size() != expectedFields) return rejected(RejectReason.FIELD);
        try {
            validateSize(values);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return rejected(RejectReason.SIZE);
        }
        if (!APP.equals(values.get("app"))) return rejected(RejectReason.APP);
        if (!"1".equals(values.get("v"))) return rejected(RejectReason.SCHEMA);
        String peer = values.get("peer");
        if (peer == null) return rejected(RejectReason.FIELD);
        // If localPeerId is null, equals returns false, so no record is rejected as SELF.
        if (peer.equals(localPeerId)) return rejected(RejectReason.SELF);
        String portText = values.get("port"), avatarText = values.get("avatar"), bandText = values.get("band");
        // One to five digits with no leading zero, so parseInt below cannot fail. The regex alone
        // admits values up to 99999, and validEndpoint receives the number.
        if (portText == null || !portText.matches("[1-9][0-9]{0,4}")) return rejected(RejectReason.ENDPOINT);
        // The band must be exactly "2" or "5", the two values toTxt writes.
        if (avatarText == null || !avatarText.matches("[0-7]")
                || (!"2".equals(bandText) && !"5".equals(bandText))) return rejected(RejectReason.FIELD);
        ConnectionDescriptor.Mode mode;
        try {
            mode = values.containsKey("mode")
                    ? ConnectionDescriptor.Mode.fromWire(values.get("mode"))
                    : ConnectionDescriptor.Mode.WIFI_DIRECT;
        } catch (IllegalArgumentException ignored) {
            return rejected(RejectReason.FIELD);
        }
        String host = values.get("host"), token = values.get("token");
        int port = Integer.parseInt(portText);
        if (!ConnectionDescriptor.validEndpoint(host, port)) return rejected(RejectReason.ENDPOINT);
        if (!ConnectionDescriptor.validToken(token)) return rejected(RejectReason.TOKEN);
        String networkName = values.get("ssid"), passphrase = values.get("key");
        try { ConnectionDescriptor.validateNetworkCredentials(networkName, passphrase, mode); }
        catch (IllegalArgumentException ignored) { return rejected(RejectReason.NETWORK); }
        String displayName = values.get("name");
        if (!ConnectionDescriptor.validPeerMetadata(peer, displayName)) return rejected(RejectReason.PEER);
        try {
            // highSpeed is recovered from the band, reversing the "5"/"2" encoding used in toTxt.
            ConnectionDescriptor descriptor = new ConnectionDescriptor(host, port, token, networkName,
                    passphrase, peer, displayName, "5".equals(bandText), mode);
            return new ParseResult(new DiscoveredReceiver(deviceAddress, descriptor,
                    Integer.parseInt(avatarText), nowMs), null);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            // Any failure in construction that these catches cover is reported as OTHER.
            return rejected(RejectReason.OTHER);
        }
    }

    private static ParseResult rejected(RejectReason reason) { return new ParseResult(null, reason); }

    /**
     * Each entry costs key bytes + 1 for '=' + value bytes, capped at 255, plus one length byte
     * added to the total. For example, "v"="1" costs 3 bytes and adds 4 to the total. The loop
     * stops as soon as the total passes 900, so it cannot overflow.
     */
    private static void validateSize(Map<String, String> values) {
        if (values.size() != (values.containsKey("mode") ? 12 : 11)) throw invalid();
        int total = 0;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) throw invalid();
            int entrySize = entry.getKey().getBytes(StandardCharsets.UTF_8).length + 1
                    + entry.getValue().getBytes(StandardCharsets.UTF_8).length;
            if (entrySize > 255) throw invalid();
            total += entrySize + 1;
            if (total > MAX_TXT_BYTES) throw invalid();
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid receive advertisement");
    }

    /**
     * The window is half-open: a record received at 1000 is fresh through 30999 and stale at
     * 31000. A nowMs earlier than the receipt time also counts as stale.
     */
    public boolean isFresh(long nowMs) { return nowMs >= receivedAtMs && nowMs - receivedAtMs < FRESHNESS_MS; }

    @Override
    public String toString() { return "ShareIn discovered receiver (credentials omitted)"; }

    public static final class Directory {
        /**
         * At most this many receivers are kept; once the directory is full, new addresses are
         * dropped rather than evicting others.
         */
        private static final int MAX_RECEIVERS = 32;
        private final LinkedHashMap<String, DiscoveredReceiver> receivers = new LinkedHashMap<>();

        /**
         * Pruning first lets stale entries free their slots. Removing any entry with the same
         * peerId keeps one entry per peer even when its address changes. A full directory still
         * accepts updates for an address it already holds.
         */
        public void accept(DiscoveredReceiver receiver, long nowMs) {
            prune(nowMs);
            if (receiver == null || !receiver.isFresh(nowMs)) return;
            receivers.values().removeIf(candidate -> candidate.connection.peerId.equals(receiver.connection.peerId));
            if (!receivers.containsKey(receiver.deviceAddress) && receivers.size() >= MAX_RECEIVERS) return;
            receivers.put(receiver.deviceAddress, receiver);
        }

        /**
         * Returns a copy in insertion order, so later changes to the directory do not affect it.
         */
        public List<DiscoveredReceiver> snapshot(long nowMs) {
            prune(nowMs);
            return Collections.unmodifiableList(new ArrayList<>(receivers.values()));
        }

        public DiscoveredReceiver get(String address, long nowMs) {
            prune(nowMs);
            // The address is lowercased to match the keys built by the constructor.
            return address == null ? null : receivers.get(address.toLowerCase(Locale.ROOT));
        }

        public void clear() { receivers.clear(); }

        /**
         * Removes every entry that isFresh rejects at nowMs, so all public reads see only live
         * receivers.
         */
        private void prune(long nowMs) {
            Iterator<DiscoveredReceiver> iterator = receivers.values().iterator();
            while (iterator.hasNext()) if (!iterator.next().isFresh(nowMs)) iterator.remove();
        }
    }
}
