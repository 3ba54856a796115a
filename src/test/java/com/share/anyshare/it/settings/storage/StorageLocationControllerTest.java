/*
 * Checks the choice of receive location in Settings when a removable memory card is mounted.
 * Before each test, a temporary folder is registered as a mounted removable volume and Settings is
 * opened from Home. One test picks the card and expects received files to go to a subfolder on it,
 * with its path shown. The other connects a phone while the list is open and expects the pick to
 * be dropped and the storage row disabled.
 */
package com.share.anyshare.it.settings.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.share.anyshare.it.HomeActivity;
import com.share.anyshare.it.OtherPhone;
import com.share.anyshare.it.Singletons;
import com.share.anyshare.it.R;
import com.share.anyshare.it.SettingsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/** The receive location chosen in Settings when the phone has a memory card. */
@RunWith(RobolectricTestRunner.class)
public class StorageLocationControllerTest {
    @Rule public final TemporaryFolder temp = new TemporaryFolder();
    private File card;
    private SettingsActivity settings;

    @Before
    public void insertCardAndOpenSettings() throws Exception {
        Singletons.reset();
        ShadowEnvironment.addExternalDir("emulated");
        // The folder name matches the fsUuid given to the volume below.
        card = temp.newFolder("0A1B-2C3D");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Registered after Home is built but before Settings opens, so Settings finds the card
        // when it lists volumes.
        shadowOf(home.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "public:8,1", card, "SD card", UserHandle.getUserHandleForUid(Process.myUid()),
                Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid("0A1B-2C3D").build());
        home.findViewById(R.id.sl_home_settings).performClick();
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
    }

    @Test
    public void theChosenCardReceivesTheFiles() {
        // Opens the list of volumes; in this setup row 1 is the card, as the assertions below
        // show.
        settings.findViewById(R.id.storage).performClick();
        pick(1);

        // Files are received into a subfolder of the card root, and the same path is shown in the
        // path view.
        File onCard = new File(card, "ShareLite");
        assertEquals(onCard, StorageLocationVolumes.receiveDirectory(settings));
        assertEquals(onCard.getAbsolutePath(), ((TextView) settings.findViewById(R.id.path)).getText());
    }

    @Test
    public void theChoiceIsRefusedWhileConnected() throws Exception {
        // The save path row opens the same list; the dialog is kept so the test can later see that
        // no new one opened.
        settings.findViewById(R.id.save_path).performClick();
        Dialog open = ShadowDialog.getLatestDialog();
        // Creating OtherPhone connects a peer while the list is still open; try-with-resources
        // closes it at the end.
        try (OtherPhone phone = new OtherPhone(settings.getApplication(), temp.newFolder("inbox"))) {
            // Connected while the list is open: the pick is not stored.
            pick(1);
            // No saved volume id means the pick was not stored.
            assertNull(StorageLocationStore.savedVolumeId(settings));
            assertFalse(settings.findViewById(R.id.storage).isEnabled());
            settings.findViewById(R.id.storage).performClick();
            // The latest dialog is still the one opened before, so the disabled row opened nothing
            // new.
            assertEquals(open, ShadowDialog.getLatestDialog());
        }
    }

    /**
     * Idles the main looper first so the list dialog is showing, then clicks the given row of the
     * most recent dialog.
     */
    private void pick(int row) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(row);
    }
}
