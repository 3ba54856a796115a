/*
 * Tests the History screen through Robolectric, over history seeded by BrowserUploads and
 * RecordedHistory. Each test opens the screen by tapping Home's History button. It then reads rows
 * from the RecyclerView and works their popup menus and confirmation dialogs. The screen fills in
 * after the main looper runs, so each check after opening or acting goes through await.
 * Singletons.reset before and after each test keeps one test's recorded history out of the next.
 */
package com.share.anyshare.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.share.anyshare.it.history.RecordedHistory;
import com.share.anyshare.it.webshare.BrowserUploads;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The History screen as Home opens it, over history the app recorded. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    /**
     * Folder for the other phone's storage, which RecordedHistory.transfer takes as its root; the
     * symlink test also creates its outside file here, and JUnit deletes the folder after each
     * test.
     */
    @Rule public final TemporaryFolder otherPhone = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Drops what static singletons kept from an earlier test, so this test's objects are built
        // anew.
        Singletons.reset();
        // The phone's shared storage, which the storage gate and the receive folder read.
        ShadowEnvironment.addExternalDir("emulated");
    }

    @After
    public void tearDown() throws Exception {
        // Later test classes get a fresh app, not this one's history.
        Singletons.reset();
    }

    @Test
    public void listsSessionsByDayAndDirectionAndPagesNearTheEnd() throws Exception {
        // Seven uploads, one to seven days old; with the transfer's send and receipt below, the
        // history holds nine sessions.
        for (int day = 1; day <= 7; day++) {
            BrowserUploads.record(app, "upload" + day + ".txt", new byte[100], daysAgo(day));
        }
        // Insertion order is kept; the sizes total 2048 + 4 × 1024 = 6144 bytes, summarised as 6
        // KB.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("beach.jpg", new byte[2048]);
        for (String name : new String[] {"a.pdf", "b.pdf", "c.pdf", "d.pdf"}) {
            files.put(name, new byte[1024]);
        }
        RecordedHistory.transfer(app, otherPhone.getRoot(), files);

        HistoryActivity history = openFromHome();
        RecyclerView list = history.findViewById(R.id.sl_history_list);
        // Only eight of the nine sessions come at first; the ninth loads once the list is scrolled
        // near its end.
        await(() -> list.getAdapter().getItemCount() == 8);

        // Today's send first, then today's receipt, then the browser uploads newest first.
        View sent = list.getChildAt(0);
        assertEquals("Sent", text(sent, R.id.sl_history_direction));
        assertEquals("5 files, 6 KB", text(sent, R.id.sl_history_summary));
        assertEquals(View.VISIBLE, sent.findViewById(R.id.sl_history_date).getVisibility());
        // Three of the four PDFs, each once: they were sent at the same time, so in any order.
        List<String> shown = texts(sent.findViewById(R.id.sl_history_categories));
        // The block reads category counts, then name and size pairs, then View all, so indices 2,
        // 4 and 6 are the name slots and 3, 5 and 7 their 1 KB sizes.
        List<String> pdfs = List.of(shown.get(2), shown.get(4), shown.get(6));
        assertEquals("[Photos (1), Files (4), 1 KB, 1 KB, 1 KB, View all]", List.of(shown.get(0),
                shown.get(1), shown.get(3), shown.get(5), shown.get(7), shown.get(8)).toString());
        assertEquals(3, new HashSet<>(pdfs).size());
        assertTrue(List.of("a.pdf", "b.pdf", "c.pdf", "d.pdf").containsAll(pdfs));
        // Scrolling and idling lay out row 1 so that findViewByPosition can return it.
        list.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        View received = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Received", text(received, R.id.sl_history_direction));
        // The receipt falls on the same day as the send above it, so it shows no date header of
        // its own.
        assertEquals(View.GONE, received.findViewById(R.id.sl_history_date).getVisibility());

        // A scroll far past the end asks for the next page; the count reaches nine and position 8
        // holds the oldest upload, from seven days ago.
        list.scrollBy(0, 100_000);
        await(() -> list.getAdapter().getItemCount() == 9);
        list.scrollToPosition(8);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(list.getLayoutManager().findViewByPosition(8)).contains("upload7.txt"));
    }

    @Test
    public void clearKeepsTheFilesAndDeleteRemovesTheReceivedOnes() throws Exception {
        // Three rows result: today's send and receipt of notes.txt, then yesterday's upload.
        BrowserUploads.record(app, "upload.txt", new byte[10], daysAgo(1));
        RecordedHistory.transfer(app, otherPhone.getRoot(), Map.of("notes.txt", new byte[10]));
        File inbox = ConnectionRuntime.get(app).receiveDirectory();
        HistoryActivity history = openFromHome();
        RecyclerView list = history.findViewById(R.id.sl_history_list);
        await(() -> list.getAdapter().getItemCount() == 3);

        // Row 1 is the receipt; clearing it removes the row but leaves notes.txt on disk.
        sessionMenu(list, 1, "Clear history");
        confirm("Clear");
        await(() -> list.getAdapter().getItemCount() == 2);
        assertTrue(new File(inbox, "notes.txt").isFile());

        // What is left to delete is yesterday's upload.
        shadowOf(history).clickMenuItem(0x7102);
        confirm("Delete");
        await(() -> list.getAdapter().getItemCount() == 1);
        assertFalse(new File(inbox, "upload.txt").exists());
        assertEquals("Sent", text(list.getChildAt(0), R.id.sl_history_direction));
    }

    @Test
    public void deleteRefusedForFilesOutsideTheReceiveFolders() throws Exception {
        RecordedHistory.transfer(app, otherPhone.getRoot(), Map.of("notes.txt", new byte[10]));
        // The received name now leads to a file elsewhere on the phone.
        File elsewhere = otherPhone.newFile("elsewhere.txt");
        // The received name becomes a symbolic link to a file outside the receive folder; the
        // delete must leave that target in place and keep both rows.
        Path received = ConnectionRuntime.get(app).receiveDirectory().toPath().resolve("notes.txt");
        Files.delete(received);
        Files.createSymbolicLink(received, elsewhere.toPath());
        HistoryActivity history = openFromHome();
        RecyclerView list = history.findViewById(R.id.sl_history_list);
        await(() -> list.getAdapter().getItemCount() == 2);

        // The sent session's files are the sender's own: nothing there to delete.
        list.getChildAt(0).findViewById(R.id.sl_history_more).performClick();
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(0x7202).isEnabled());
        sessionMenu(list, 1, "Delete received files");
        confirm("Delete");
        // Awaited because the toast only shows after the looper has run.
        await(() -> "Some files could not be deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(elsewhere.isFile());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void databaseErrorShowsRetry() throws Exception {
        // The history database cannot be opened: its file's place is taken by a folder.
        File database = app.getDatabasePath("transfer-history.db");
        assertTrue(database.mkdirs());
        HistoryActivity history = openFromHome();
        View error = history.findViewById(R.id.sl_history_error);
        await(() -> error.getVisibility() == View.VISIBLE);

        // With the folder gone, opening succeeds; as nothing was recorded, retry ends on the empty
        // view.
        assertTrue(database.delete());
        history.findViewById(R.id.sl_history_retry).performClick();
        await(() -> history.findViewById(R.id.sl_history_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, error.getVisibility());
    }

    /** Opens the session's popup from its More button and picks the item with that title. */
    private static void sessionMenu(RecyclerView list, int position, String title) {
        // Row views exist only once laid out; without this, findViewByPosition can return null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.getLayoutManager().findViewByPosition(position).findViewById(R.id.sl_history_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                // Hands the matching item to the popup's own click listener, as a tap on it would.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no " + title + " in the popup");
    }

    /** Taps the confirmation dialog's button. */
    private static void confirm(String label) {
        // The label is checked before the tap, so confirming the wrong dialog fails instead of
        // acting on it.
        TextView button = ShadowDialog.getLatestDialog().findViewById(R.id.sl_history_dialog_confirm);
        assertEquals(label, button.getText().toString());
        button.performClick();
    }

    public static HistoryActivity openFromHome() {
        return historyFromHome().get();
    }

    /**
     * Builds HistoryActivity from the intent Home actually started, so it gets Home's extras; the
     * controller is returned for tests that drive its lifecycle.
     */
    public static ActivityController<HistoryActivity> historyFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.sl_home_history).performClick();
        return Robolectric.buildActivity(HistoryActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
    }

    /**
     * Now, moved back that many calendar days in the local zone, in epoch milliseconds; daysAgo(1)
     * is yesterday at the current time.
     */
    private static long daysAgo(int days) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, -days);
        return time.getTimeInMillis();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The texts a user reads in a block, in order. */
    private static List<String> texts(View view) {
        // Depth first, each parent before its children, so texts come out in layout order.
        List<String> found = new ArrayList<>();
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** Runs the main looper, with its clock, until the condition holds or about 10 s passed. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms: each advances the looper's clock so posted and delayed work
        // runs, and sleeps as long in real time for other threads. The last assert fails the test
        // if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
