/*
 * Static helpers that decide and perform the next startup step: destination checks the language
 * choice, the intro, then storage access in that order and otherwise answers HomeActivity, while
 * continueFrom launches MainActivity carrying the incoming intent's payload and finishes the
 * caller.
 */
package com.share.anyshare.it.startup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.share.anyshare.it.HomeActivity;
import com.share.anyshare.it.MainActivity;

public final class StartupFlow {
    private StartupFlow() {}

    public static Class<? extends Activity> destination(Context context) {
        var state = new StartupState(context);
        if (!state.languageComplete()) return StartupLanguageActivity.class;
        if (!state.introComplete()) return OnboardingActivity.class;
        if (!storageReady(context)) return StoragePermissionActivity.class;
        return HomeActivity.class;
    }

    public static boolean storageReady(Context context) {
        // From API 30 only all-files access counts; below it both READ and WRITE external storage
        // must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Copies action, data with type, extras and clip data to the new intent, but of the incoming
     * flags keeps only the URI-grant bits, so content URIs handed to the source stay readable by
     * the target.
     */
    public static Intent forward(Activity source, Class<? extends Activity> target) {
        var original = source.getIntent();
        var intent = new Intent(source, target)
                .setAction(original.getAction())
                .setDataAndType(original.getData(), original.getType())
                .putExtras(original);
        if (original.getClipData() != null) intent.setClipData(original.getClipData());
        intent.addFlags(original.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        return intent;
    }

    public static void continueFrom(Activity source) {
        // Skips a source that is already finishing or destroyed, so repeated calls do not start
        // MainActivity twice.
        if (source.isFinishing() || source.isDestroyed()) return;
        source.startActivity(forward(source, MainActivity.class));
        source.finish();
    }
}
