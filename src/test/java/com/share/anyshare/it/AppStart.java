package com.share.anyshare.it;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.share.anyshare.it.shadows.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command (README): Robolectric, as the phone, launches the manifest's MAIN/LAUNCHER
 * activity, runs the main looper's work and the clock, opens each screen the app starts, and stops
 * when one has started nothing for five seconds. Each screen is printed and saved to
 * target/start/. It clicks nothing. Not part of the test suite: run with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's media store (stubs/shadows), as a phone has one.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File out = new File("target/start");
        out.mkdirs();
        ActivityController<? extends Activity> shown = null;
        for (int screen = 1; intent != null; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            if (shown != null) shown.pause();
            ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
            if (shown != null) {
                shown.stop();
                if (shown.get().isFinishing()) shown.destroy();
            }
            shown = next;
            intent = settle();
            File png = new File(out, String.format("%02d-%s.png", screen, type.getSimpleName()));
            save(shown.get(), png);
            System.out.println("screen " + screen + ": " + type.getName() + " -> " + png
                    + (shown.get().isFinishing() ? " (finished)" : ""));
        }
        System.out.println("settled on " + shown.get().getClass().getName());
    }

    /** Runs the app's work, the clock advancing, until it starts a screen or is quiet for 5 s. */
    private static Intent settle() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int step = 0; step < 50; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20); // background threads (image loads) post back to the main looper
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) return started;
        }
        return null;
    }

    private static void save(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
