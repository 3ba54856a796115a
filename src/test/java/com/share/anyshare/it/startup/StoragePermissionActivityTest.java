/*
 * Checks the storage step when the app needs all-files access. With access off, "Got it" opens the
 * system settings page for this package. When the user comes back with access on, the step starts
 * MainActivity and finishes, even though the result code is RESULT_CANCELED.
 */
package com.share.anyshare.it.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.share.anyshare.it.HomeActivityTest;
import com.share.anyshare.it.MainActivity;
import com.share.anyshare.it.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A5: the storage access step, on the app's API level (all-files access). */
@RunWith(RobolectricTestRunner.class)
public class StoragePermissionActivityTest {
    @Test
    public void asksForAllFilesAccessAndGoesOnOnceGranted() {
        // Sets the all-files access state through a helper in HomeActivityTest; it is off here, so
        // the step must ask.
        HomeActivityTest.allFilesAccess(RuntimeEnvironment.getApplication(), false);
        StoragePermissionActivity step = Robolectric.buildActivity(StoragePermissionActivity.class).setup().get();

        step.findViewById(R.id.sl_start_btn_got_it).performClick();
        Intent settings = shadowOf(step).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The settings intent names this package in its data, so the system opens this app's
        // switch.
        assertEquals("package:" + step.getPackageName(), settings.getDataString());

        // The user turns the switch on in settings and comes back.
        HomeActivityTest.allFilesAccess(step.getApplication(), true);
        // The result is delivered as cancelled, and the step still goes on, so it checks access
        // again rather than trusting the result code.
        shadowOf(step).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainActivity.class.getName(),
                shadowOf(step).getNextStartedActivity().getComponent().getClassName());
        assertTrue(step.isFinishing());
    }
}
