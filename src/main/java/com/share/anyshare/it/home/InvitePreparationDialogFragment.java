/*
 * Shows the invite screen as a full-screen dialog whose share entries are placeholders.
 * onCreateDialog removes the title and blocks outside-touch dismissal, and onCreateView inflates
 * the invite layout. onViewCreated wires the toolbar back button to dismiss and each listed entry
 * to a short "unavailable" toast. onStart then stretches the window to full size with a white
 * background and no dimming.
 */
package com.share.anyshare.it.home;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.share.anyshare.it.R;

public final class InvitePreparationDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestWindowFeature must run before the dialog's content view is set, which is why it
        // happens here and not in onStart.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.activity_invite,
                container,
                false
        );
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(
                getString(
                        R.string.invite_to_install,
                        getString(R.string.app_name)
                )
        );
        toolbar.setNavigationIcon(
                R.drawable.ic_icon_back
        );
        toolbar.setNavigationContentDescription(
                androidx.appcompat.R.string.abc_action_bar_up_description
        );
        toolbar.setNavigationOnClickListener(
                v -> dismiss()
        );

        // Each id must exist in the inflated layout; if findViewById returns null for any of them,
        // the loop below throws a NullPointerException.
        int[] preparedActionIds = {
                R.id.bluetooth,
                R.id.hotspot,
                R.id.share_link,
                R.id.qr_code,
                R.id.whatsapp,
                R.id.more
        };

        // One shared listener serves all entries, since each one only reports that the external
        // route is unavailable.
        View.OnClickListener preparation = v ->
                Toast.makeText(
                        requireContext(),
                        R.string.invite_external_unavailable,
                        Toast.LENGTH_SHORT
                ).show();

        for (int id : preparedActionIds) {
            view.findViewById(id)
                    .setOnClickListener(preparation);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // getDialog is null when the fragment is not shown as a dialog, and getWindow can also
        // return null; either case keeps the default window styling.
        Window window = dialog == null
                ? null
                : dialog.getWindow();

        if (window == null) {
            return;
        }

        window.setBackgroundDrawable(
                new ColorDrawable(
                        Color.WHITE
                )
        );

        // Clearing the dim together with the white background and MATCH_PARENT size makes the
        // dialog cover the screen like a regular page.
        window.clearFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND
        );

        window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
    }
}
