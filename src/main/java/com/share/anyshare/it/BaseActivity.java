/*
 * Sets up window chrome for subclassed activities by applying the stored language before
 * super.onCreate, letting content draw under the system bars, and then padding the root content
 * view by the bar insets through an insets listener. The status bar icon shade is picked from the
 * background color by comparing its contrast ratio against black and against white. Calling
 * setStatusBarBackground swaps in a listener that also paints a colored strip behind the status
 * bar, and marks the base class as owner so the icon shade is reasserted whenever focus returns.
 */
package com.share.anyshare.it;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.share.anyshare.it.settings.SettingsLanguage;
import com.share.anyshare.it.ui.NavigationBarAppearance;

/**
 * Default chrome:
 * - status bar + navigation bar surface: white
 * - status bar icons/text: dark (light surface → black content)
 * - content padded by system bar insets to avoid edge-to-edge overlap
 */
public abstract class BaseActivity extends AppCompatActivity {

    private int statusBarBackgroundColor = Color.WHITE;
    private boolean statusBarUsesDarkIcons = true;
    private boolean statusBarManagedByBase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language is applied before super.onCreate so that resources loaded during creation
        // already use it.
        SettingsLanguage.applyStored(this);
        super.onCreate(savedInstanceState);

        // Content now draws behind the bars, and the listener installed in onContentChanged pads
        // it back out of their way.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        getWindow().setStatusBarColor(statusBarBackgroundColor);
        NavigationBarAppearance.applyLightSurface(getWindow());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }

        applyStatusBarAppearance();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This only runs once setStatusBarBackground has taken ownership, and it reasserts the
        // chosen icon shade each time the window regains focus.
        if (hasFocus && statusBarManagedByBase) {
            applyStatusBarAppearance();
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View content = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            int bottom = contentBottomInset(windowInsets, bars);
            v.setPadding(bars.left, bars.top, bars.right, bottom);
            // Returning CONSUMED stops the insets from reaching child views, so they are not
            // padded a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // This forces a fresh insets pass so the new listener runs even if insets were already
        // dispatched.
        ViewCompat.requestApplyInsets(content);
    }

    private int contentBottomInset(WindowInsetsCompat windowInsets, Insets bars) {
        if (!avoidKeyboardOverlap()) {
            return bars.bottom;
        }
        int ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        // With a bar bottom of 48 and a keyboard of 800 the padding is 800, and with the keyboard
        // hidden (0) it falls back to 48.
        return Math.max(bars.bottom, ime);
    }

    protected final void setStatusBarBackground(int color, boolean lightStatusIcons) {
        setStatusBarBackground(color);
    }

    protected final void setStatusBarBackground(int color) {
        this.statusBarBackgroundColor = color;
        this.statusBarUsesDarkIcons = shouldUseDarkStatusBarIcons(color);
        this.statusBarManagedByBase = true;
        getWindow().setStatusBarColor(color);
        applyStatusBarAppearance();

        View content = findViewById(android.R.id.content);
        // This replaces the plain listener, but a later onContentChanged installs the plain one
        // again and drops the colored strip.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            int bottom = contentBottomInset(windowInsets, bars);
            v.setPadding(bars.left, bars.top, bars.right, bottom);
            LayerDrawable background = new LayerDrawable(new Drawable[]{
                    new ColorDrawable(Color.WHITE),
                    new ColorDrawable(color)
            });
            // Layer 1 is the chosen color, pinned to the top with the status bar's height, so only
            // the area behind the status bar is colored and the rest stays white.
            background.setLayerGravity(1, Gravity.TOP);
            background.setLayerHeight(1, bars.top);
            v.setBackground(background);
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(content);
    }

    static boolean shouldUseDarkStatusBarIcons(int backgroundColor) {
        double contrastWithBlack = contrastRatio(backgroundColor, Color.BLACK);
        double contrastWithWhite = contrastRatio(backgroundColor, Color.WHITE);
        // A white background gives 21 against black and 1 against white, so the icons are dark;
        // black gives the reverse, so the icons are light.
        return contrastWithBlack > contrastWithWhite;
    }

    private void applyStatusBarAppearance() {
        systemBarController().setAppearanceLightStatusBars(statusBarUsesDarkIcons);
    }

    private WindowInsetsControllerCompat systemBarController() {
        return WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    }

    private static double contrastRatio(int first, int second) {
        double firstLuminance = luminance(first);
        double secondLuminance = luminance(second);
        double lighter = Math.max(firstLuminance, secondLuminance);
        double darker = Math.min(firstLuminance, secondLuminance);
        // The 0.05 offsets keep the ratio finite when a luminance is 0 and bound the result to the
        // range 1 to 21.
        return (lighter + 0.05d) / (darker + 0.05d);
    }

    private static double luminance(int color) {
        return 0.2126d * linearChannel(Color.red(color))
                + 0.7152d * linearChannel(Color.green(color))
                + 0.0722d * linearChannel(Color.blue(color));
    }

    private static double linearChannel(int channel) {
        // Converts an 8-bit sRGB channel to linear light, using the linear segment at or below
        // 0.04045, so 0 maps to 0 and 255 maps to 1.0.
        double normalized = channel / 255d;
        return normalized <= 0.04045d
                ? normalized / 12.92d
                : Math.pow((normalized + 0.055d) / 1.055d, 2.4d);
    }

    /**
     * The default of false limits bottom padding to the navigation bar inset.
     */
    protected boolean avoidKeyboardOverlap() {
        return false;
    }
}
