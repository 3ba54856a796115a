/*
 * Drives SplashActivity under Robolectric and reads where it routes from the application's queue
 * of started activities. The splash is expected to start MainActivity, which is then built by
 * hand, must finish at once, and starts the next screen. Each test sets up one start-up state:
 * first run, a restored splash, steps already done with all-files access granted, or the same with
 * access revoked. The main looper is idled by hand so that the splash's posted delay and any work
 * that follows it run before the assertions.
 */
package com.share.anyshare.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.share.anyshare.it.startup.StartupLanguageActivity;
import com.share.anyshare.it.startup.StartupState;
import com.share.anyshare.it.startup.StoragePermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A2: the start-up route from the launcher (the splash ad answers no fill, H2). */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * getNextStartedActivity removes the intent it returns, so each call reads the next start in
     * order; null means nothing was started yet.
     */
    private String routed() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Robolectric only records the start of MainActivity and does not launch it, so the test
     * builds one itself and reads what it starts before finishing.
     */
    private String mainRoutesTo() {
        assertEquals(MainActivity.class.getName(), routed());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        return routed();
    }

    /**
     * Marking both steps done leaves storage access as the only start-up step still open.
     */
    private void finishFirstSteps() {
        new StartupState(app).completeLanguage();
        new StartupState(app).completeIntro();
    }

    @Test
    public void firstRunRoutesFromTheLauncherToTheLanguageList() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No ad fills: the splash goes on at once rather than waiting out its 3.5 s.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(splash.isFinishing());
        assertEquals(StartupLanguageActivity.class.getName(), mainRoutesTo());
    }

    @Test
    public void restoredSplashRoutesAfterItsShorterDelay() {
        long startedAt = SystemClock.uptimeMillis();
        // Destroyed by the system before its ad answered, then restored: it loads no ad and
        // finishes its 900 ms display time from the first start.
        Bundle saved = new Bundle();
        Robolectric.buildActivity(SplashActivity.class).create().saveInstanceState(saved).destroy();
        Robolectric.buildActivity(SplashActivity.class).setup(saved);

        // 899 ms after the first start nothing is routed, and at 900 ms MainActivity is started,
        // so the delay counts from the first start and not from the restore.
        idleUntil(startedAt + 899);
        assertNull(routed());
        idleUntil(startedAt + 900);
        assertEquals(MainActivity.class.getName(), routed());
    }

    /**
     * idleFor takes a span and not a time, so the target is turned into one; if the clock is
     * already 40 ms past startedAt, idleUntil(startedAt + 899) idles 859 ms.
     */
    private static void idleUntil(long uptime) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
    }

    @Test
    public void laterStartGoesStraightHome() {
        finishFirstSteps();
        HomeActivityTest.allFilesAccess(app, true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(HomeActivity.class.getName(), mainRoutesTo());
    }

    @Test
    public void revokedAccessBringsTheStorageStepBack() {
        finishFirstSteps();
        HomeActivityTest.allFilesAccess(app, false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(StoragePermissionActivity.class.getName(), mainRoutesTo());
    }
}
