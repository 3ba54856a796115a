/*
 * Checks what the application class does at process start. Once the main looper has run pending
 * work, the decision to initialise attribution is stored as init_enabled in the adjust_attribution
 * preferences. Two events also appear in the log under the FirebaseAnalytics tag.
 */
package com.share.anyshare.it;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** A1: the process start Robolectric gives the manifest's application class. */
@RunWith(RobolectricTestRunner.class)
public class ShareLiteApplicationTest {
    @Test
    public void processStartStoresTheAdjustDecisionAndLogsItsEvents() {
        Application app = RuntimeEnvironment.getApplication();
        // Work posted during onCreate runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app instanceof ShareLiteApplication);
        // Remote Config's default rate is 100: every device is sampled in.
        assertTrue(app.getSharedPreferences("adjust_attribution", Context.MODE_PRIVATE)
                .getBoolean("init_enabled", false));
        // Messages must match exactly, including the order of keys inside the braces.
        assertTrue(logged("event adjust_init_decision {channel=gp, enabled=1, rate=100, source=remote_config}"));
        assertTrue(logged("event adjust_initialized {channel=gp, environment=production}"));
    }

    private static boolean logged(String message) {
        // ShadowLog keeps messages logged during the test, so events can be read back by tag.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.equals(message));
    }
}
