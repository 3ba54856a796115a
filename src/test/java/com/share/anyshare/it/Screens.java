package com.share.anyshare.it;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.share.anyshare.it.files.search.FileSelectionSession;
import com.share.anyshare.it.shadows.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The phone the picker tests run on, and ways to find what its screens show. */
final class Screens {
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    private Screens() {}

    /** Shared storage with all-files access and the media store over it; fresh singletons. */
    static File phone() throws ReflectiveOperationException {
        Singletons.reset();
        FileSelectionSession.clear();
        ShadowEnvironment.addExternalDir("emulated");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        return Environment.getExternalStorageDirectory();
    }

    /** An installed app with a launcher activity; its APK lies outside shared storage. */
    static void installLaunchableApp(String packageName, String label) throws IOException {
        File apk = write(Files.createTempDirectory("app").toFile(), "base.apk", 4096);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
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
    static Intent next(Activity activity, String name) {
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

    /** The next screen of that class the app started; fails if none came. */
    static Intent started(Activity activity, Class<?> screen) {
        Intent next = next(activity, screen.getName());
        assertNotNull(screen.getSimpleName() + " not started", next);
        return next;
    }

    /** Home → Send → Android, then the picker that intent opens. */
    static ActivityController<FilePickerActivity> openPicker() {
        Activity home = open(HomeActivity.class, null).get();
        home.findViewById(R.id.sl_home_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.sl_home_send_btn_phone).performClick();
        Intent intent = started(home, FilePickerActivity.class);
        return open(FilePickerActivity.class, intent);
    }

    /** Opens the screen as the system does for the intent; closeAll() closes it again. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        return track(Robolectric.buildActivity(screen, intent)).setup().visible();
    }

    static <T extends Activity> ActivityController<T> track(ActivityController<T> screen) {
        OPENED.add(screen);
        return screen;
    }

    /** The user leaves every screen the test opened; their workers and Glide's stop with them. */
    static void closeAll() {
        for (ActivityController<?> screen : OPENED) {
            if (screen.get().isDestroyed()) continue;
            screen.get().finish();
            screen.close();
        }
        OPENED.clear();
        Glide.tearDown();
    }

    /** Taps the picker's tab with that title. */
    static void tab(Activity picker, int title) {
        TabLayout tabs = picker.findViewById(R.id.sl_picker_tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            TextView label = tab.getCustomView().findViewById(R.id.sl_picker_tab_label);
            if (label.getText().toString().equals(picker.getString(title))) tab.view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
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
