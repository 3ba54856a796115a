/*
 * Checks that the language stored through SettingsLanguage reaches the app's screens. A tag stored
 * before a screen opens is applied when it opens, even after the device language changes. A tag
 * chosen while a screen is open recreates that screen in the new language. Screen is a minimal
 * BaseActivity used as the test subject.
 */
package com.share.anyshare.it.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.share.anyshare.it.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsLanguageTest {
    /** A screen of the app's kind: BaseActivity applies the stored language before inflating. */
    public static final class Screen extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompat needs an AppCompat theme, and it is set before super.onCreate so it is in
            // place before anything is inflated.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Reads the first locale of the screen's resources as a language tag, for example "fr".
     */
    private static String language(Activity screen) {
        return screen.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    }

    @Test
    public void storedLanguageIsAppliedWhenAScreenOpensOnALaterStart() {
        SettingsLanguage.selectTag(RuntimeEnvironment.getApplication(), "fr");
        // A later start begins in the device language.
        RuntimeEnvironment.setQualifiers("en-rUS");

        // Built after the switch to en-US, yet it must come up in French, and its label must be
        // the language's own name.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertEquals("fr", language(screen));
        assertEquals("Français", SettingsLanguage.currentLabel(screen));
    }

    @Test
    public void choosingALanguageRecreatesTheOpenScreenInIt() {
        ActivityController<Screen> open = Robolectric.buildActivity(Screen.class).setup();
        Screen before = open.get();

        SettingsLanguage.selectTag(before, "es");
        // The recreation is posted; idling runs it, after which the controller holds a new
        // instance.
        shadowOf(Looper.getMainLooper()).idle();

        // A different instance shows the screen was recreated rather than updated in place.
        assertNotSame(before, open.get());
        assertEquals("es", language(open.get()));
        assertEquals("es", SettingsLanguage.savedTag(open.get()));
    }
}
