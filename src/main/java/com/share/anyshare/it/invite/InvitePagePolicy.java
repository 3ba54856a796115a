package com.share.anyshare.it.invite;

import android.content.pm.PackageManager;

/**
 * Sizing and visibility rules for the Invite page entries.
 */
public final class InvitePagePolicy {

    private static final float ENTRY_TEXT_WIDTH_RATIO = 0.54f;

    private InvitePagePolicy() {
    }

    // Widens an entry when its longest label would take more than the allowed share of its width.
    public static int adjustedEntryWidth(
            final int currentWidth,
            final float requiredTextWidth
    ) {
        // A width of zero or less is returned unchanged, which avoids dividing by zero. Example:
        // width 200 and text 120 give a ratio of 0.6, which is above 0.54. The new width is 120 /
        // 0.54 = 222.2, cut to 222.
        if (currentWidth <= 0 || requiredTextWidth / currentWidth <= ENTRY_TEXT_WIDTH_RATIO) {
            return currentWidth;
        }
        return Math.max(currentWidth, (int) (requiredTextWidth / ENTRY_TEXT_WIDTH_RATIO));
    }

    /**
     * Hidden when the package is disabled in any way, for example by the user or until used.
     */
    public static boolean isWhatsAppEntryVisible(final int packageEnabledSetting) {
        return packageEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                || packageEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }
}
