/*
 * Shows a dialog for typing feedback. Submit is enabled only while the text is not blank, and the
 * dialog closes with a toast once the text is accepted. The draft is kept in a field that the text
 * watcher updates, onSaveInstanceState stores and onCreate restores. It therefore survives
 * recreation, and onCreateDialog puts it back into the input.
 */
package com.share.anyshare.it.feedback;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.share.anyshare.it.R;

public final class FeedbackDialog extends AppCompatDialogFragment {

    private static final String TAG = "feedback";
    private static final String STATE_DRAFT = "draft";
    private String draft = "";
    private boolean submitting;

    public static void show(FragmentActivity activity) {
        // Does nothing when the activity is going away or its state is already saved, since a
        // fragment transaction would then fail. showNow commits at once, so a second call finds
        // the tag and does not open a duplicate.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        FragmentManager manager = activity.getSupportFragmentManager();
        if (manager.isStateSaved()) return;
        if (manager.findFragmentByTag(TAG) != null) return;
        new FeedbackDialog().showNow(manager, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            draft = savedInstanceState.getString(STATE_DRAFT, "");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = View.inflate(requireContext(), R.layout.dialog_feedback, null);
        EditText feedbackInput = view.findViewById(R.id.suggest_feedback_et);
        feedbackInput.setText(draft);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(R.string.feedback_submit, null)
                .setNegativeButton(R.string.feedback_not_now, null)
                .create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(shownDialog -> {
            Button submit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Sets the first enabled state from the restored draft. The watcher is attached after
            // setText ran, so restoring the draft does not trigger it.
            FeedbackSubmission.updateSubmitState(feedbackInput.getText(), submit::setEnabled);
            submit.setOnClickListener(v -> {
                // submitting blocks a second accepted tap while the dismiss is pending. isAdded
                // and the context check ignore taps that arrive after the fragment has detached.
                if (submitting || !isAdded()) return;
                Context context = getContext();
                if (context == null) return;
                if (FeedbackSubmission.submitLocally(feedbackInput.getText()) == FeedbackSubmission.Result.ACCEPTED) {
                    submitting = true;
                    // The draft is cleared before dismissing, so a state save during the dismiss
                    // stores empty text.
                    draft = "";
                    submit.setEnabled(false);
                    feedbackInput.setEnabled(false);
                    Toast.makeText(context, R.string.feedback_submit_success, Toast.LENGTH_SHORT).show();
                    // Dismissing while allowing state loss avoids failing when the tap lands after
                    // state has been saved.
                    dismissAllowingStateLoss();
                }
            });
            feedbackInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    draft = s == null ? "" : s.toString();
                    FeedbackSubmission.updateSubmitState(s, submit::setEnabled);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        });
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString(STATE_DRAFT, draft);
        super.onSaveInstanceState(outState);
    }
}
