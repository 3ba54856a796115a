/*
 * Maps a channel to its Remote Config rate key and turns a percentage rate plus a random roll into
 * a yes-or-no sampling decision.
 */
package com.share.anyshare.it.analytics;

import androidx.annotation.NonNull;

import java.util.Locale;

final class AdjustInitializationPolicy {
    static final String RATE_KEY_PREFIX = "adjust_init_rate_";
    static final long DEFAULT_RATE = 100L;
    static final int MAX_RATE = 100;

    private AdjustInitializationPolicy() {
    }

    @NonNull
    static String rateKey(String channel) {
        // " GP " and gp both give adjust_init_rate_gp; null or blank gives
        // adjust_init_rate_unknown.
        String normalized = channel == null ? "" : channel.trim().toLowerCase(Locale.ROOT);
        return RATE_KEY_PREFIX + (normalized.isEmpty() ? "unknown" : normalized);
    }

    static boolean isSampled(int rate, int roll) {
        int normalizedRate = normalizeRate(rate);
        // Rate 100 passes for any roll and rate 0 never passes; otherwise a roll from 0 to rate
        // minus 1 passes.
        return normalizedRate == MAX_RATE || (roll >= 0 && roll < normalizedRate);
    }

    static int normalizeRate(long rate) {
        // Clamps to 0 through 100, so -3 becomes 0 and 250 becomes 100.
        if (rate <= 0L) return 0;
        if (rate >= MAX_RATE) return MAX_RATE;
        return (int) rate;
    }
}
