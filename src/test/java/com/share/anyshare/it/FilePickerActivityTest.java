/*
 * Tests FilePickerActivity under Robolectric against a fake phone storage folder that setUp gets
 * from Screens.phone. Each test writes the files it needs, opens the picker, drives its tabs,
 * rows, dialogs and back navigation, then checks the selection counter, toasts, started intents,
 * or the entries handed on through SenderSelectionTicket. One test first connects
 * ConnectionRuntime to a TransferServer on wlan0, so Send goes straight to the transfer screen.
 * tearDown closes the screens through Screens.closeAll and closes any server a test started.
 */
package com.share.anyshare.it;

import static com.share.anyshare.it.Screens.await;
import static com.share.anyshare.it.Screens.find;
import static com.share.anyshare.it.Screens.openPicker;
import static com.share.anyshare.it.Screens.started;
import static com.share.anyshare.it.Screens.tab;
import static com.share.anyshare.it.Screens.tap;
import static com.share.anyshare.it.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.share.anyshare.it.connection.ConnectionDescriptor;
import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.SenderSelectionTicket;
import com.share.anyshare.it.files.permission.InstalledAppsPermission;
import com.share.anyshare.it.files.search.FileSelectionSession;
import com.share.anyshare.it.history.TransferHistoryStore;
import com.share.anyshare.it.transfer.PeerIdentity;
import com.share.anyshare.it.transfer.TransferServer;
import com.share.anyshare.it.transfer.TransferSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

/** Choosing files to send in the picker, opened from Home → Send → Android. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {
    /**
     * Root under which write() places each test's files; it is set in setUp before every test.
     */
    private File storage;
    /**
     * Set only by connectToReceiver; tearDown closes it when present.
     */
    private TransferServer receiver;

    @Rule public final TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        storage = Screens.phone();
    }

    @After
    public void tearDown() {
        Screens.closeAll();
        if (receiver != null) receiver.close();
    }

    @Test
    public void tabsListThePhonesMediaAndSendHandsTheSelectionToTheReadinessCheck() throws Exception {
        // Three kinds of media are written so each sits on a different tab: the video is tapped on
        // the opening tab, then the photo and the song after switching.
        File clip = write(storage, "Movies/clip.mp4", 300);
        File beach = write(storage, "DCIM/Camera/beach.jpg", 200);
        File song = write(storage, "Music/tune.mp3", 100);
        FilePickerActivity picker = openPicker().get();

        tap(picker.getWindow().getDecorView(), "clip.mp4");
        tab(picker, R.string.sl_picker_photos);
        tap(picker.getWindow().getDecorView(), "beach.jpg");
        tab(picker, R.string.sl_picker_songs);
        tap(picker.getWindow().getDecorView(), "tune");
        TextView selected = picker.findViewById(R.id.sl_picker_selected);
        assertEquals("Selected (3)", selected.getText().toString());

        // Send starts SendPreparationActivity with a ticket token only; consume turns the token
        // back into entries, expected in tap order with canonical paths.
        picker.findViewById(R.id.sl_picker_send).performClick();
        Intent next = started(picker, SendPreparationActivity.class);
        List<File> sent = new ArrayList<>();
        for (FileEntry entry : SenderSelectionTicket.consume(next.getStringExtra(SenderSelectionTicket.EXTRA_TOKEN))) {
            sent.add(entry.file);
        }
        assertEquals(List.of(clip.getCanonicalFile(), beach.getCanonicalFile(), song.getCanonicalFile()), sent);
    }

    @Test
    public void filesTabShowsCategoriesAndFoldersWithBreadcrumbsAndBack() throws Exception {
        write(storage, "Documents/report.pdf", 100);
        write(storage, "DCIM/Camera/beach.jpg", 200);
        FilePickerActivity picker = openPicker().get();
        View screen = picker.getWindow().getDecorView();
        tab(picker, R.string.sl_picker_files);

        // Opening a category and pressing back returns to the category list before the storage
        // folder is browsed.
        tap(screen, "E-books");
        await(() -> find(screen, "PDF (1)") != null && find(screen, "report.pdf") != null);
        picker.getOnBackPressedDispatcher().onBackPressed();
        tap(screen, "Internal storage");
        tap(screen, "DCIM");
        await(() -> find(screen, "Camera") != null);
        // The breadcrumb text joins each crumb view's text, so the separators come from the crumb
        // views themselves.
        assertEquals("Files › Internal storage › DCIM", breadcrumbs(picker));
        // Each back press pops one level: the folder, then Internal storage, and only the press
        // from the category list finishes the picker.
        picker.getOnBackPressedDispatcher().onBackPressed();
        await(() -> find(screen, "Documents") != null);
        assertEquals("Files › Internal storage", breadcrumbs(picker));
        picker.getOnBackPressedDispatcher().onBackPressed();
        await(() -> find(screen, "E-books") != null);
        picker.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void historyListsReceivedFilesThatStillExistAndAppsListsLaunchableApps() throws Exception {
        // Both files are recorded as completed receives; gone.txt is deleted afterwards, so it
        // still has a row but tapping it shows the unavailable toast instead of selecting it.
        File kept = write(storage, "Download/ShareLite/kept.txt", 10);
        File gone = write(storage, "Download/ShareLite/gone.txt", 20);
        TransferHistoryStore history = TransferHistoryStore.getInstance(RuntimeEnvironment.getApplication());
        history.recordShareitCompletion("shareit:s1", "1", false, kept, 10);
        history.recordShareitCompletion("shareit:s1", "2", false, gone, 20);
        gone.delete();
        // An installed launchable app gives the apps tab a row; the counter then counts the file
        // and the app together.
        Screens.installLaunchableApp("com.example.notes", "Notes");
        FilePickerActivity picker = openPicker().get();
        View screen = picker.getWindow().getDecorView();
        TextView selected = picker.findViewById(R.id.sl_picker_selected);

        tab(picker, R.string.sl_picker_history);
        tap(screen, "gone.txt");
        assertEquals(picker.getString(R.string.sl_picker_history_file_unavailable), ShadowToast.getTextOfLatestToast());
        tap(screen, "kept.txt");
        assertEquals("Selected (1)", selected.getText().toString());
        tab(picker, R.string.sl_picker_apps);
        tap(screen, "Notes");
        assertEquals("Selected (2)", selected.getText().toString());
    }

    @Test
    public void selectionSurvivesRecreationAndTheSheetRemovesOneOrClearsAll() throws Exception {
        write(storage, "Movies/one.mp4", 100);
        write(storage, "Movies/two.mp4", 100);
        write(storage, "Movies/three.mp4", 100);
        ActivityController<FilePickerActivity> pickerController = openPicker();
        FilePickerActivity picker = pickerController.get();
        for (String name : List.of("one.mp4", "two.mp4", "three.mp4")) {
            tap(picker.getWindow().getDecorView(), name);
        }

        // The process goes away with the screen; a new one restores it from its saved state.
        Bundle saved = new Bundle();
        // Saving state, tearing the screen down and clearing FileSelectionSession leave the saved
        // Bundle as the only record of the three selections.
        pickerController.saveInstanceState(saved).pause().stop().destroy();
        FileSelectionSession.clear();
        // The restored picker reuses the original intent and the saved Bundle; the counter is
        // awaited rather than checked at once.
        Activity restored = Screens.track(Robolectric.buildActivity(FilePickerActivity.class, picker.getIntent()))
                .setup(saved).visible().get();
        TextView selected = restored.findViewById(R.id.sl_picker_selected);
        await(() -> selected.getText().toString().equals("Selected (3)"));

        selected.performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Each removal drops one row, and Clear empties the selection and dismisses the sheet, as
        // the last assertion checks.
        tap(sheet, "Remove: two.mp4");
        assertEquals("Selected (2)", selected.getText().toString());
        sheet.findViewById(R.id.selection_list_clear).performClick();
        assertEquals("Selected (0)", selected.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSelectedFolderIsZippedWithProgressAndCancel() throws Exception {
        // A nested subfolder checks that the zip keeps the folder tree, with directory entries,
        // under the selected folder's name.
        write(storage, "trip/a.jpg", 10);
        write(storage, "trip/day2/b.jpg", 10);
        FilePickerActivity picker = openPicker().get();
        View screen = picker.getWindow().getDecorView();
        tab(picker, R.string.sl_picker_files);
        tap(screen, "Internal storage");
        await(() -> find(screen, "trip") != null);
        // The row's select view marks the folder itself for sending; the zip is built only when
        // Send is pressed.
        find(screen, "trip").findViewById(R.id.sl_picker_file_select).performClick();

        picker.findViewById(R.id.sl_picker_send).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TextView detail = dialog.findViewById(R.id.sl_picker_folder_zip_detail);
        assertEquals("Scanning trip", detail.getText().toString());
        // Cancelling during the scan shows the cancelled toast and closes the dialog; the second
        // Send starts again and runs to completion.
        dialog.findViewById(R.id.sl_picker_folder_zip_cancel).performClick();
        assertEquals(picker.getString(R.string.sl_picker_folder_zip_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        picker.findViewById(R.id.sl_picker_send).performClick();
        List<FileEntry> sent = SenderSelectionTicket.consume(
                started(picker, SendPreparationActivity.class).getStringExtra(SenderSelectionTicket.EXTRA_TOKEN));
        assertEquals("trip.zip", sent.get(0).name);
        List<String> zipped = new ArrayList<>();
        try (ZipFile zip = new ZipFile(sent.get(0).file)) {
            zip.stream().forEach(entry -> zipped.add(entry.getName()));
        }
        // Entries come in zip order, each folder entry ahead of its contents.
        assertEquals(List.of("trip/", "trip/a.jpg", "trip/day2/", "trip/day2/b.jpg"), zipped);
    }

    @Test
    public void aFileChangedAfterSelectionIsDroppedOnSend() throws Exception {
        File clip = write(storage, "Movies/clip.mp4", 300);
        FilePickerActivity picker = openPicker().get();
        tap(picker.getWindow().getDecorView(), "clip.mp4");
        // Rewriting the file at 301 bytes after it was selected at 300 changes it, so Send must
        // drop it, show the toast and start no SendPreparationActivity.
        Files.write(clip.toPath(), new byte[301]);

        picker.findViewById(R.id.sl_picker_send).performClick();
        await(() -> picker.getString(R.string.picker_unreadable_selection).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Screens.next(picker, SendPreparationActivity.class.getName()));
    }

    @Test
    public void appsPermissionRationaleFallsBackToSettingsOnceDenied() throws Exception {
        // The permission info is registered before the picker opens; switching to the apps tab is
        // then expected to show the rationale dialog.
        PermissionInfo permission = new PermissionInfo();
        permission.name = InstalledAppsPermission.PERMISSION;
        permission.packageName = "com.lbe.security.miui";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(permission);
        Screens.installLaunchableApp("com.example.notes", "Notes");
        FilePickerActivity picker = openPicker().get();

        tab(picker, R.string.sl_picker_apps);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the rationale must start the platform permission request for exactly that one
        // permission.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent request = Screens.next(picker, PackageManager.ACTION_REQUEST_PERMISSIONS);
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(List.of(InstalledAppsPermission.PERMISSION), List.of(asked));
        // The user denies; the system hands the answer back.
        picker.onRequestPermissionsResult(2104, asked, new int[]{PackageManager.PERMISSION_DENIED});

        // After the denial the tab offers a settings button that opens this app's details page in
        // system settings.
        tap(picker.getWindow().getDecorView(), picker.getString(R.string.sl_picker_apps_permission_settings));
        Intent settings = Screens.next(picker, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:" + picker.getPackageName(), settings.getDataString());
    }

    @Test
    public void sendWhileAPhoneIsConnectedGoesStraightToTheTransferScreen() throws Exception {
        // The runtime is already CONNECTED when Send is pressed, so the picker starts
        // TransferActivity directly and the clip is checked in the receiver's inbox by its
        // 300-byte size.
        File clip = write(storage, "Movies/clip.mp4", 300);
        File inbox = temp.newFolder("inbox");
        ConnectionRuntime runtime = connectToReceiver(inbox);
        FilePickerActivity picker = openPicker().get();
        tap(picker.getWindow().getDecorView(), "clip.mp4");

        picker.findViewById(R.id.sl_picker_send).performClick();
        started(picker, TransferActivity.class);
        await(() -> new File(inbox, "clip.mp4").length() == 300 && !runtime.isSendingBatch());
        // Stops the runtime once the batch is done, before tearDown closes the server.
        runtime.stopReceiving();
    }

    /**
     * Joins the text of the breadcrumb layout's children in order; a child that is not a TextView
     * fails the cast.
     */
    private static String breadcrumbs(Activity picker) {
        LinearLayout crumbs = picker.findViewById(R.id.sl_picker_files_breadcrumb_content);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < crumbs.getChildCount(); i++) text.append(((TextView) crumbs.getChildAt(i)).getText());
        return text.toString();
    }

    /** Another phone receives on wlan0 (the test namespace); this one has scanned its code. */
    private ConnectionRuntime connectToReceiver(File inbox) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.INTERNET);
        // Keeps the last IPv4 address on wlan0; getByName returns null when there is no such
        // interface, and the next call then throws.
        InetAddress wlan = null;
        for (InetAddress address : Collections.list(NetworkInterface.getByName("wlan0").getInetAddresses())) {
            if (address instanceof Inet4Address) wlan = address;
        }
        String token = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        // The local server accepts every session, ignores its events and listens on a port the OS
        // chooses.
        receiver = new TransferServer(new PeerIdentity("receiver-phone", "Receiver"), token,
                inbox, new TransferServer.Listener() {
            @Override public void onStateChanged(TransferServer server, TransferServer.State state) { }
            @Override public boolean onSession(TransferServer server, TransferSession session) { return true; }
            @Override public void onSessionClosed(TransferServer server, TransferSession session) { }
            @Override public void onFailure(TransferServer server, IOException failure) { }
        });
        receiver.start(wlan, 0);
        ConnectionRuntime runtime = ConnectionRuntime.get(app);
        // The descriptor carries the server's host, port and token; the hotspot name and
        // passphrase are fixed values.
        runtime.connectTo(new ConnectionDescriptor(wlan.getHostAddress(), receiver.getPort(), token,
                "AndroidShare_1234", "hotspot-pass", "receiver-phone", "Receiver", false,
                ConnectionDescriptor.Mode.LOCAL_HOTSPOT));
        // Returns only after CONNECTED, so the picker opened next sees a connected phone.
        await(() -> runtime.state() == ConnectionRuntime.State.CONNECTED);
        return runtime;
    }
}
