/*
 * Plays both phones in one process: a receiver on a temporary folder advertises itself, and a note
 * is selected for sending. The send-connection screen is then driven through its scan help and
 * nearby list until the advertised receiver is tapped, and it must finish with RESULT_OK. The test
 * then starts the selected send itself, waits for the received copy and the end of the batch, and
 * compares bytes before closing the advertisement and the receiver's server.
 */
package com.share.anyshare.it.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.share.anyshare.it.ConnectionRuntime;
import com.share.anyshare.it.Phones;
import com.share.anyshare.it.R;
import com.share.anyshare.it.SendConnectionActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** D4: the other phone's DNS-SD advertisement listed on the scanner's nearby page, chosen and sent to. */
@RunWith(RobolectricTestRunner.class)
public class NearbySendTest {
    /**
     * Holds the other phone's inbox and the file to send; JUnit removes it after each test.
     */
    @Rule public final TemporaryFolder otherPhone = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Phones.ready(app);
    }

    @Test
    public void sendsToAReceiverChosenFromTheNearbyList() throws Exception {
        // The other phone receives on its hotspot and advertises it, as a hotspot receiver does.
        Phones.Receiver receiver = new Phones.Receiver(otherPhone.newFolder("inbox"));
        ReceiveAdvertisement advertisement =
                HotspotReceiverAdvertisement.create(app, receiver.descriptor(), 3);
        advertisement.setAdvertising(true);
        File notes = Phones.write(otherPhone.getRoot(), "notes.txt", "meeting at nine");
        ConnectionRuntime runtime = ConnectionRuntime.get(app);
        runtime.setSelected(List.of(notes));

        SendConnectionActivity connection =
                Robolectric.buildActivity(SendConnectionActivity.class).setup().get();
        // The scan help dialog is dismissed before the screen behind it is used.
        ShadowDialog.getLatestDialog().findViewById(R.id.sl_conn_scan_help_got_it).performClick();
        Phones.idle();
        connection.findViewById(R.id.sl_conn_scan_avatar_action).performClick();
        View screen = connection.getWindow().getDecorView();
        // The list fills asynchronously, so the row named Receiver is waited for before it is
        // tapped.
        Phones.await(() -> Phones.row(screen, "Receiver") != null);
        Phones.tap(screen, "Receiver");

        Phones.await(connection::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(connection).getResultCode());
        // What the picker does with the connection screen's answer.
        runtime.sendSelected();
        File received = new File(receiver.inbox, "notes.txt");
        // Both conditions are needed: the file must exist and the runtime must no longer be
        // sending the batch, so the bytes compared below are final.
        Phones.await(() -> received.isFile() && !runtime.isSendingBatch());
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(received.toPath()));
        advertisement.close();
        receiver.server.close();
    }
}
