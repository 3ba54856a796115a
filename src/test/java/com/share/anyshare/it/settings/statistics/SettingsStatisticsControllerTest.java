/*
 * Checks that the statistics on the Settings screen count only transferred files that are still on
 * disk. Three completions are stored in TransferHistoryStore, and the store is polled off the main
 * thread until all three can be read. Then one file is deleted and Settings is opened from Home.
 * The screen fills its values asynchronously, so the test polls until the file count leaves its
 * default text and then checks the count and both sizes.
 */
package com.share.anyshare.it.settings.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.share.anyshare.it.HomeActivity;
import com.share.anyshare.it.Singletons;
import com.share.anyshare.it.R;
import com.share.anyshare.it.SettingsActivity;
import com.share.anyshare.it.history.TransferHistoryStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class SettingsStatisticsControllerTest {
    @Rule public final TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void settingsCountsTheTransferredFilesStillOnDisk() throws Exception {
        Singletons.reset();
        // Registers an external storage directory with Robolectric before anything reads the
        // storage paths.
        ShadowEnvironment.addExternalDir("emulated");
        Application app = RuntimeEnvironment.getApplication();
        TransferHistoryStore history = TransferHistoryStore.getInstance(app);
        // The true-flagged 1,500,000 bytes must show as sent, 1.5 MB, and the false-flagged 2,000
        // bytes as received, 2 KB. The 9,000,000-byte entry below must not count anywhere.
        history.recordShareitCompletion("shareit:1", "a", true, temp.newFile("film.mp4"), 1_500_000L);
        history.recordShareitCompletion("shareit:1", "b", false, temp.newFile("photo.jpg"), 2_000L);
        File deleted = temp.newFile("old.zip");
        history.recordShareitCompletion("shareit:1", "c", false, deleted, 9_000_000L);
        // Room refuses queries on the main thread.
        while (CompletableFuture.supplyAsync(history::statisticsCandidates).join().size() < 3) Thread.sleep(20);
        // Deleted only after all three rows exist, so the record stays while its file is gone.
        assertTrue(deleted.delete());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.sl_home_settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Polls until file_count leaves the default placeholder, with 500 rounds of 20 ms sleep
        // and a looper idle each.
        for (int i = 0; i < 500 && text(settings, R.id.file_count).equals(app.getString(R.string.statistics_default_value)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Two files, because old.zip was deleted; film.mp4 and photo.jpg remain.
        assertEquals("2", text(settings, R.id.file_count));
        assertEquals("1.5 MB", text(settings, R.id.sent_size));
        assertEquals("2 KB", text(settings, R.id.receive_size));
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }
}
