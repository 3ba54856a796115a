/*
 * Checks where each Settings row leads when the screen is reached from Home. Before each test,
 * Home's settings entry is clicked and SettingsActivity is built from the intent Home started.
 * opened() clicks a row, idles the main looper and returns the next started intent. installScreen
 * registers a system activity with a matching intent filter, so routes that depend on what the
 * device can resolve take the branch under test. The tests also cover the feedback fragment, the
 * hidden more-apps row, the version label, leaving by Back or the toolbar arrow, and the share
 * text.
 */
package com.share.anyshare.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.share.anyshare.it.settings.legal.LegalDocument;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Settings as a user opens it from Home. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private HomeActivity home;
    private ActivityController<SettingsActivity> screen;
    private SettingsActivity settings;

    @Before
    public void openFromHome() throws Exception {
        Singletons.reset();
        // Registers an external storage directory for the screens to see.
        ShadowEnvironment.addExternalDir("emulated");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.sl_home_settings).performClick();
        // Built from the exact intent Home started, so any extras Home adds are present.
        screen = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        settings = screen.get();
    }

    @Test
    public void everyRowDoesWhatSettingsRoutesItTo() {
        // Language, share and storage rows have tests of their own.
        // This device lacks the exemption request, so the battery rows open the optimisation list.
        installScreen(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // Both the header pane and the edit button lead to the profile screen.
        assertEquals(ProfileSettingActivity.class.getName(), opened(R.id.header_pane).getComponent().getClassName());
        assertEquals(ProfileSettingActivity.class.getName(), opened(R.id.edit).getComponent().getClassName());
        // The two legal rows open the same document activity and differ only in the document key
        // extra.
        assertEquals(LegalDocument.PRIVACY.key(), opened(R.id.policy).getStringExtra(LegalDocumentActivity.EXTRA_DOCUMENT));
        assertEquals(LegalDocument.TERMS.key(), opened(R.id.terms).getStringExtra(LegalDocumentActivity.EXTRA_DOCUMENT));
        // Here the rate row uses the market scheme; the other test shows the web fallback.
        assertEquals("market", opened(R.id.sl_settings_rate).getData().getScheme());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened(R.id.set_battery).getAction());
        settings.findViewById(R.id.feedback_pane).performClick();
        // Feedback opens as a fragment under the tag feedback, not as a new activity.
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("feedback"));
        assertEquals(View.GONE, settings.findViewById(R.id.sl_settings_more_apps).getVisibility());
        assertEquals("Version: 1.0.22", text(R.id.version));

        // Back and the toolbar's arrow both pass the return interstitial, which has no fill.
        settings.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(settings.isFinishing());
        // A second instance covers the toolbar arrow, since the first is already finishing.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ViewGroup toolbar = again.findViewById(R.id.toolbar);
        // The navigation arrow is an ImageButton child of the toolbar; clicking each ImageButton
        // reaches it without knowing its id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(again.isFinishing());
    }

    @Test
    public void sharingAndRatingStartTheStoreIntents() {
        Intent share = opened(R.id.share_pane);
        assertEquals("text/plain", share.getType());
        assertEquals("Try Share Lite to share files fast: "
                + "https://play.google.com/store/apps/details?id=com.anyshare.share.lite",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Without the Play Store the listing opens in the browser.
        shadowOf(settings.getApplication()).checkActivities(true);
        // With activity checks on and only an https viewer declared, a market intent cannot
        // resolve, so the rate row must fall back to the web listing.
        installScreen(Intent.ACTION_VIEW, "https");
        assertEquals("https://play.google.com/store/apps/details?id=com.anyshare.share.lite",
                opened(R.id.sl_settings_rate).getDataString());
    }

    private Intent opened(int row) {
        settings.findViewById(row).performClick();
        // Runs any work the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each call reads the next one.
        return shadowOf(settings).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** A system screen answering the action (and URI scheme), as a device has. */
    private void installScreen(String action, String... schemes) {
        // Embedding the action's hash gives each action its own component.
        ComponentName component = new ComponentName("com.android.system", "Screen" + action.hashCode());
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents only match filters that include CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) filter.addDataScheme(scheme);
        // An already added component is left as it is, and the filter is then attached to it.
        shadowOf(settings.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(settings.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
