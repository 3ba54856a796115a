package com.share.anyshare.it.invite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AlertDialog;

import com.share.anyshare.it.HomeActivity;
import com.share.anyshare.it.InviteActivity;
import com.share.anyshare.it.R;
import com.share.anyshare.it.Singletons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Invite by Bluetooth, from the Invite screen: the installed APK goes to the system Bluetooth share. */
@RunWith(RobolectricTestRunner.class)
public class InviteBluetoothActionTest {
    @Test
    public void theRationaleSendsTheInstalledApkToBluetooth() throws Exception {
        // Called before any activity is built, so whatever it resets is in place before
        // HomeActivity starts.
        Singletons.reset();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // This host has no /data/app: the installed APK is placed where the app's FileProvider serves it.
        File apk = new File(home.getFilesDir(), "received/base.apk");
        apk.getParentFile().mkdirs();
        // The exact bytes do not matter here; only their count is checked at the end.
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4, 20, 0});
        home.getApplicationInfo().sourceDir = apk.getPath();
        // A hand-made resolve entry for the system Bluetooth share activity. The package manager
        // answers it for an ACTION_SEND intent of any type, which is how the invite flow can find
        // it.
        ResolveInfo bluetooth = new ResolveInfo();
        bluetooth.activityInfo = new ActivityInfo();
        bluetooth.activityInfo.packageName = "com.android.bluetooth";
        bluetooth.activityInfo.name = "com.android.bluetooth.opp.BluetoothOppLauncherActivity";
        bluetooth.activityInfo.applicationInfo = new ApplicationInfo();
        bluetooth.activityInfo.applicationInfo.processName = "com.android.bluetooth";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("*/*"), bluetooth);

        // Home opens Invite by starting an activity; that recorded intent is replayed to build
        // InviteActivity.
        home.findViewById(R.id.sl_home_invite).performClick();
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        invite.findViewById(R.id.sl_invite_layout_bluetooth).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted by the click before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(invite).getNextStartedActivity();
        // The intent is explicit: it names the Bluetooth activity itself rather than offering a
        // chooser.
        assertEquals(new ComponentName("com.android.bluetooth", bluetooth.activityInfo.name), sent.getComponent());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The Bluetooth app reads the APK through the grant: the provider names it and its size.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The query goes through the content resolver to the provider. Its first row must give the
        // file name and its length, six bytes for the array written above.
        try (Cursor file = invite.getContentResolver().query(stream, null, null, null, null)) {
            file.moveToFirst();
            assertEquals("base.apk", file.getString(file.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length(), file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }
}
