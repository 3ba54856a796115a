/*
 * Receives a share intent, imports its files on a background thread and forwards the result to
 * SendModeActivity. A transaction id is created once and kept in saved state, so recreation reuses
 * it and SendModeActivity can restore the same import. ImportState, a ViewModel, runs the import
 * at most once and owns the imported directory until claimHandoff passes it on; if the model is
 * cleared first, the directory is deleted. A shared lock guards imported, cleared and handedOff
 * between the worker thread and the main thread.
 */
package com.share.anyshare.it;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.share.ShareImport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ShareEntryActivity extends BaseActivity {
    private static final String STATE_TRANSACTION = "share_import_transaction";

    private ProgressBar progress;
    private TextView status;
    private View close;
    /**
     * Set once SendModeActivity has started, so a result delivered again to this observer is
     * ignored.
     */
    private boolean routed;
    /**
     * Saved in onSaveInstanceState so a recreated activity keeps the same id for the same import.
     */
    private String transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sl_import_entry);
        progress = findViewById(R.id.sl_import_progress);
        status = findViewById(R.id.sl_import_status);
        close = findViewById(R.id.sl_import_close);
        close.setOnClickListener(view -> finish());

        transaction = savedInstanceState == null
                ? null
                : savedInstanceState.getString(STATE_TRANSACTION);
        if (transaction == null) {
            transaction = UUID.randomUUID().toString();
        }

        // The ViewModel outlives configuration changes, so the import runs once and the observer
        // gets the stored result after recreation.
        ImportState state = new ViewModelProvider(this).get(ImportState.class);
        state.result.observe(this, result -> {
            if (result == null || routed || isFinishing()) {
                return;
            }
            // A failed or empty import shows the failure state and keeps the close button as the
            // way out.
            if (!result.successful || result.entries.isEmpty()) {
                showFailure();
                return;
            }
            // Fails when the model was cleared or no result is held; the held directory is deleted
            // before returning false.
            if (!state.claimHandoff()) {
                showFailure();
                return;
            }
            try {
                startActivity(SendModeActivity.intent(
                        this,
                        result.requested,
                        result.failed,
                        transaction));
            } catch (RuntimeException exception) {
                // The handoff is taken back and the imported directory deleted, since
                // SendModeActivity never received it.
                state.abandonHandoff();
                showFailure();
                return;
            }
            routed = true;
            finish();
        });
        // Called on every creation; start returns early after the first call.
        state.start(this, getIntent(), transaction);
    }

    private void showFailure() {
        progress.setVisibility(View.GONE);
        status.setText(R.string.sl_import_failed);
        close.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_TRANSACTION, transaction);
        super.onSaveInstanceState(outState);
    }

    public static final class ImportState extends ViewModel {
        final MutableLiveData<ImportResult> result = new MutableLiveData<>();
        /**
         * A single worker thread, so imports run one at a time off the main thread.
         */
        private final ExecutorService worker = Executors.newSingleThreadExecutor();
        private Context application;
        private ShareImport.Result imported;
        private boolean started;
        private boolean cleared;
        private boolean handedOff;

        /**
         * Only the first call imports; later calls, such as after recreation, do nothing.
         */
        void start(Context context, Intent intent, String transactionId) {
            if (started) {
                return;
            }
            started = true;
            application = context.getApplicationContext();
            worker.execute(() -> {
                ShareImport.Result outcome = null;
                ImportResult imported;
                try {
                    // Any exception yields a failure result; outcome stays null, so nothing is
                    // held to delete.
                    outcome = ShareImport.importIntent(application, intent, transactionId);
                    imported = ImportResult.success(outcome);
                } catch (Exception exception) {
                    imported = ImportResult.failure();
                }
                // If the model was cleared while the import ran, its directory is deleted here and
                // no result is posted.
                synchronized (lock) {
                    this.imported = outcome;
                    if (cleared) {
                        discardLocked();
                        return;
                    }
                }
                // postValue delivers the result on the main thread to the activity's observer.
                result.postValue(imported);
            });
        }

        /**
         * Guards imported, cleared and handedOff, which both the worker and the main thread touch.
         */
        private final Object lock = new Object();

        boolean claimHandoff() {
            synchronized (lock) {
                if (cleared || imported == null) {
                    discardLocked();
                    return false;
                }
                // From here the directory belongs to SendModeActivity, so discardLocked no longer
                // deletes it.
                handedOff = true;
                return true;
            }
        }

        void abandonHandoff() {
            synchronized (lock) {
                handedOff = false;
                discardLocked();
            }
        }

        @Override
        protected void onCleared() {
            synchronized (lock) {
                // Setting cleared first makes a still-running import discard its own result when
                // it finishes.
                cleared = true;
                discardLocked();
            }
            // shutdownNow interrupts a running import; the cleared flag covers a result that
            // arrives anyway.
            worker.shutdownNow();
        }

        /**
         * Callers hold the lock. The field is cleared before deleting, so a second call does
         * nothing; after a handoff nothing is deleted.
         */
        private void discardLocked() {
            if (!handedOff && imported != null) {
                File directory = imported.directory;
                imported = null;
                ShareImport.deleteTransaction(application, directory);
            }
        }
    }

    /**
     * Snapshot posted to the activity; a failure carries an empty list and zero counts.
     */
    public static final class ImportResult {
        final List<FileEntry> entries;
        final int requested;
        final int failed;
        final boolean successful;

        private ImportResult(
                List<FileEntry> entries,
                int requested,
                int failed,
                boolean successful) {
            this.entries = entries;
            this.requested = requested;
            this.failed = failed;
            this.successful = successful;
        }

        static ImportResult success(ShareImport.Result result) {
            return new ImportResult(
                    result.entries,
                    result.requested,
                    result.failed,
                    true);
        }

        static ImportResult failure() {
            return new ImportResult(new ArrayList<>(), 0, 0, false);
        }
    }
}
