/*
 * Taps the Home title five times to reach the ads debug screen, then flips its switch on and off.
 * Each time it checks that the test-device flag and the status text follow the switch.
 */
package com.share.anyshare.it.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.share.anyshare.it.HomeActivity;
import com.share.anyshare.it.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdMobDebugActivityTest {
    @Test
    public void fiveTitleTapsOpenTheSwitchThatRegistersThisDevice() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A fixed ANDROID_ID gives the debug screen a known device id to work with.
        Settings.Secure.putString(home.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c21e07b4d18");
        for (int tap = 0; tap < 5; tap++) home.findViewById(R.id.sl_home_title).performClick();
        // The activity is built from the intent Home started, so it receives that intent's extras.
        AdMobDebugActivity debug = Robolectric.buildActivity(AdMobDebugActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        SwitchCompat testDevice = debug.findViewById(R.id.sl_admob_debug_switch);
        TextView status = debug.findViewById(R.id.sl_admob_debug_status);
        assertEquals("The ads SDK treats this device as a regular device", status.getText().toString());

        // Each click is checked through AdMobTestDevice as well as through the switch itself.
        testDevice.performClick();
        assertTrue(testDevice.isChecked());
        assertTrue(AdMobTestDevice.isEnabled(debug));
        assertEquals("The ads SDK treats this device as a test device", status.getText().toString());

        testDevice.performClick();
        assertFalse(AdMobTestDevice.isEnabled(debug));
        assertEquals("The ads SDK treats this device as a regular device", status.getText().toString());
    }
}
