/*
 * Drives the first-run path under Robolectric on a 360 x 640 dp screen and checks that the chosen
 * language changes the text the screens show. Spanish is picked on the startup list, and the test
 * follows each started screen through onboarding to Home, checking Spanish labels on the way. It
 * then opens Settings, picks French in the language dialog, and checks the French text on both
 * Settings and Home. Each step needs the screen started by the previous one, so the taps and the
 * Phones.next and Screens.started calls must stay in this order.
 */
package com.share.anyshare.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.share.anyshare.it.startup.OnboardingActivity;
import com.share.anyshare.it.startup.StartupLanguageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A3 and B2: the language chosen on the first-run list, then in Settings, is the screens' language. */
@RunWith(RobolectricTestRunner.class)
public class AppLanguageTest {
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void spanishFromTheFirstRunListThenFrenchFromSettings() throws Exception {
        // Both calls come before the first activity is built, so the startup screen is created
        // against that state.
        Singletons.reset();
        HomeActivityTest.allFilesAccess(RuntimeEnvironment.getApplication(), true);
        StartupLanguageActivity list = Robolectric.buildActivity(StartupLanguageActivity.class).setup().get();
        // Runs the posted main-looper work so the list is filled before its adapter is counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView languages = list.findViewById(R.id.sl_start_rv_language);
        assertEquals(3, languages.getAdapter().getItemCount());
        Screens.tap(languages, "Español");
        list.findViewById(R.id.sl_start_btnOK).performClick();

        // OK leads through MainActivity before onboarding, so the intro screen is reached by
        // following two started screens in turn.
        OnboardingActivity intro = Phones.next(Phones.next(list, MainActivity.class), OnboardingActivity.class);
        assertNotNull(Screens.find(decor(intro), "Envía archivos rápido"));
        for (String label : new String[] {"Siguiente", "Siguiente", "Empezar"}) Screens.tap(decor(intro), label);
        ActivityController<HomeActivity> home =
                Screens.open(HomeActivity.class, Screens.started(Phones.next(intro, MainActivity.class), HomeActivity.class));
        assertNotNull(Screens.find(decor(home.get()), "Enviar"));

        home.get().findViewById(R.id.sl_home_settings).performClick();
        ActivityController<SettingsActivity> settings =
                Screens.open(SettingsActivity.class, Screens.started(home.get(), SettingsActivity.class));
        Screens.tap(decor(settings.get()), "Idioma");
        ViewGroup dialog = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The language rows are expected as the second child of the dialog content's first child;
        // the cast fails if that layout changes.
        ScrollView rows = (ScrollView) ((ViewGroup) dialog.getChildAt(0)).getChildAt(1);
        // All three languages show without scrolling on a 360 x 640 dp phone.
        assertFalse(rows.canScrollVertically(1));
        Screens.tap(rows, "Français");
        Screens.tap(dialog, list.getString(android.R.string.ok));

        // Both the open Settings screen and the Home screen already created behind it must now
        // show French.
        assertNotNull(Screens.find(decor(settings.get()), "Commentaires"));
        assertNotNull(Screens.find(decor(home.get()), "Envoyer"));
        Screens.closeAll();
    }

    private static View decor(Activity screen) {
        return screen.getWindow().getDecorView();
    }
}
