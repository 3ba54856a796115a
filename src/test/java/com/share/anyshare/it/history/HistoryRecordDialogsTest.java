/*
 * Exercises the dialogs reached from History rows, over history made by a real loopback transfer:
 * the per-session View all list, the photo preview and the file-opening intents. It also covers
 * the unzip dialog, including restoration after the activity is recreated and failure on an entry
 * that climbs out of the target folder or on bytes that are not a zip. Each test fills history
 * through open, which waits for the two session rows. The helpers find views by visible text or
 * description and tap the nearest clickable ancestor, and singletons are reset before and after
 * each test.
 */
package com.share.anyshare.it.history;

import static com.share.anyshare.it.HistoryActivityTest.await;
import static com.share.anyshare.it.HistoryActivityTest.historyFromHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.share.anyshare.it.ConnectionRuntime;
import com.share.anyshare.it.HistoryActivity;
import com.share.anyshare.it.R;
import com.share.anyshare.it.Singletons;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** View all, open and unzip, reached from the History screen's rows. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRecordDialogsTest {
    /**
     * The sending side's folder; RecordedHistory writes the outgoing files into it.
     */
    @Rule public final TemporaryFolder otherPhone = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can recreate the activity; history is then reassigned to the new instance.
     */
    private ActivityController<HistoryActivity> screen;
    private HistoryActivity history;
    /**
     * The History list, whose rows are sessions: sent at position 0, received at position 1.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        ShadowEnvironment.addExternalDir("emulated");
    }

    @After
    public void tearDown() throws Exception {
        // Later test classes get a fresh app, not this one's history.
        Singletons.reset();
    }

    @Test
    public void viewAllListsTheCategoryKeptCurrentAndBackCloses() throws Exception {
        // A LinkedHashMap keeps the send order a.pdf to e.pdf, so the first three files shown are
        // known.
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (String name : new String[] {"a.pdf", "b.pdf", "c.pdf", "d.pdf", "e.pdf"}) {
            files.put(name, new byte[10]);
        }
        open(files);
        // The sent session comes first; its "View all" row follows the first three files.
        tap(list.getChildAt(0), "View all");
        DialogFragment detail = dialog("sl-history-session");
        RecyclerView rows = detail.requireDialog().findViewById(R.id.sl_history_detail_list);
        // All five files are listed, not just the three on the row.
        assertEquals(5, rows.getAdapter().getItemCount());

        TransferHistoryStore store = TransferHistoryStore.getInstance(app);
        // Each sent file has a SEND and a RECEIVE record; only the SEND one for a.pdf is cleared.
        List<TransferRecord> records = TransferHistoryStoreTest.await(store.observeAll(), r -> true);
        for (TransferRecord record : records) {
            if (record.direction.equals("SEND") && record.relativePath.equals("a.pdf")) {
                store.clearHistory(List.of(record.recordId));
            }
        }
        // The open dialog drops to four rows without being reopened, so it follows the store.
        await(() -> rows.getAdapter().getItemCount() == 4);

        ((ComponentDialog) detail.requireDialog()).getOnBackPressedDispatcher().onBackPressed();
        // The back press goes through the dialog's own dispatcher; running the looper lets the
        // resulting fragment removal commit before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(history.getSupportFragmentManager().findFragmentByTag("sl-history-session"));
    }

    @Test
    public void viewAllIsRestoredWhenThePhoneTurns() throws Exception {
        // Map.of has no fixed order, which is fine here because only the row count is checked.
        open(Map.of("a.pdf", new byte[10], "b.pdf", new byte[10], "c.pdf", new byte[10],
                "d.pdf", new byte[10]));
        tap(list.getChildAt(0), "View all");
        dialog("sl-history-session");

        // recreate rebuilds the activity as a rotation would, so history is reassigned and the
        // dialog is looked up again in the new fragment manager.
        history = screen.recreate().get();
        RecyclerView rows = dialog("sl-history-session").requireDialog()
                .findViewById(R.id.sl_history_detail_list);
        // The restored list is waited on because it may not have its rows yet.
        await(() -> rows.getAdapter().getItemCount() == 4);
    }

    @Test
    public void opensPhotosInThePreviewAndOtherFilesThroughTheProvider() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("beach.jpg", new byte[10]);
        files.put("hills.jpg", new byte[10]);
        files.put("notes.txt", new byte[10]);
        files.put("game.apk", new byte[10]);
        open(files);
        // Position 1 is the received session, whose files are on this phone.
        View received = row(1);

        tap(received, "hills.jpg");
        DialogFragment preview = dialog("sl-history-preview");
        Toolbar toolbar = preview.requireDialog().findViewById(R.id.sl_history_preview_toolbar);
        assertEquals("hills.jpg", toolbar.getTitle().toString());
        // Only the two photos join the preview, in send order, so hills.jpg is the second of two.
        assertEquals("2 / 2", toolbar.getSubtitle().toString());
        RecyclerView strip = preview.requireDialog().findViewById(R.id.sl_history_preview_thumbnails);
        assertEquals(2, strip.getAdapter().getItemCount());
        preview.dismiss();

        tap(received, "notes.txt");
        Intent view = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The file is handed out through a content URI under shared_received, with read permission
        // granted to the viewer.
        assertEquals("content://com.anyshare.share.lite.share/shared_received/notes.txt",
                view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        tap(received, "game.apk");
        // An APK gets a chooser wrapping ACTION_SEND rather than a direct view intent.
        Intent chooser = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.android.package-archive", send.getType());
    }

    @Test
    public void unzipsAReceivedArchiveUnderTheReceiveFolder() throws Exception {
        // The archive holds two entries, one of them in a subfolder.
        open(Map.of("photos.zip", zip("docs/readme.txt", "one.txt")));
        File inbox = ConnectionRuntime.get(app).receiveDirectory();
        DialogFragment unzip = openZip("photos.zip");
        TextView message = unzip.requireDialog().findViewById(R.id.sl_history_zip_message);
        assertEquals("Extract photos.zip into " + inbox.getAbsolutePath() + "?", message.getText().toString());

        unzip.requireDialog().findViewById(R.id.sl_history_zip_primary).performClick();
        // The progress view is visible right after the click, so extraction has not finished
        // within it.
        assertEquals(View.VISIBLE, unzip.requireDialog().findViewById(R.id.sl_history_zip_progress).getVisibility());
        await(() -> "Archive extracted".equals(resultTitle(unzip)));

        // On success the message holds the output folder path, which must sit directly inside the
        // receive folder.
        File output = new File(message.getText().toString());
        assertEquals(inbox, output.getParentFile());
        assertTrue(new File(output, "docs/readme.txt").isFile());
        RecyclerView entries = unzip.requireDialog().findViewById(R.id.sl_history_zip_entries);
        // The result list shows both extracted entries.
        assertEquals(2, entries.getAdapter().getItemCount());
    }

    @Test
    public void anUnzipStillAskingStaysAskingWhenThePhoneTurns() throws Exception {
        open(Map.of("photos.zip", zip("one.txt")));
        openZip("photos.zip");

        history = screen.recreate().get();
        DialogFragment unzip = dialog("sl-history-zip");
        // The confirm view is still showing and the result view is gone, so the dialog did not
        // move on after recreation.
        assertEquals(View.VISIBLE, unzip.requireDialog().findViewById(R.id.sl_history_zip_confirm).getVisibility());
        assertEquals(View.GONE, unzip.requireDialog().findViewById(R.id.sl_history_zip_result).getVisibility());
    }

    @Test
    public void aTraversalEntryOrABrokenZipFailsWithTheDialogsMessage() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // An entry named with .. would land outside the target folder.
        files.put("escape.zip", zip("../outside.txt"));
        files.put("broken.zip", "not a zip".getBytes());
        open(files);
        File inbox = ConnectionRuntime.get(app).receiveDirectory();

        assertEquals("Error: UNSAFE_PATH", extractionFailure("escape.zip"));
        // Nothing is written to the folder one level above the receive folder.
        assertFalse(new File(inbox.getParentFile(), "outside.txt").exists());
        assertEquals("Error: INVALID_ARCHIVE", extractionFailure("broken.zip"));
    }

    /** Taps Extract on the archive and returns the message shown once extraction failed. */
    private String extractionFailure(String name) throws Exception {
        DialogFragment unzip = openZip(name);
        unzip.requireDialog().findViewById(R.id.sl_history_zip_primary).performClick();
        await(() -> "Extraction failed".equals(resultTitle(unzip)));
        String shown = ((TextView) unzip.requireDialog().findViewById(R.id.sl_history_zip_message))
                .getText().toString();
        // Primary is pressed again on the failure view and the looper is run, so the dialog's
        // response is handled before the next archive opens.
        unzip.requireDialog().findViewById(R.id.sl_history_zip_primary).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    private DialogFragment openZip(String name) {
        // Archives are opened from the received session at position 1.
        tap(row(1), name);
        return dialog("sl-history-zip");
    }

    private static String resultTitle(DialogFragment unzip) {
        return ((TextView) unzip.requireDialog().findViewById(R.id.sl_history_zip_result_title))
                .getText().toString();
    }

    /** Receives the files from the other phone, then opens History from Home. */
    private void open(Map<String, byte[]> files) throws Exception {
        RecordedHistory.transfer(app, otherPhone.getRoot(), files);
        screen = historyFromHome();
        history = screen.get();
        list = history.findViewById(R.id.sl_history_list);
        // Two rows are expected: the sent and the received session of the one batch.
        await(() -> list.getAdapter().getItemCount() == 2);
    }

    private View row(int position) {
        // Scrolling first makes the RecyclerView lay the row out, since findViewByPosition returns
        // null for positions that are not laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    private DialogFragment dialog(String tag) {
        // The looper is run first so pending fragment transactions are committed; the result is
        // null when no fragment has the tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) history.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the view a user finds by its text or description inside the row. */
    private static void tap(View row, String label) {
        View target = find(row, label);
        if (target == null) throw new AssertionError("no " + label);
        // A file row's name sits inside the clickable row.
        while (!target.hasOnClickListeners()) target = (View) target.getParent();
        target.performClick();
    }

    /**
     * Searches depth first, parent before children, and returns the first view whose content
     * description or TextView text equals label exactly; a missing description counts as empty.
     */
    private static View find(View view, String label) {
        if (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                || view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Builds the zip in memory, with each entry's content being the bytes of its own name.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
