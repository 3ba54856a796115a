/*
 * Shows a summary of files imported from a share and lets the user send them to an Android peer,
 * share them over the web, or invite a receiver. The Android path has two steps handled in
 * onActivityResult: SendPreparationActivity returns a connection, then TransferActivity runs the
 * transfer. The fields androidRoute, androidToken and routed gate the buttons and decide who
 * deletes the import directory: onDestroy releases it only when finishing with no route pending or
 * taken. Route state and the transaction id go into the saved-state bundle, so a recreated
 * activity restores the same import and resumes the pending step.
 */
package com.share.anyshare.it;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.SenderSelectionTicket;
import com.share.anyshare.it.files.share.ShareImport;
import com.share.anyshare.it.transfer.TransferSession;
import com.share.anyshare.it.webshare.WebSelectionDraft;
import com.share.anyshare.it.webshare.WebSharePreparationSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SendModeActivity extends BaseActivity {
    private static final String EXTRA_REQUESTED = "share_import_requested";
    private static final String EXTRA_FAILED = "share_import_failed";
    /**
     * Used both as the intent extra key and as the saved-state key, so onCreate prefers the saved
     * id and falls back to the extra.
     */
    private static final String EXTRA_TRANSACTION = "share_import_transaction";
    private static final String STATE_ANDROID_TOKEN = "share_android_token";
    private static final String STATE_ANDROID_ROUTE = "share_android_route";
    private static final String STATE_ROUTED = "share_mode_routed";
    /**
     * The two request codes tell onActivityResult which step of the Android path has returned.
     */
    private static final int REQUEST_ANDROID_CONNECTION = 1_101;
    private static final int REQUEST_ANDROID_TRANSFER = 1_102;
    private List<FileEntry> entries = new ArrayList<>();
    /**
     * Result restored from the transaction; releaseImport sets it to null.
     */
    private ShareImport.Result imported;
    /**
     * Selection ticket issued for the connection step; revoked as soon as that step returns.
     */
    private String androidToken;
    /**
     * Which step of the Android path is pending; NONE means none is.
     */
    private AndroidRoute androidRoute = AndroidRoute.NONE;
    /**
     * True once a route has taken over the import, which keeps the buttons disabled and stops
     * onDestroy from deleting the files.
     */
    private boolean routed;

    public static Intent intent(Context context, int requested, int failed, String transactionId) {
        return new Intent(context, SendModeActivity.class)
                .putExtra(EXTRA_REQUESTED, requested)
                .putExtra(EXTRA_FAILED, failed)
                .putExtra(EXTRA_TRANSACTION, transactionId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a pending connection step keeps its ticket across recreation; in every other route
        // the restored token is revoked and dropped.
        if (savedInstanceState != null) {
            androidToken = savedInstanceState.getString(STATE_ANDROID_TOKEN);
            androidRoute = AndroidRoute.from(
                    savedInstanceState.getString(STATE_ANDROID_ROUTE));
            routed = savedInstanceState.getBoolean(STATE_ROUTED, false);
            if (androidRoute != AndroidRoute.CONNECTION) {
                SenderSelectionTicket.revoke(androidToken);
                androidToken = null;
            }
            // A restored transfer step forces routed so the buttons stay disabled and onDestroy
            // leaves the import alone until the transfer result arrives.
            if (androidRoute == AndroidRoute.TRANSFER) {
                routed = true;
            }
        }
        String savedTransaction = savedInstanceState == null
                ? getIntent().getStringExtra(EXTRA_TRANSACTION)
                : savedInstanceState.getString(
                        EXTRA_TRANSACTION,
                        getIntent().getStringExtra(EXTRA_TRANSACTION));
        // Both the first launch and a recreation rebuild the entry list from the transaction id
        // rather than from parcelled entries.
        imported = ShareImport.restoreTransaction(this, savedTransaction);
        entries = imported.entries;
        // With nothing to send there is no screen to show: the import directory is deleted before
        // finishing.
        if (entries.isEmpty()) {
            releaseImport();
            finish();
            return;
        }
        setContentView(R.layout.sl_import_mode);
        // Back simply finishes; cleanup is left to onDestroy, which releases the import only if no
        // route was taken.
        getOnBackPressedDispatcher().addCallback(
                this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        finish();
                    }
                });
        findViewById(R.id.sl_import_mode_back).setOnClickListener(view -> finish());
        findViewById(R.id.sl_import_share_file).setOnClickListener(view -> shareFile());
        findViewById(R.id.sl_import_web_share).setOnClickListener(view -> webShare());
        findViewById(R.id.sl_import_invite).setOnClickListener(view -> inviteReceiver());
        bindSummary();
        renderRouteState();
    }

    private void bindSummary() {
        // A positive count from the restored result wins; otherwise the launch extras are used,
        // with the entry count as the default. For example, with imported.requested 0, no extras
        // and 3 entries, requested is 3 and failed 0, so the partial notice stays hidden.
        int requested = imported.requested > 0
                ? imported.requested
                : getIntent().getIntExtra(EXTRA_REQUESTED, entries.size());
        int failed = imported.requested > 0
                ? imported.failed
                : getIntent().getIntExtra(EXTRA_FAILED, 0);
        ((TextView) findViewById(R.id.sl_import_summary)).setText(getString(
                R.string.sl_import_count,
                entries.size(),
                Formatter.formatShortFileSize(this, totalBytes())));
        TextView partial = findViewById(R.id.sl_import_partial);
        // For example, 5 requested and 3 entries shows the partial notice with 3 of 5.
        if (failed > 0 || requested > entries.size()) {
            partial.setText(getString(R.string.sl_import_partial, entries.size(), requested));
            partial.setVisibility(View.VISIBLE);
        }
    }

    private void shareFile() {
        // Ignores taps while a step is pending or after a route was taken, so only one ticket is
        // ever outstanding.
        if (androidRoute != AndroidRoute.NONE || androidToken != null || routed) {
            return;
        }
        // No ticket is issued, so nothing is started and the buttons stay enabled.
        String token = SenderSelectionTicket.issue(entries);
        if (token == null) {
            return;
        }
        // State is set before launching so the buttons are disabled while SendPreparationActivity
        // is open.
        androidToken = token;
        androidRoute = AndroidRoute.CONNECTION;
        renderRouteState();
        try {
            startActivityForResult(
                    new Intent(this, SendPreparationActivity.class)
                            .putExtra("com.share.anyshare.it.extra.SENDER_SELECTION_TICKET", token),
                    REQUEST_ANDROID_CONNECTION);
        } catch (ActivityNotFoundException | SecurityException exception) {
            // Launch failed: the ticket is revoked and the route reset so the user can pick again.
            SenderSelectionTicket.revoke(token);
            androidToken = null;
            androidRoute = AndroidRoute.NONE;
            renderRouteState();
            unavailable();
        }
    }

    private void webShare() {
        // The callback captures only the application context and the directory, not the activity
        // or its fields.
        Context appContext = getApplicationContext();
        File importedDirectory = imported.directory;
        AtomicBoolean routedToWeb = new AtomicBoolean();
        WebSelectionDraft draft = new WebSelectionDraft(
                entries,
                () -> {
                    if (routedToWeb.get()) {
                        ShareImport.deleteTransaction(appContext, importedDirectory);
                    }
                });
        WebSharePreparationSession session = WebSharePreparationSession.get(this);
        // If the session will not take the draft, nothing changes and this screen keeps the
        // import.
        if (!session.replaceSelectionDraft(draft)) {
            return;
        }
        session.armSelection();
        try {
            startActivity(new Intent(this, WebShareModeSelectActivity.class)
                    .putExtra("entry", true)
                    .putExtra("source", 1));
            // routed is set before finish so onDestroy does not delete files the web draft now
            // owns.
            routed = true;
            finish();
            // The draft deletes the import directory only once routing succeeded.
            routedToWeb.set(true);
        } catch (ActivityNotFoundException | SecurityException exception) {
            // On failure routedToWeb stays false, so the discarded draft's callback does not
            // delete the directory and this screen still owns it.
            session.discardSelectionDraft(draft);
            unavailable();
        }
    }

    private void inviteReceiver() {
        try {
            startActivity(new Intent(this, InviteActivity.class));
            // The import is deleted only after the invite screen has started; routed then keeps
            // onDestroy from releasing again.
            releaseImport();
            routed = true;
            finish();
        } catch (ActivityNotFoundException | SecurityException exception) {
            unavailable();
        }
    }

    /**
     * Sums entry sizes but saturates instead of overflowing: with total at Long.MAX_VALUE - 10 and
     * a next size of 20, the check 10 < 20 returns Long.MAX_VALUE.
     */
    private long totalBytes() {
        long total = 0L;
        for (FileEntry entry : entries) {
            if (Long.MAX_VALUE - total < entry.size) {
                return Long.MAX_VALUE;
            }
            total += entry.size;
        }
        return total;
    }

    private void unavailable() {
        Toast.makeText(this, R.string.navigation_unavailable, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the connection step; ignored unless that step is still marked pending.
        if (requestCode == REQUEST_ANDROID_CONNECTION) {
            if (androidRoute != AndroidRoute.CONNECTION) {
                return;
            }
            // The ticket is revoked whatever the result code, and the route is cleared before any
            // outcome is handled.
            SenderSelectionTicket.revoke(androidToken);
            androidToken = null;
            androidRoute = AndroidRoute.NONE;
            // Cancelled or failed: the buttons are enabled again and the import is kept.
            if (resultCode != RESULT_OK) {
                renderRouteState();
                return;
            }
            ConnectionRuntime runtime = ConnectionRuntime.get(this);
            TransferSession session = runtime.session();
            // The transfer needs a runtime session that is already in the CONNECTED state.
            if (session == null || session.getState() != TransferSession.State.CONNECTED) {
                renderRouteState();
                unavailable();
                return;
            }
            Intent transfer = TransferActivity.forSession(this, session);
            // Checked before the entries are handed to the runtime, so a missing transfer screen
            // leaves nothing half sent.
            if (transfer.resolveActivity(getPackageManager()) == null) {
                renderRouteState();
                unavailable();
                return;
            }
            // Entries are selected and sending starts before the transfer screen opens.
            runtime.setSelectedEntries(entries);
            runtime.sendSelected();
            try {
                // Route and routed are set before launching so a recreation during the transfer
                // keeps the import and the disabled buttons.
                androidRoute = AndroidRoute.TRANSFER;
                routed = true;
                renderRouteState();
                startActivityForResult(transfer, REQUEST_ANDROID_TRANSFER);
            } catch (ActivityNotFoundException | SecurityException exception) {
                // Launch failed after sending began: receiving is stopped, the selection cleared
                // and the screen unlocked.
                androidRoute = AndroidRoute.NONE;
                routed = false;
                runtime.stopReceiving();
                runtime.setSelected(Collections.emptyList());
                renderRouteState();
                unavailable();
            }
        } else if (requestCode == REQUEST_ANDROID_TRANSFER) {
            // The transfer screen returned; whatever its result code, the import is deleted and
            // this screen closes.
            if (androidRoute != AndroidRoute.TRANSFER) {
                return;
            }
            androidRoute = AndroidRoute.NONE;
            releaseImport();
            routed = false;
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // After releaseImport the result is null, so the id from the launch intent is saved
        // instead.
        String transactionId = imported == null
                ? getIntent().getStringExtra(EXTRA_TRANSACTION)
                : imported.transactionId;
        outState.putString(EXTRA_TRANSACTION, transactionId);
        outState.putString(STATE_ANDROID_TOKEN, androidToken);
        outState.putString(STATE_ANDROID_ROUTE, androidRoute.name());
        outState.putBoolean(STATE_ROUTED, routed);
        super.onSaveInstanceState(outState);
    }

    /**
     * Called after every change to androidRoute or routed so the three buttons follow the state.
     */
    private void renderRouteState() {
        // Actions stay disabled while a route is in progress or already taken.
        boolean enabled = androidRoute == AndroidRoute.NONE && !routed;
        findViewById(R.id.sl_import_share_file).setEnabled(enabled);
        findViewById(R.id.sl_import_web_share).setEnabled(enabled);
        findViewById(R.id.sl_import_invite).setEnabled(enabled);
    }

    /**
     * Deletes the whole transaction directory when the result is known, otherwise the entry files
     * one by one; afterwards the fields hold null and an empty list.
     */
    private void releaseImport() {
        if (imported != null) {
            ShareImport.deleteTransaction(this, imported.directory);
        } else {
            ShareImport.deleteImported(entries);
        }
        imported = null;
        entries = new ArrayList<>();
    }

    @Override
    protected void onDestroy() {
        // Only a real finish counts, not a configuration change, and only when no route has taken
        // over the import.
        if (isFinishing() && androidRoute == AndroidRoute.NONE && !routed) {
            releaseImport();
        }
        super.onDestroy();
    }

    private enum AndroidRoute {
        NONE,
        CONNECTION,
        TRANSFER;

        /**
         * Maps a saved name back to a route; null or any unknown value gives NONE.
         */
        static AndroidRoute from(String value) {
            if (CONNECTION.name().equals(value)) {
                return CONNECTION;
            }
            if (TRANSFER.name().equals(value)) {
                return TRANSFER;
            }
            return NONE;
        }
    }
}
