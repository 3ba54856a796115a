/*
 * Checks the first-run language step. With a French device, the list shows three languages with
 * French first, keeps OK disabled until a row is chosen, and keeps the ad slot hidden. Choosing
 * Spanish saves "es", applies it to the screen and opens MainActivity. When StartupState already
 * marks the language or intro step done, that screen finishes at once and passes to MainActivity.
 */
package com.share.anyshare.it.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.share.anyshare.it.MainActivity;
import com.share.anyshare.it.R;
import com.share.anyshare.it.settings.SettingsLanguage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A3: the first-run language list. */
@RunWith(RobolectricTestRunner.class)
public class StartupLanguageActivityTest {
    /**
     * Class name of the activity that the given screen started most recently.
     */
    private static String nextScreen(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void listsTheLanguagesDeviceFirstAndAppliesTheChoice() {
        StartupLanguageActivity screen = Robolectric.buildActivity(StartupLanguageActivity.class).setup().get();
        // Idled so the list is bound before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.sl_start_rv_language);
        TextView ok = screen.findViewById(R.id.sl_start_btnOK);

        assertEquals(3, list.getAdapter().getItemCount());
        // Each row carries its language name as its content description.
        assertEquals("Français", row(list, 0).getContentDescription());
        assertEquals("English", row(list, 1).getContentDescription());
        assertFalse(ok.isEnabled());
        // Its native ad answers no fill: the ad's place stays hidden (H2).
        assertEquals(View.GONE, screen.findViewById(R.id.sl_start_language_ad).getVisibility());

        // Row 2 is the language saved as "es" below.
        row(list, 2).performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();

        assertEquals("es", SettingsLanguage.savedTag(screen));
        assertEquals("es", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(MainActivity.class.getName(), nextScreen(screen));
        assertTrue(screen.isFinishing());
    }

    /**
     * findViewHolderForAdapterPosition gives null for rows that are not bound, so this works only
     * for rows on screen.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void doneStepsPassOnAtOnce() {
        // With the language step marked done first, the screen must finish as soon as it is
        // created.
        new StartupState(RuntimeEnvironment.getApplication()).completeLanguage();
        Activity language = Robolectric.buildActivity(StartupLanguageActivity.class).setup().get();
        assertTrue(language.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen(language));

        // The same holds for the intro once StartupState marks it complete.
        new StartupState(language).completeIntro();
        Activity intro = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertTrue(intro.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen(intro));
    }
}
