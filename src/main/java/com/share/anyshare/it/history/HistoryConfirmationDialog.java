/*
 * Shows a two-button confirmation dialog from a custom layout and runs the supplied action when
 * the confirm button is pressed. Title, message and confirm label come from resource ids. Cancel,
 * a tap outside or confirm closes the dialog, and the window is resized once it is showing.
 */
package com.share.anyshare.it.history;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.share.anyshare.it.R;

/** History confirmation dialog sized to 90% of the visible window width. */
public final class HistoryConfirmationDialog {
    private HistoryConfirmationDialog() {
    }

    public static AlertDialog show(
            Activity activity,
            int titleRes,
            int bodyRes,
            int confirmRes,
            Runnable confirm) {
        // Both arguments are checked before any view is inflated, so a bad call fails with
        // IllegalArgumentException and nothing appears.
        if (activity == null) {
            throw new IllegalArgumentException("Activity is required");
        }
        if (confirm == null) {
            throw new IllegalArgumentException("Confirmation is required");
        }
        View content = LayoutInflater.from(activity)
                .inflate(R.layout.sl_history_confirm_dialog, null, false);
        TextView title = content.findViewById(R.id.sl_history_dialog_title);
        TextView body = content.findViewById(R.id.sl_history_dialog_message);
        TextView cancel = content.findViewById(R.id.sl_history_dialog_cancel);
        TextView ok = content.findViewById(R.id.sl_history_dialog_confirm);
        title.setText(titleRes);
        body.setText(bodyRes);
        ok.setText(confirmRes);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(content)
                .create();
        cancel.setOnClickListener(view -> dialog.dismiss());
        // The action runs before dismissal; if it throws, dismiss is not reached and the dialog
        // stays open.
        ok.setOnClickListener(view -> {
            confirm.run();
            dialog.dismiss();
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Sizing comes after show. A visible frame of zero width falls back to the display width,
        // and a usable width of 1080 pixels gives round(972.0) = 972 pixels.
        Window window = dialog.getWindow();
        if (window != null) {
            Rect usableFrame = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(usableFrame);
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            int usableWidth = usableFrame.width() > 0 ? usableFrame.width() : screenWidth;
            // A colour of 0 is fully transparent, so only the inflated layout's own drawing shows.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(Math.round(usableWidth * 0.9f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }
}
