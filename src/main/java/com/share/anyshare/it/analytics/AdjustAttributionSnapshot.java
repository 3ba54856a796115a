/*
 * Immutable record of an adid and seven Adjust attribution fields, each trimmed, with blank text
 * held as null. Instances come from SDK attribution, from saved preference strings through
 * AdjustAttributionStore, or as a copy with a new adid. Each one derives an attribution status and
 * the parameter maps the manager logs.
 */
package com.share.anyshare.it.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adjust.sdk.AdjustAttribution;

import java.util.LinkedHashMap;
import java.util.Map;

final class AdjustAttributionSnapshot {
    /**
     * Status values: unknown when no network is set, organic when the network is organic in any
     * letter case, and attributed otherwise.
     */
    static final String STATUS_UNKNOWN = "unknown";
    static final String STATUS_ATTRIBUTED = "attributed";
    static final String STATUS_ORGANIC = "organic";

    private final String adid;
    private final String network;
    private final String campaign;
    private final String adgroup;
    private final String creative;
    private final String clickLabel;
    private final String trackerName;
    private final String trackerToken;

    private AdjustAttributionSnapshot(
            @Nullable String adid,
            @Nullable String network,
            @Nullable String campaign,
            @Nullable String adgroup,
            @Nullable String creative,
            @Nullable String clickLabel,
            @Nullable String trackerName,
            @Nullable String trackerToken) {
        // Every field passes through clean, so " net1 " is stored as net1 and "  " as null; no
        // accessor returns blank text.
        this.adid = clean(adid);
        this.network = clean(network);
        this.campaign = clean(campaign);
        this.adgroup = clean(adgroup);
        this.creative = clean(creative);
        this.clickLabel = clean(clickLabel);
        this.trackerName = clean(trackerName);
        this.trackerToken = clean(trackerToken);
    }

    @NonNull
    static AdjustAttributionSnapshot empty() {
        // All fields are null, so status() reports unknown.
        return new AdjustAttributionSnapshot(null, null, null, null, null, null, null, null);
    }

    @NonNull
    static AdjustAttributionSnapshot from(
            @Nullable AdjustAttribution attribution,
            @Nullable String adid) {
        if (attribution == null) {
            // A missing attribution still keeps the adid, giving an otherwise empty snapshot.
            return empty().withAdid(adid);
        }
        return new AdjustAttributionSnapshot(
                adid,
                attribution.network,
                attribution.campaign,
                attribution.adgroup,
                attribution.creative,
                attribution.clickLabel,
                attribution.trackerName,
                attribution.trackerToken);
    }

    @NonNull
    static AdjustAttributionSnapshot stored(
            @Nullable String adid,
            @Nullable String network,
            @Nullable String campaign,
            @Nullable String adgroup,
            @Nullable String creative,
            @Nullable String clickLabel,
            @Nullable String trackerName,
            @Nullable String trackerToken) {
        return new AdjustAttributionSnapshot(
                adid,
                network,
                campaign,
                adgroup,
                creative,
                clickLabel,
                trackerName,
                trackerToken);
    }

    @NonNull
    AdjustAttributionSnapshot withAdid(@Nullable String adid) {
        return new AdjustAttributionSnapshot(
                adid,
                network,
                campaign,
                adgroup,
                creative,
                clickLabel,
                trackerName,
                trackerToken);
    }

    @Nullable String adid() {
        return adid;
    }

    @Nullable String network() {
        return network;
    }

    @Nullable String campaign() {
        return campaign;
    }

    @Nullable String adgroup() {
        return adgroup;
    }

    @Nullable String creative() {
        return creative;
    }

    @Nullable String clickLabel() {
        return clickLabel;
    }

    @Nullable String trackerName() {
        return trackerName;
    }

    @Nullable String trackerToken() {
        return trackerToken;
    }

    @NonNull
    String status() {
        // Example: ORGANIC or Organic gives organic and network_a gives attributed. A null
        // network, including one that was blank before cleaning, gives unknown.
        if (network == null) return STATUS_UNKNOWN;
        return STATUS_ORGANIC.equalsIgnoreCase(network)
                ? STATUS_ORGANIC
                : STATUS_ATTRIBUTED;
    }

    @NonNull
    Map<String, Object> attributionParams(String channel) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("channel", cleanOrEmpty(channel));
        params.put("status", status());
        putIfPresent(params, "source", network);
        putIfPresent(params, "adid", adid);
        putIfPresent(params, "campaign", campaign);
        putIfPresent(params, "adgroup", adgroup);
        putIfPresent(params, "creative", creative);
        putIfPresent(params, "click_label", clickLabel);
        putIfPresent(params, "tracker_name", trackerName);
        putIfPresent(params, "tracker_token", trackerToken);
        return params;
    }

    @NonNull
    Map<String, Object> launchParams(String channel, long durationMillis) {
        Map<String, Object> params = attributionParams(channel);
        // The duration is added after the attribution fields; a negative value is reported as 0.
        params.put("duration", Math.max(0L, durationMillis));
        return params;
    }

    private static void putIfPresent(Map<String, Object> params, String key,
            @Nullable String value) {
        // A null check is enough because the constructor already turned blank values into null.
        if (value != null) params.put(key, value);
    }

    @NonNull
    private static String cleanOrEmpty(@Nullable String value) {
        String clean = clean(value);
        return clean == null ? "" : clean;
    }

    @Nullable
    private static String clean(@Nullable String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
