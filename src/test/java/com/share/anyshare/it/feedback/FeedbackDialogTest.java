/*
 * Opens the feedback dialog from Settings and checks that its submit button stays disabled for
 * empty or blank text. It also checks that a submission shows a thank-you toast and removes both
 * the dialog and its fragment.
 */
package com.share.anyshare.it.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.share.anyshare.it.R;
import com.share.anyshare.it.SettingsActivity;
import com.share.anyshare.it.Singletons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogTest {
    @Test
    public void submitNeedsTextThenThanksAndCloses() throws Exception {
        // Singletons are reset so state from earlier tests does not carry into this Settings
        // screen.
        Singletons.reset();
        ShadowEnvironment.addExternalDir("emulated");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.feedback_pane).performClick();
        // Runs the main looper so the dialog fragment's transaction is committed before it is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        FeedbackDialog fragment = (FeedbackDialog) settings.getSupportFragmentManager().findFragmentByTag("feedback");
        AlertDialog dialog = (AlertDialog) fragment.requireDialog();
        Button submit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText text = dialog.findViewById(R.id.suggest_feedback_et);
        assertFalse(submit.isEnabled());
        // Whitespace alone still leaves submit disabled, so blank text counts as empty.
        text.setText("   ");
        assertFalse(submit.isEnabled());
        text.setText("Works well");
        assertTrue(submit.isEnabled());

        submit.performClick();
        // The looper is run so any work posted by the click is done before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("feedback"));
    }
}
