/*
 * Tests the entry point for files other apps share here. The first test checks that a multi-stream
 * send resolves to the exported ShareEntryActivity, and that a content URI and a file URI are both
 * imported and summed on the send mode screen. It then checks where each of that screen's three
 * buttons leads: a ticket for the readiness check naming the files in shared order, web share mode
 * with two items in its session, and the invite screen. The second test shares a file URI that was
 * never written and expects the failure status, a visible close button and no send mode screen.
 */
package com.share.anyshare.it;

import static com.share.anyshare.it.Screens.await;
import static com.share.anyshare.it.Screens.started;
import static com.share.anyshare.it.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.SenderSelectionTicket;
import com.share.anyshare.it.webshare.WebSharePreparationSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Another app shares files to this one: import, then the three ways to send them. */
@RunWith(RobolectricTestRunner.class)
public class ShareEntryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File storage;

    @Before
    public void setUp() throws Exception {
        // Screens.phone supplies the storage root the shared files are written under.
        storage = Screens.phone();
    }

    @After
    public void tearDown() {
        Screens.closeAll();
    }

    @Test
    public void sharedStreamsAreImportedAndSentToAPhoneABrowserOrAnInvite() throws Exception {
        Uri gallery = Uri.parse("content://com.example.gallery/photos/sunset.jpg");
        // The shadow resolver serves 700 bytes for the gallery URI, so it reads as a stream with
        // no real provider behind it.
        shadowOf(app.getContentResolver()).registerInputStream(gallery, new ByteArrayInputStream(new byte[700]));
        File notes = write(storage, "Documents/notes.txt", 300);
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        new ArrayList<>(List.of(gallery, Uri.fromFile(notes))));
        // Resolution reads the manifest filters, so this checks the share target is declared and
        // exported for other apps.
        List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(share, 0);
        assertEquals(ShareEntryActivity.class.getName(), targets.get(0).activityInfo.name);
        assertTrue(targets.get(0).activityInfo.exported);

        Activity entry = Screens.open(ShareEntryActivity.class, share).get();
        // Import ends by starting SendModeActivity; that intent is reopened once per button below.
        Intent mode = started(entry, SendModeActivity.class);
        Activity toPhone = Screens.open(SendModeActivity.class, mode).get();
        // The total counts both streams: the 700-byte gallery stream plus notes.txt, shown as 1.0
        // kB.
        assertEquals("2 files, 1.0 kB",
                ((TextView) toPhone.findViewById(R.id.sl_import_summary)).getText().toString());
        toPhone.findViewById(R.id.sl_import_share_file).performClick();
        List<String> ticket = new ArrayList<>();
        for (FileEntry file : SenderSelectionTicket.consume(started(toPhone, SendPreparationActivity.class)
                .getStringExtra(SenderSelectionTicket.EXTRA_TOKEN))) {
            ticket.add(file.name);
        }
        // The gallery URI's last segment gives sunset.jpg, and the order follows the EXTRA_STREAM
        // list.
        assertEquals(List.of("sunset.jpg", "notes.txt"), ticket);

        // Each button is tried on its own instance opened from the same intent.
        Activity toBrowser = Screens.open(SendModeActivity.class, mode).get();
        toBrowser.findViewById(R.id.sl_import_web_share).performClick();
        started(toBrowser, WebShareModeSelectActivity.class);
        assertEquals(2, WebSharePreparationSession.get(app).selectedItemCount());

        Activity invite = Screens.open(SendModeActivity.class, mode).get();
        invite.findViewById(R.id.sl_import_invite).performClick();
        started(invite, InviteActivity.class);
        // This button also finishes the mode screen.
        assertTrue(invite.isFinishing());
    }

    @Test
    public void aShareWithNoReadableStreamShowsTheFailure() throws Exception {
        // Nothing is written under DCIM, so the only stream cannot be read.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(storage, "DCIM/deleted.jpg")));

        Activity entry = Screens.open(ShareEntryActivity.class, share).get();
        TextView status = entry.findViewById(R.id.sl_import_status);
        await(() -> status.getText().toString().equals(entry.getString(R.string.sl_import_failed)));
        assertEquals(View.VISIBLE, entry.findViewById(R.id.sl_import_close).getVisibility());
        // No send mode screen is started when the import fails.
        assertNull(Screens.next(entry, SendModeActivity.class.getName()));
    }
}
