/*
 * Checks under Robolectric that, once a transfer activity opens for a live session with another
 * phone, the battery advice dialog's action button starts the battery optimisation list screen.
 * That list is the only battery settings screen the shadow package manager is given. The test
 * registers that screen first, then opens the other phone, builds the activity, runs the main
 * looper so the dialog is shown, and clicks the dialog's button.
 */
package com.share.anyshare.it.ui.battery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.share.anyshare.it.ConnectionRuntime;
import com.share.anyshare.it.OtherPhone;
import com.share.anyshare.it.Singletons;
import com.share.anyshare.it.R;
import com.share.anyshare.it.TransferActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryAdviceControllerTest {
    @Rule public final TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aConnectedTransferOffersTheBatterySettingsTheDeviceHas() throws Exception {
        Singletons.reset();
        ShadowEnvironment.addExternalDir("emulated");
        Application app = RuntimeEnvironment.getApplication();
        // This device has no exemption request screen, only the optimisation list.
        ComponentName list = new ComponentName("com.android.settings", "com.android.settings.HighPowerApplications");
        IntentFilter filter = new IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both the activity and its filter are needed for the shadow package manager to resolve
        // the action, and the DEFAULT category is what an implicit startActivity intent must
        // match.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(list);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(list, filter);

        try (OtherPhone phone = new OtherPhone(app, temp.newFolder("inbox"))) {
            TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class,
                    TransferActivity.forSession(app, ConnectionRuntime.get(app).session())).setup().get();
            // Runs pending main-looper tasks before the latest dialog is fetched, so work the
            // activity queued during setup has happened.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog advice = (AlertDialog) ShadowDialog.getLatestDialog();
            advice.findViewById(R.id.battery_tip_action).performClick();

            // getNextStartedActivity gives the oldest intent the activity started that has not yet
            // been read, here the one fired by the button.
            assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                    shadowOf(transfer).getNextStartedActivity().getAction());
        }
    }
}
