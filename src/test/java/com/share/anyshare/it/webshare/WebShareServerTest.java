/*
 * Drives a real WebShareServer on a loopback port with raw HTTP/1.1 written over sockets, covering
 * browser uploads, whole and ranged downloads, rejected uploads and cancellation. Each test gets a
 * fresh server whose routes serve the transfer owner's groups, keep uploads in a temporary folder
 * and report events to an observer that joins WebReceiveHistory and the owner. An upload is first
 * declared by posting a JSON manifest to /list_info, then its multipart body is posted under that
 * item_id, and the outcome is read back from /get/transfer_info. Each request opens its own socket
 * and reads until the server closes it.
 */
package com.share.anyshare.it.webshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.share.anyshare.it.history.TransferHistoryStore;
import com.share.anyshare.it.history.TransferHistoryStoreTest;
import com.share.anyshare.it.history.TransferRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Browser requests over loopback HTTP through WebShareServer and WebShareRoutes. */
@RunWith(RobolectricTestRunner.class)
public class WebShareServerTest {
    /**
     * Boundary token used by part() and the upload bodies: "--XyZ" opens each part and "--XyZ--"
     * ends the body, so changing it here alone breaks every upload.
     */
    private static final String MULTIPART = "multipart/form-data; boundary=XyZ";

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private TransferHistoryStore history;
    private WebShareTransferOwner owner;
    private WebShareServer server;
    private File uploads;
    /**
     * Port returned by server.start(); send and the cancel test connect to it.
     */
    private int port;

    @Before
    public void startServer() throws IOException {
        // Both callbacks passed to the owner do nothing in these tests.
        owner = new WebShareTransferOwner(() -> { }, () -> { });
        uploads = temp.newFolder(".webshare");
        history = TransferHistoryStore.getInstance(RuntimeEnvironment.getApplication());
        // Routes serve the owner's groups for downloads, store uploads under the temporary
        // .webshare folder that tests list to check for leftovers, and report events through
        // joined().
        WebShareRoutes routes = WebShareRoutes.forGroups(owner.groups(), uploads,
                joined(new WebReceiveHistory(history), owner));
        server = new WebShareServer(routes::handle);
        port = server.start();
    }

    @After
    public void stopServer() {
        server.close();
        owner.close();
    }

    @Test
    public void browserUploadLandsInUploadFolderAndHistory() throws Exception {
        // The declared size 5 matches the five UTF-8 bytes of "hello"; the accented name checks
        // that a non-ASCII filename is stored as given.
        declare("u1", "Résumé.txt", 5);

        Reply upload = upload("u1", part("Résumé.txt", "hello") + "--XyZ--\r\n");

        assertEquals(200, upload.status);
        File stored = new File(uploads, "Résumé.txt");
        assertEquals("hello", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
        assertTrue(transferInfo().contains("\"state\":\"completed\""));
        // The history row may be written after the HTTP reply, so the test waits on observeAll
        // until a row whose session id starts with "web:" appears.
        List<TransferRecord> web = TransferHistoryStoreTest.await(history.observeAll(),
                rows -> rows.stream().anyMatch(row -> row.sessionId.startsWith("web:")));
        TransferRecord record = web.stream().filter(row -> row.sessionId.startsWith("web:"))
                .findFirst().get();
        assertEquals("RECEIVE", record.direction);
        assertEquals("Web browser", record.remotePeerName);
        assertEquals(stored.getCanonicalPath(), record.actualPath);
        // SHA-256 of the five bytes "hello" in lower-case hex, so the recorded digest must match
        // the stored content.
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824",
                record.sha256);
    }

    @Test
    public void browserDownloadsSharedFileWholeAndByRange() throws IOException {
        File shared = temp.newFile("photo.jpg");
        Files.write(shared.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
        assertTrue(owner.register(new SharedSelection(shared)));

        Reply info = send("GET /get/download_info", "", new byte[0]);
        // Takes the first adjacent id and g_id pair in the download info JSON, which requires the
        // fields to appear in that order.
        Matcher ids = Pattern.compile("\"id\":\"([^\"]+)\",\"g_id\":\"([^\"]+)\"")
                .matcher(info.text());
        assertTrue(info.text(), ids.find());
        // Each header ends with CRLF so send can append Content-Length straight after them.
        String itemHeaders = "item_id: " + ids.group(1) + "\r\ng_id: " + ids.group(2) + "\r\n";

        Reply whole = send("GET /get/download_item", itemHeaders, new byte[0]);
        assertEquals(200, whole.status);
        assertEquals("0123456789", whole.text());

        // The range 2-5 is inclusive, so four bytes "2345" come back with 206, and Content-Range
        // carries the file's full length 10.
        Reply range = send("GET /get/download_item", itemHeaders + "Range: bytes=2-5\r\n",
                new byte[0]);
        assertEquals(206, range.status);
        assertTrue(range.head.contains("Content-Range: bytes 2-5/10"));
        assertEquals("2345", range.text());
    }

    @Test
    public void uploadWhoseSizeDiffersFromDeclarationLeavesNoFile() throws IOException {
        // Declaring 10 bytes and then sending the five bytes of "short" makes the size check fail.
        declare("u1", "notes.txt", 10);

        Reply upload = upload("u1", part("notes.txt", "short") + "--XyZ--\r\n");

        assertEquals(409, upload.status);
        assertTrue(upload.text().contains("UPLOAD_VALIDATION_FAILED"));
        // An empty folder shows the rejected bytes were not kept, neither under the final name nor
        // as a partial file.
        assertEquals(0, uploads.list().length);
        assertTrue(transferInfo().contains("\"state\":\"failed\""));
        // The item waits for another upload, and the browser may still cancel it.
        assertEquals(200, send("GET /cancel_item", "item_id: u1\r\n", new byte[0]).status);
        assertTrue(transferInfo().contains("\"state\":\"cancelled\""));
    }

    @Test
    public void uploadWithSecondFilePartIsRefused() throws IOException {
        declare("u1", "a.txt", 3);

        // One item is declared but the body carries two file parts, which is refused with 400 and
        // leaves no file behind.
        Reply upload = upload("u1", part("a.txt", "abc") + part("b.txt", "def") + "--XyZ--\r\n");

        assertEquals(400, upload.status);
        assertTrue(upload.text().contains("UNEXPECTED_FILE_COUNT"));
        assertEquals(0, uploads.list().length);
    }

    @Test
    public void cancelledUploadStopsAndDeletesPartialFile() throws Exception {
        declare("u1", "big.bin", 1000);
        // With empty content, part() ends with the blank line after the part headers followed by
        // one more CRLF.
        byte[] head = part("big.bin", "").getBytes(StandardCharsets.UTF_8);
        try (Socket uploading = new Socket("127.0.0.1", port)) {
            OutputStream out = uploading.getOutputStream();
            // Headers for the whole body, but only its first 100 file bytes are sent.
            out.write(("POST / HTTP/1.1\r\nitem_id: u1\r\nContent-Type: " + MULTIPART
                    + "\r\nContent-Length: " + (head.length + 1000 + 9) + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            // Dropping the last two bytes of head removes that CRLF, so the 100 zero bytes follow
            // the blank line as file data; the declared length is (head.length - 2) + 1000 + 11,
            // the 11 being the unsent CRLF plus "--XyZ--" plus CRLF, which sums to head.length +
            // 1000 + 9.
            out.write(head, 0, head.length - 2);
            out.write(new byte[100]);
            out.flush();
            // Waits until transfer info reports a byte count starting with a nonzero digit, so the
            // cancel below meets an upload already writing its file; (?s) lets .* span line
            // breaks.
            waitFor(() -> transferInfo().matches("(?s).*\"bytes\":[1-9].*"));

            Reply cancel = send("GET /cancel_item", "item_id: u1\r\n", new byte[0]);

            assertEquals(200, cancel.status);
            // A read of -1 means the server closed the stalled upload connection after the cancel.
            assertEquals(-1, uploading.getInputStream().read());
        }
        // The partial file may be removed after the socket closes, so the folder is polled rather
        // than checked once.
        waitFor(() -> uploads.list().length == 0);
        assertTrue(transferInfo().contains("\"state\":\"cancelled\""));
    }

    private void declare(String id, String name, long size) throws IOException {
        // The manifest is a JSON array followed by the _end_ marker; the name is pasted in
        // unescaped, so it must not contain quotes or backslashes.
        String manifest = "[{\"name\":\"" + name + "\",\"id\":\"" + id + "\",\"size\":" + size
                + "}]_end_";
        assertEquals(200, send("POST /list_info", "",
                manifest.getBytes(StandardCharsets.UTF_8)).status);
    }

    private Reply upload(String id, String body) throws IOException {
        // The item_id header names the declared item this multipart body is for.
        return send("POST /", "item_id: " + id + "\r\nContent-Type: " + MULTIPART + "\r\n",
                body.getBytes(StandardCharsets.UTF_8));
    }

    private String transferInfo() throws IOException {
        return send("GET /get/transfer_info", "", new byte[0]).text();
    }

    /** A file part of the multipart body, ending with the CRLF that precedes the next delimiter. */
    private static String part(String fileName, String content) {
        return "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n";
    }

    private Reply send(String requestLine, String headers, byte[] body) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A 10 second read timeout turns a server that never closes the connection into a
            // SocketTimeoutException instead of a hung test.
            socket.setSoTimeout(10_000);
            OutputStream out = socket.getOutputStream();
            // Headers go out as ISO-8859-1, one byte per char; Content-Length is always sent, 0
            // for the GET requests, and the body follows as raw bytes.
            out.write((requestLine + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers
                    + "Content-Length: " + body.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
            // readAllBytes returns only at end of stream, so each reply depends on the server
            // closing the connection after responding.
            return new Reply(socket.getInputStream().readAllBytes());
        }
    }

    /** Joins the receive history and the transfer owner as WebSharePreparationSession does. */
    private static WebShareRoutes.Observer joined(WebReceiveHistory history,
                                                  WebShareTransferOwner owner) {
        return new WebShareRoutes.Observer() {
            @Override public void onRequestClient(String clientId) {
                owner.onRequestClient(clientId);
            }
            @Override public void onInboundBatchDeclared(String batchId,
                                                         List<WebShareRoutes.BatchItem> items) {
                owner.onInboundBatchDeclared(batchId, items);
            }
            @Override public void onInboundDeclaration(String id, String name, long bytes,
                                                       int revision, boolean failed) {
                owner.onInboundDeclaration(id, name, bytes, revision, failed);
            }
            @Override public void onAttemptStarted(String groupId, String id, String name,
                                                   File file, boolean receiving,
                                                   WebTransferControl control) {
                // Attempt starts and the three inbound outcomes go to the history first and then
                // to the owner; the other events reach the owner alone.
                history.onAttemptStarted(groupId, id, name, file, receiving, control);
                owner.onAttemptStarted(groupId, id, name, file, receiving, control);
            }
            @Override public void onInboundStored(String id, MultipartUpload.ReceivedFile file)
                    throws IOException {
                // An IOException from the history skips the owner's call and propagates to the
                // routes.
                history.onInboundStored(id, file);
                owner.onInboundStored(id, file);
            }
            @Override public void onInboundFailed(String id, String errorCode) {
                history.onInboundFailed(id);
                owner.onInboundFailed(id, errorCode);
            }
            @Override public void onInboundCancelled(String id) {
                history.onInboundCancelled(id);
                owner.onInboundCancelled(id);
            }
            @Override public void onOutboundCancelled(String groupId, String itemId) {
                owner.onOutboundCancelled(groupId, itemId);
            }
            @Override public void onCancelRequested(String groupId, String itemId) {
                owner.onCancelRequested(groupId, itemId);
            }
            @Override public void onCancelFinished(String groupId, String itemId, boolean done) {
                owner.onCancelFinished(groupId, itemId, done);
            }
        };
    }

    private interface Condition {
        boolean met() throws IOException;
    }

    /**
     * Polls every 20 ms for up to 10 seconds; an IOException from the condition ends the wait at
     * once and fails the test.
     */
    private static void waitFor(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static final class Reply {
        final int status;
        final String head;
        final byte[] body;

        Reply(byte[] raw) {
            // ISO-8859-1 maps each byte to one char, so the header end found in the text is also
            // the byte offset used to slice raw; a reply with no blank line makes substring throw.
            String text = new String(raw, StandardCharsets.ISO_8859_1);
            int end = text.indexOf("\r\n\r\n");
            head = text.substring(0, end);
            // Characters 9 to 11 of a status line such as "HTTP/1.1 206 Partial Content" hold the
            // code, here 206.
            status = Integer.parseInt(head.substring(9, 12));
            body = Arrays.copyOfRange(raw, end + 4, raw.length);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }
}
