package com.share.anyshare.it;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.share.anyshare.it.files.search.FileSelectionSession;
import com.share.anyshare.it.history.TransferHistoryStore;
import com.share.anyshare.it.shadows.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The phone the picker tests run on, and ways to find what its screens show. */
final class Screens {
    private Screens() {}

    /** Shared storage with all-files access and the media store over it; fresh singletons. */
    static File phone() throws ReflectiveOperationException {
        for (Class<?> singleton : new Class<?>[]{ConnectionRuntime.class, TransferHistoryStore.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        FileSelectionSession.clear();
        ShadowEnvironment.addExternalDir("emulated");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        return Environment.getExternalStorageDirectory();
    }

    static File write(File root, String path, int bytes) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    /** Runs the main looper until the condition holds, letting worker threads post back. */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // The clock moves too, so delayed posts (polls, debounces) run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The next screen the app started whose class or action is the given name; screens started
     * before it (a permission request, say) are passed over. Null if none came within the wait.
     */
    static Intent started(Activity activity, String name) {
        long deadline = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (name.equals(next.getAction()) || next.getComponent() != null
                        && name.equals(next.getComponent().getClassName())) return next;
            }
        }
        return null;
    }

    /** The shown view whose text or content description is the given text, or null. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until the text is shown under root, then taps it (or the row that holds it). */
    static void tap(View root, String text) {
        await(() -> find(root, text) != null);
        View view = find(root, text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
