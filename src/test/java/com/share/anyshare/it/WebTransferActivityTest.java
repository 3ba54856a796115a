/*
 * Tests web share's transfer side end to end. A file shared from another app reaches the browser's
 * download API, and uploads from the browser are stored in the receive directory's .webshare
 * folder and recorded in the history. The transfer screen's cancel, send-more, history and leave
 * actions are covered too. transferScreenSharing and browserOn chain the screens from the share
 * entry to the transfer screen. They keep a single Browser in a field, so its cookie carries over
 * to later shares in the same test. declare and upload rebuild the page script's two requests: a
 * JSON manifest ending in _end_, then a multipart body tied to the declared id and revision by
 * headers.
 */
package com.share.anyshare.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.share.anyshare.it.history.TransferHistoryStore;
import com.share.anyshare.it.history.TransferHistoryStoreTest;
import com.share.anyshare.it.history.TransferRecord;
import com.share.anyshare.it.settings.storage.StorageLocationVolumes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Files shared to web share from another app, and what the browser and the transfer screen do. */
@RunWith(RobolectricTestRunner.class)
public class WebTransferActivityTest {
    private WebShareDevice phone;
    /**
     * Null until browserOn first creates it; later calls reuse it, so later shares keep the first
     * visit's cookie.
     */
    private WebShareDevice.Browser browser;

    @Before
    public void setUp() throws Exception {
        phone = new WebShareDevice();
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    @Test
    public void browserDownloadsTheSharedFileWholeAndByRange() throws Exception {
        WebTransferActivity screen =
                transferScreenSharing(phone.sharedFile("photo.jpg", "0123456789")).get();

        String info = browser.text("/get/download_info");
        // Finds the photo.jpg entry of size 10 and captures its id (group 1) and g_id (group 2),
        // which are used for the download routes below.
        Matcher item = Pattern.compile("\"name\":\"photo.jpg\",\"size\":10,\"id\":\"([^\"]+)\","
                + "\"g_id\":\"([^\"]+)\"").matcher(info);
        assertTrue(info, item.find());
        // The whole-file route takes g_id then id as query parameters and answers with the file
        // and an attachment disposition naming it.
        HttpResponse<byte[]> whole = browser.get("/get/download_url?g_id=" + item.group(2)
                + "&id=" + item.group(1));
        assertEquals("0123456789", new String(whole.body(), StandardCharsets.UTF_8));
        assertEquals("attachment;filename=photo.jpg",
                whole.headers().firstValue("Content-Disposition").get());
        RecyclerView rows = screen.findViewById(R.id.sl_web_browser_task_list);
        // A download from the browser updates the phone's row; the test waits for its state text
        // to reach completed.
        WebShareDevice.await(() -> screen.getString(R.string.sl_web_browser_completed).equals(
                text(rows.getChildAt(0), R.id.sl_web_browser_item_state)));
        assertEquals(1000, ((ProgressBar) rows.getChildAt(0)
                .findViewById(R.id.sl_web_browser_item_progress)).getProgress());
        // Here the ids travel as request headers. The inclusive range bytes=3-5 of "0123456789"
        // covers offsets 3, 4 and 5, which is "345", answered with 206.
        HttpResponse<byte[]> range = browser.get("/get/download_item", "item_id", item.group(1),
                "g_id", item.group(2), "Range", "bytes=3-5");
        assertEquals(206, range.statusCode());
        assertEquals("345", new String(range.body(), StandardCharsets.UTF_8));
        // The preview route answers with image/png, even though the shared file is a .jpg.
        HttpResponse<byte[]> preview = browser.get("/img/" + item.group(1));
        assertEquals("image/png", preview.headers().firstValue("Content-Type").get());
    }

    @Test
    public void browserUploadIsStoredRecordedAndShownOnTheTransferScreen() throws Exception {
        // Receive path: the browser's first visit moves the hotspot screen on to the hint screen,
        // which is opened here.
        WebConnectHintActivity hint = phone.open(WebConnectHintActivity.class,
                browserOn(phone.hotspotMode(phone.modesFromHome(true)))).get();

        // The declared size 5 matches the length of "hello", so the upload below is accepted.
        declare("up1", "notes.txt", 5);
        assertEquals(200, upload("up1", "notes.txt", "hello").statusCode());
        // A finished upload makes the hint screen start the transfer screen.
        WebShareDevice.await(() -> shadowOf(hint).peekNextStartedActivity() != null);
        WebTransferActivity screen = phone.open(WebTransferActivity.class, hint).get();

        File stored = new File(StorageLocationVolumes.receiveDirectory(phone.app),
                ".webshare/notes.txt");
        assertEquals("hello", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
        RecyclerView rows = screen.findViewById(R.id.sl_web_browser_task_list);
        WebShareDevice.await(() -> rows.getChildCount() == 1 && screen.getString(
                R.string.sl_web_browser_completed).equals(text(rows.getChildAt(0),
                R.id.sl_web_browser_item_state)));
        assertEquals("notes.txt", text(rows.getChildAt(0), R.id.sl_web_browser_item_title));
        // Observes the history until a COMPLETED record's actualPath is the stored file's absolute
        // path.
        TransferHistoryStoreTest.await(TransferHistoryStore.getInstance(phone.app).observeAll(),
                records -> records.stream().anyMatch(record -> TransferRecord.COMPLETED.equals(
                        record.status) && stored.getAbsolutePath().equals(record.actualPath)));
    }

    @Test
    public void anUploadOfAnotherSizeIsRefused() throws Exception {
        browserOn(phone.hotspotMode(phone.modesFromHome(true)));

        // The declaration says 10 bytes but only 5 are sent, so the server answers 409 and writes
        // no file.
        declare("up1", "notes.txt", 10);
        HttpResponse<byte[]> upload = upload("up1", "notes.txt", "hello");

        assertEquals(409, upload.statusCode());
        assertFalse(new File(StorageLocationVolumes.receiveDirectory(phone.app),
                ".webshare/notes.txt").exists());
    }

    @Test
    public void transferScreenCancelsSendsMoreOpensHistoryAndStopsWhenLeft() throws Exception {
        ActivityController<WebTransferActivity> transfer =
                transferScreenSharing(phone.sharedFile("first.txt", "first file"));
        WebTransferActivity screen = transfer.get();
        RecyclerView rows = screen.findViewById(R.id.sl_web_browser_task_list);
        WebShareDevice.await(() -> rows.getChildCount() == 1);
        assertEquals("first.txt", text(rows.getChildAt(0), R.id.sl_web_browser_item_title));
        assertTrue(browser.text("/get/download_info").contains("first.txt"));

        // Cancelling from the row changes its state text, and the browser's transfer_info then
        // reports the item as cancelled.
        rows.getChildAt(0).findViewById(R.id.sl_web_browser_item_cancel).performClick();
        WebShareDevice.await(() -> screen.getString(R.string.sl_web_browser_cancelled).equals(
                text(rows.getChildAt(0), R.id.sl_web_browser_item_state)));
        assertTrue(browser.text("/get/transfer_info").contains("\"state\":\"cancelled\""));

        // The file is created before the picker opens, so that Download lists it.
        phone.sharedFile("more.txt", "one more");
        screen.findViewById(R.id.sl_web_browser_send_more).performClick();
        FilePickerActivity picker = phone.open(FilePickerActivity.class, screen).get();
        // Taps by visible text, in the order a user navigates: Files, Internal storage, Download,
        // then the file.
        for (String tap : new String[] {"Files", "Internal storage", "Download", "more.txt"}) {
            WebShareDevice.clickText(picker, tap);
        }
        picker.findViewById(R.id.sl_picker_send).performClick();
        WebShareDevice.await(() -> shadowOf(picker).peekNextStartedActivity() != null);
        Intent back = shadowOf(picker).getNextStartedActivity();
        // The picker answers with an intent whose action_ extra is "ok".
        assertEquals("ok", back.getStringExtra("action_"));
        // singleTask: the open transfer screen gets the picker's answer through onNewIntent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, phone.app.getPackageManager()
                .getActivityInfo(back.getComponent(), 0).launchMode);
        // Delivers the picker's answer to the already open transfer screen, which adds a second
        // row.
        transfer.newIntent(back);
        WebShareDevice.await(() -> rows.getChildCount() == 2);
        String added = browser.text("/get/download_info");
        // After send-more, download_info lists only the new file, not the first one.
        assertTrue(added, added.contains("more.txt") && !added.contains("first.txt"));

        // The trans menu item opens the history screen.
        shadowOf(screen).clickMenuItem(R.id.trans);
        assertEquals(HistoryActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Back asks for confirmation. Confirming finishes the screen, asks the system to stop the
        // service, and closes port 8853.
        screen.getOnBackPressedDispatcher().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        WebShareDevice.await(screen::isFinishing);
        assertTrue(phone.serviceStopRequested());
        WebShareDevice.await(() -> !WebShareDevice.listening(8853));
    }

    @Test
    public void aSecondShareReachesTheBrowserAlreadyConnected() throws Exception {
        transferScreenSharing(phone.sharedFile("first.txt", "first file"));
        assertTrue(browser.text("/get/download_info").contains("first.txt"));

        // A second share while the same Browser is connected must appear in download_info without
        // another page load by a new client.
        transferScreenSharing(phone.sharedFile("second.txt", "second file"));

        assertTrue(browser.text("/get/download_info").contains("second.txt"));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Another app shares the file; the user picks web share, hotspot mode; the browser visits. */
    private ActivityController<WebTransferActivity> transferScreenSharing(File file)
            throws Exception {
        ShareEntryActivity entry = Robolectric.buildActivity(ShareEntryActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))).setup().get();
        WebShareDevice.await(() -> shadowOf(entry).peekNextStartedActivity() != null);
        SendModeActivity mode = phone.open(SendModeActivity.class, entry).get();
        mode.findViewById(R.id.sl_import_web_share).performClick();
        // The web share button on the send mode screen leads to the mode screen, and from there to
        // hotspot mode.
        WebShareActivity hotspot =
                phone.hotspotMode(phone.open(WebShareModeSelectActivity.class, mode).get());
        return phone.open(WebTransferActivity.class, browserOn(hotspot));
    }

    /** The browser (the same one on later visits) loads the page; the screen moves on. */
    private WebShareActivity browserOn(WebShareActivity hotspot) throws Exception {
        // Created only once, from the first hotspot screen's address.
        if (browser == null) browser = new WebShareDevice.Browser(WebShareDevice.url(hotspot));
        assertEquals(200, browser.get("/").statusCode());
        // Loading "/" makes the hotspot screen start its next screen, which callers then open.
        WebShareDevice.await(() -> shadowOf(hotspot).peekNextStartedActivity() != null);
        return hotspot;
    }

    /** What the page's script sends for a chosen file: its declaration, then the file itself. */
    private void declare(String id, String name, long size) throws Exception {
        // For example, declare("up1", "notes.txt", 5) posts
        // [{"name":"notes.txt","id":"up1","size":5,"revision":1}]_end_.
        String manifest = "[{\"name\":\"" + name + "\",\"id\":\"" + id + "\",\"size\":" + size
                + ",\"revision\":1}]_end_";
        assertEquals(200, browser.post("/list_info",
                manifest.getBytes(StandardCharsets.UTF_8)).statusCode());
    }

    private HttpResponse<byte[]> upload(String id, String name, String content) throws Exception {
        // A single multipart part named file, delimited by boundary XyZ and closed with --XyZ--.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                + name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content
                + "\r\n--XyZ--\r\n";
        // The item_id and declaration_revision headers must match the declared id and revision 1
        // for the upload to be linked to its declaration.
        return browser.post("/", body.getBytes(StandardCharsets.UTF_8), "item_id", id,
                "declaration_revision", "1", "Content-Type", "multipart/form-data; boundary=XyZ");
    }
}
