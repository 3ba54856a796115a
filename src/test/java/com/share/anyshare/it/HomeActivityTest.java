/*
 * Tests Home's buttons and dialogs. Each test starts from a Home built with all-files access
 * denied and its start-up intents cleared. It taps a view, idles the main looper, then reads the
 * latest dialog or the next activity Home started. opened and assertOpens pop that next intent, so
 * the calls in one test consume Home's starts in order.
 */
package com.share.anyshare.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.share.anyshare.it.ads.AdMobDebugActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** A6 Home, and its ad scenes answering no fill (H2). */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private HomeActivity home;

    /** The phone's all-files access switch for this app. */
    public static void allFilesAccess(Application app, boolean allowed) {
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Before
    public void setUp() {
        // Denied by default; tests whose buttons must open their screens turn access on first.
        allFilesAccess(RuntimeEnvironment.getApplication(), false);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Leaves aside the notification permission request of the first Home.
        shadowOf(home.getApplication()).clearNextStartedActivities();
    }

    /**
     * Idling after the click lets dialogs and started activities posted by the handler appear
     * before the test looks.
     */
    private void tap(int id) {
        home.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent opened() {
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Pops the next started intent and checks which screen it targets; it is returned so that its
     * extras can be checked.
     */
    private Intent assertOpens(Class<? extends Activity> screen) {
        Intent intent = opened();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void eachButtonReachesItsScreen() {
        // With access given, the storage gate lets Android send, Android receive and History through.
        allFilesAccess(home.getApplication(), true);
        // Send and receive each open a chooser dialog, and choose taps one of its buttons.
        tap(R.id.sl_home_send);
        choose(R.id.sl_home_send_btn_phone);
        assertOpens(FilePickerActivity.class);
        tap(R.id.sl_home_send);
        choose(R.id.sl_home_send_btn_ios);
        assertEquals("send", assertOpens(WebShareModeSelectActivity.class).getStringExtra("analytics_direction"));
        tap(R.id.sl_home_send);
        choose(R.id.sl_home_send_btn_pc);
        assertOpens(WebShareModeSelectActivity.class);
        tap(R.id.sl_home_receive);
        choose(R.id.sl_conn_receive_channel_android);
        assertTrue(assertOpens(SendPreparationActivity.class).getBooleanExtra("receive", false));
        tap(R.id.sl_home_receive);
        choose(R.id.sl_conn_receive_channel_pc);
        assertEquals("receive", assertOpens(WebShareModeSelectActivity.class).getStringExtra("analytics_direction"));
        tap(R.id.sl_home_history);
        assertOpens(HistoryActivity.class);
        tap(R.id.sl_home_invite);
        assertOpens(InviteActivity.class);
        tap(R.id.sl_home_settings);
        assertOpens(SettingsActivity.class);
    }

    @Test
    public void storageGateAsksForAccessAndPromptsUntilItIsGiven() {
        // Without access, History leads to the system's all-files access settings instead of its
        // screen.
        tap(R.id.sl_home_history);
        Intent settings = opened();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // Back from settings without access: the prompt shows, and its button reopens settings.
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        choose(R.id.set);
        settings = opened();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // Once access is on, coming back from settings, even with a cancelled result, lets History
        // open.
        allFilesAccess(home.getApplication(), true);
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertOpens(HistoryActivity.class);
    }

    @Test
    public void notificationPermissionIsAskedOnlyOnTheFirstHome() {
        // Only the first Home asks to post notifications; a Home built later in the same process
        // asks for nothing.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        HomeActivity later = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(shadowOf(later).getLastRequestedPermission());
    }

    @Test
    public void backOpensTheExitDialogWhoseConfirmFinishesHome() {
        // Back goes through the dispatcher, so Home's callback decides: it shows the exit dialog
        // rather than finishing.
        home.getOnBackPressedDispatcher().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // No native ad was filled: its place stays hidden and the dialog still works.
        assertEquals(View.GONE, exit.findViewById(R.id.sl_native_ad_exit_host).getVisibility());
        assertFalse(home.isFinishing());
        choose(R.id.sl_native_ad_exit_confirm);
        assertTrue(home.isFinishing());
    }

    @Test
    public void fiveQuickTitleTapsOpenTheAdDebugScreen() {
        // No idling or delay between the five taps, so they count as quick.
        for (int tap = 0; tap < 5; tap++) home.findViewById(R.id.sl_home_title).performClick();
        assertOpens(AdMobDebugActivity.class);
    }
}
