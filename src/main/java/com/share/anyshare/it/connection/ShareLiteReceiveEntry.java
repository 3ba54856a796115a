/*
 * Shows a dialog where the user chooses to receive from an Android device or from a PC, records
 * that choice in analytics and then runs the matching callback. While the dialog is open it is
 * tied to the activity's lifecycle, so it is dismissed when the activity is destroyed.
 */
package com.share.anyshare.it.connection;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.share.anyshare.it.R;
import com.share.anyshare.it.analytics.TransferAnalytics;

public final class ShareLiteReceiveEntry {

    private ShareLiteReceiveEntry() {
    }

    public static void show(Activity activity, Runnable openAndroidReceive, Runnable openPcReceive) {
        // Returns without showing anything when there is no live activity, because a dialog cannot
        // be shown on a finishing or destroyed one.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        View view = activity.getLayoutInflater().inflate(R.layout.sl_conn_receive_channel_dialog, null, false);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .create();
        if (activity instanceof LifecycleOwner) {
            LifecycleOwner owner = (LifecycleOwner) activity;
            // Dismisses the dialog on ON_DESTROY so its window does not outlive the activity. The
            // dismiss listener set below then unregisters this observer.
            LifecycleEventObserver observer = (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    dialog.dismiss();
                }
            };
            owner.getLifecycle().addObserver(observer);
            dialog.setOnDismissListener(d -> owner.getLifecycle().removeObserver(observer));
        }
        dialog.setCanceledOnTouchOutside(true);
        // Each button records its event, dismisses the dialog and then runs its callback.
        // Dismissing first removes the lifecycle observer before the next screen opens. Both
        // callbacks must be non-null, because they are run directly.
        view.findViewById(R.id.sl_conn_receive_channel_android).setOnClickListener(v -> {
            TransferAnalytics.record(activity, TransferAnalytics.Event.RECEIVE_ANDROID_CLICK);
            dialog.dismiss();
            openAndroidReceive.run();
        });
        view.findViewById(R.id.sl_conn_receive_channel_pc).setOnClickListener(v -> {
            TransferAnalytics.record(activity, TransferAnalytics.Event.RECEIVE_PC_CLICK);
            dialog.dismiss();
            openPcReceive.run();
        });
        dialog.show();
        // The window is styled after show(), once the dialog window exists. A transparent
        // background means only the inflated layout's own background shows, and the dialog is
        // sized to full width and content height.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
