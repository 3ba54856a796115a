/*
 * Sets the navigation bar color and icon tone of a window together: from API 26 up the bar is
 * white with dark icons, below that it is black with the default light icons.
 */
package com.share.anyshare.it.ui;

import android.graphics.Color;
import android.os.Build;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Keeps the navigation bar visible and its icons readable across Android releases.
 */
public final class NavigationBarAppearance {

    private NavigationBarAppearance() {}

    public static void applyLightSurface(Window window) {
        boolean api26 = Build.VERSION.SDK_INT >= 26;
        // Light navigation-bar icons exist on the platform only from API 26, so older releases get
        // a black bar that the default light icons stay readable on.
        window.setNavigationBarColor(api26 ? Color.WHITE : Color.BLACK);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                window,
                window.getDecorView());
        // The same flag keeps icon tone matched to the color, so true asks for dark icons over the
        // white bar.
        controller.setAppearanceLightNavigationBars(api26);
    }
}
