/*
 * Shows a confirmation dialog for leaving after a completed transfer and, on the positive button,
 * calls back with the session that was expected when the dialog opened.
 */
package com.share.anyshare.it.transferui;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.share.anyshare.it.R;
import com.share.anyshare.it.transfer.TransferSession;

public final class CompletedTransferExitHelper {
  private CompletedTransferExitHelper() {}

  public interface OnExitConfirmed {
    void onExitConfirmed(TransferSession session);
  }

  public static AlertDialog show(
      Activity activity,
      TransferSession expectedSession,
      OnExitConfirmed onExitConfirmed) {
    // Returns null without showing anything when the activity is already finishing or destroyed.
    if (activity.isFinishing() || activity.isDestroyed()) return null;
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(R.string.transfer_complete_exit_title)
        .setMessage(R.string.transfer_complete_exit_message)
        .setNegativeButton(R.string.transfer_complete_cancel, null)
        .setPositiveButton(
            R.string.transfer_complete_exit,
            (ignored, which) -> {
              // Checked again because the activity may finish while the dialog is open; the
              // negative button has no listener and only dismisses.
              if (!activity.isFinishing() && !activity.isDestroyed()) {
                onExitConfirmed.onExitConfirmed(expectedSession);
              }
            })
        .create();
    dialog.show();
    return dialog;
  }
}
