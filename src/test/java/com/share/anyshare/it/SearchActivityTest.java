/*
 * Drives search end to end under Robolectric. The picker's toolbar search opens SearchActivity,
 * and an upper-case query must match lower-case names in two folders. One hit is selected, and
 * Send sets a result on the search screen. The test hands that result to the picker itself, and
 * the picker then starts the readiness check with a SenderSelectionTicket token. Consuming the
 * token shows exactly what would be sent.
 */
package com.share.anyshare.it;

import static com.share.anyshare.it.Screens.await;
import static com.share.anyshare.it.Screens.find;
import static com.share.anyshare.it.Screens.openPicker;
import static com.share.anyshare.it.Screens.started;
import static com.share.anyshare.it.Screens.tap;
import static com.share.anyshare.it.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.SenderSelectionTicket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

/** Search from the picker's toolbar: matches across sources, same selection, Send via the picker. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @After
    public void tearDown() {
        Screens.closeAll();
    }

    @Test
    public void searchMatchesNamesAcrossSourcesAndItsSendIsSentByThePicker() throws Exception {
        File storage = Screens.phone();
        File video = write(storage, "Movies/holiday.mp4", 300);
        // The PDF's name also contains holiday, so a match must come from Documents as well as
        // Movies, while other.mp3 must stay out.
        write(storage, "Documents/holiday-plan.pdf", 100);
        write(storage, "Music/other.mp3", 100);
        FilePickerActivity picker = openPicker().get();
        tap(picker.getWindow().getDecorView(), picker.getString(R.string.sl_picker_search));
        Intent opened = started(picker, SearchActivity.class);
        Activity search = Screens.open(SearchActivity.class, opened).get();
        View screen = search.getWindow().getDecorView();

        ((EditText) search.findViewById(R.id.sl_search_input)).setText("HOLIDAY");
        TextView title = search.findViewById(R.id.sl_search_result_title);
        // The query is upper case and the names are lower case, so matching ignores case. Waiting
        // for both the count of 2 and the PDF row lets the search finish off the main thread
        // first.
        await(() -> title.getText().toString().equals("Files (2)") && find(screen, "holiday-plan.pdf") != null);
        assertNull(find(screen, "other"));
        // Only the video is selected, so exactly one entry should reach the sender.
        tap(screen, "holiday.mp4");
        assertEquals("Selected (1)", ((TextView) search.findViewById(R.id.sl_search_selected)).getText().toString());
        search.findViewById(R.id.sl_search_send).performClick();

        ShadowActivity searchShadow = shadowOf(search);
        // Feeds the search screen's result code and intent back to the picker under the intent it
        // started, as the platform would on finish.
        shadowOf(picker).receiveResult(opened, searchShadow.getResultCode(), searchShadow.getResultIntent());
        Intent readiness = started(picker, SendPreparationActivity.class);
        // consume trades the token on the readiness intent for the selected entries.
        List<FileEntry> sent = SenderSelectionTicket.consume(readiness.getStringExtra(SenderSelectionTicket.EXTRA_TOKEN));
        assertEquals(1, sent.size());
        // Canonical files are compared, so the result does not depend on how the storage path is
        // spelled.
        assertEquals(video.getCanonicalFile(), sent.get(0).file);
    }
}
