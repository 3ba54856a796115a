package com.share.anyshare.it;

import static com.share.anyshare.it.Screens.await;
import static com.share.anyshare.it.Screens.find;
import static com.share.anyshare.it.Screens.tap;
import static com.share.anyshare.it.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.provider.Settings;
import androidx.appcompat.app.AlertDialog;
import android.widget.LinearLayout;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.SenderSelectionTicket;
import com.share.anyshare.it.files.permission.InstalledAppsPermission;
import com.share.anyshare.it.files.search.FileSelectionSession;
import com.share.anyshare.it.history.TransferHistoryStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;
import java.util.ArrayList;
import java.util.List;

/** Choosing files to send in the picker, opened from Home → Send → Android. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {
    private File storage;
    private ActivityController<FilePickerActivity> pickerController;

    @Rule public final TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        storage = Screens.phone();
    }

    @Test
    public void tabsListThePhonesMediaAndSendHandsTheSelectionToTheReadinessCheck() throws Exception {
        File clip = write(storage, "Movies/clip.mp4", 300);
        File beach = write(storage, "DCIM/Camera/beach.jpg", 200);
        File song = write(storage, "Music/tune.mp3", 100);
        FilePickerActivity picker = openPicker();

        tap(picker.getWindow().getDecorView(), "clip.mp4");
        tab(picker, R.string.sl_picker_photos);
        tap(picker.getWindow().getDecorView(), "beach.jpg");
        tab(picker, R.string.sl_picker_songs);
        tap(picker.getWindow().getDecorView(), "tune");
        TextView selected = picker.findViewById(R.id.sl_picker_selected);
        assertEquals("Selected (3)", selected.getText().toString());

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
        FilePickerActivity picker = openPicker();
        View screen = picker.getWindow().getDecorView();
        tab(picker, R.string.sl_picker_files);

        tap(screen, "E-books");
        await(() -> find(screen, "PDF (1)") != null && find(screen, "report.pdf") != null);
        picker.getOnBackPressedDispatcher().onBackPressed();
        tap(screen, "Internal storage");
        tap(screen, "DCIM");
        await(() -> find(screen, "Camera") != null);
        assertEquals("Files › Internal storage › DCIM", breadcrumbs(picker));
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
        File kept = write(storage, "Download/ShareLite/kept.txt", 10);
        File gone = write(storage, "Download/ShareLite/gone.txt", 20);
        TransferHistoryStore history = TransferHistoryStore.getInstance(RuntimeEnvironment.getApplication());
        history.recordShareitCompletion("shareit:s1", "1", false, kept, 10);
        history.recordShareitCompletion("shareit:s1", "2", false, gone, 20);
        gone.delete();
        installLaunchableApp("com.example.notes", "Notes");
        FilePickerActivity picker = openPicker();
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
        FilePickerActivity picker = openPicker();
        for (String name : List.of("one.mp4", "two.mp4", "three.mp4")) {
            tap(picker.getWindow().getDecorView(), name);
        }

        // The process goes away with the screen; a new one restores it from its saved state.
        Bundle saved = new Bundle();
        pickerController.saveInstanceState(saved).pause().stop().destroy();
        FileSelectionSession.clear();
        Activity restored = Robolectric.buildActivity(FilePickerActivity.class, picker.getIntent())
                .setup(saved).visible().get();
        TextView selected = restored.findViewById(R.id.sl_picker_selected);
        await(() -> selected.getText().toString().equals("Selected (3)"));

        selected.performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(sheet, "Remove: two.mp4");
        assertEquals("Selected (2)", selected.getText().toString());
        sheet.findViewById(R.id.selection_list_clear).performClick();
        assertEquals("Selected (0)", selected.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSelectedFolderIsZippedWithProgressAndCancel() throws Exception {
        write(storage, "trip/a.jpg", 10);
        write(storage, "trip/day2/b.jpg", 10);
        FilePickerActivity picker = openPicker();
        View screen = picker.getWindow().getDecorView();
        tab(picker, R.string.sl_picker_files);
        tap(screen, "Internal storage");
        await(() -> find(screen, "trip") != null);
        find(screen, "trip").findViewById(R.id.sl_picker_file_select).performClick();

        picker.findViewById(R.id.sl_picker_send).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TextView detail = dialog.findViewById(R.id.sl_picker_folder_zip_detail);
        assertEquals("Scanning trip", detail.getText().toString());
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
        assertEquals(List.of("trip/", "trip/a.jpg", "trip/day2/", "trip/day2/b.jpg"), zipped);
    }

    @Test
    public void aFileChangedAfterSelectionIsDroppedOnSend() throws Exception {
        File clip = write(storage, "Movies/clip.mp4", 300);
        FilePickerActivity picker = openPicker();
        tap(picker.getWindow().getDecorView(), "clip.mp4");
        Files.write(clip.toPath(), new byte[301]);

        picker.findViewById(R.id.sl_picker_send).performClick();
        await(() -> picker.getString(R.string.picker_unreadable_selection).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Screens.started(picker, SendPreparationActivity.class.getName()));
    }

    @Test
    public void appsPermissionRationaleFallsBackToSettingsOnceDenied() throws Exception {
        PermissionInfo permission = new PermissionInfo();
        permission.name = InstalledAppsPermission.PERMISSION;
        permission.packageName = "com.lbe.security.miui";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(permission);
        installLaunchableApp("com.example.notes", "Notes");
        FilePickerActivity picker = openPicker();

        tab(picker, R.string.sl_picker_apps);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent request = Screens.started(picker, PackageManager.ACTION_REQUEST_PERMISSIONS);
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(List.of(InstalledAppsPermission.PERMISSION), List.of(asked));
        // The user denies; the system hands the answer back.
        picker.onRequestPermissionsResult(2104, asked, new int[]{PackageManager.PERMISSION_DENIED});

        tap(picker.getWindow().getDecorView(), picker.getString(R.string.sl_picker_apps_permission_settings));
        Intent settings = Screens.started(picker, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:" + picker.getPackageName(), settings.getDataString());
    }

    /** Home → Send → Android, then the picker that intent opens. */
    private FilePickerActivity openPicker() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.sl_home_send).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.sl_home_send_btn_phone).performClick();
        Intent intent = started(home, FilePickerActivity.class);
        pickerController = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().visible();
        return pickerController.get();
    }

    private static Intent started(Activity activity, Class<?> screen) {
        Intent next = Screens.started(activity, screen.getName());
        assertNotNull(next);
        return next;
    }

    private static String breadcrumbs(Activity picker) {
        LinearLayout crumbs = picker.findViewById(R.id.sl_picker_files_breadcrumb_content);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < crumbs.getChildCount(); i++) text.append(((TextView) crumbs.getChildAt(i)).getText());
        return text.toString();
    }

    private void installLaunchableApp(String packageName, String label) throws Exception {
        File apk = write(temp.getRoot(), packageName + "/base.apk", 4096);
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

    private static void tab(Activity picker, int title) {
        TabLayout tabs = picker.findViewById(R.id.sl_picker_tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            TextView label = tab.getCustomView().findViewById(R.id.sl_picker_tab_label);
            if (label.getText().toString().equals(picker.getString(title))) tab.view.performClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
