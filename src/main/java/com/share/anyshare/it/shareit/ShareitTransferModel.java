/*
 * Runs one compatibility transfer for a screen and keeps its state across configuration changes.
 * start checks the selection and the connection runtime, then joins the network from the QR data.
 * A single worker thread then vets the files, builds a session and runs it. Session callbacks and
 * worker results are posted to the main thread, which changes the transfer state and publishes
 * snapshots to the screen LiveData. stop closes a live session and stores a phase for finish to
 * use. finish records the outcome and releases the session, the join and the power hold.
 */
package com.share.anyshare.it.shareit;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.share.anyshare.it.ConnectionRuntime;
import com.share.anyshare.it.R;
import com.share.anyshare.it.connection.TransferPower;
import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.history.TransferHistoryStore;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.SocketFactory;

/** Survives rotation while the compatibility exchange is running. */
public final class ShareitTransferModel extends AndroidViewModel
        implements ShareitSession.Listener {

    /**
     * Worker results and session callbacks are posted here, and state and the flags below are
     * changed on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs both prepare and the blocking session, so a queued transfer waits for
     * prepare to end.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final MutableLiveData<ShareitTransferState.Snapshot> screen =
            new MutableLiveData<>();
    private final TransferPower power;
    /**
     * Key under which each completed file of this model is recorded in history.
     */
    private final String historySession =
            "shareit:" + ShareitMessages.id();

    /**
     * Null until start or restore; once finished, callbacks and stop leave it alone.
     */
    private ShareitTransferState state;
    private ShareitSession session;
    private ShareitJoin join;
    private File destination;
    private boolean closed;
    private boolean renderScheduled;
    private boolean connected;
    /**
     * Set when some selected files failed the checks in prepare, so a completed run that did not
     * confirm every file names those files as the cause.
     */
    private boolean unavailableSelections;
    private int stopReason;
    /**
     * Phase and reason stored by stop while the session closes; finish uses them in place of what
     * the worker reports.
     */
    private ShareitTransferState.Phase stopping;

    public ShareitTransferModel(@NonNull Application application) {
        super(application);
        power = new TransferPower(application);
    }

    @NonNull
    public LiveData<ShareitTransferState.Snapshot> screen() {
        return screen;
    }

    public boolean isFinished() {
        return state != null && state.finished();
    }

    /** Whether the peer has reported a connection. */
    public boolean hasConnected() {
        return connected;
    }

    /**
     * Returns null before start; otherwise returns the state's Bundle plus the connected flag.
     */
    @Nullable
    public Bundle save() {
        if (state == null) {
            return null;
        }
        Bundle saved = state.save();
        saved.putBoolean("connected", connected);
        return saved;
    }

    /**
     * Fills only an empty model, so a model that survived rotation keeps its live state.
     */
    public void restore(@Nullable Bundle saved) {
        if (state != null || saved == null) {
            return;
        }
        state = ShareitTransferState.restore(saved, getApplication()
                .getString(R.string.sl_shareit_interrupted));
        // A bundle without the flag counts as connected unless its saved phase is JOINING.
        connected = saved.getBoolean("connected",
                !ShareitTransferState.Phase.JOINING.name()
                        .equals(saved.getString("phase")));
        publish();
    }

    /** Has no effect once started or after the model is cleared. */
    public void start(@NonNull ShareitQr qr, boolean receive,
                      @Nullable List<FileEntry> selected) {
        if (closed || state != null) {
            return;
        }
        // Created before validation so that any failure can be recorded and published; the
        // argument is true when sending.
        state = new ShareitTransferState(!receive);
        if (!receive && (selected == null
                || selected.isEmpty())) {
            finish(ShareitTransferState.Phase.FAILED, R.string.sl_shareit_selection);
            return;
        }
        // The limit message needs a format argument, which finish cannot pass, so the state is
        // finished and published directly; nothing has been acquired yet that would need release.
        if (!receive && selected.size() > 128) {
            state.finish(ShareitTransferState.Phase.FAILED,
                    getApplication().getString(R.string.sl_shareit_too_many, 128));
            publish();
            return;
        }
        List<FileEntry> selectedFiles = receive
                ? new ArrayList<>() : new ArrayList<>(selected);
        final List<FileEntry> entries = selectedFiles;
        for (FileEntry entry : entries) {
            state.select(entry.file.getName(), entry.size, entry.file);
        }
        ConnectionRuntime.State runtimeState = ConnectionRuntime.get(
                getApplication()).state();
        // Refuses to start unless the shared connection runtime is IDLE or FAILED.
        if (runtimeState != ConnectionRuntime.State.IDLE
                && runtimeState != ConnectionRuntime.State.FAILED) {
            finish(ShareitTransferState.Phase.FAILED, R.string.sl_shareit_busy);
            return;
        }
        publish();
        // The power hold taken here is dropped in release, which both finish and onCleared call.
        power.acquire();
        join = new ShareitJoin(getApplication(), new ShareitJoin.Listener() {
            @Override
            public void onAvailable(@NonNull InetAddress owner,
                                    @NonNull SocketFactory factory) {
                if (isFinished() || closed) {
                    return;
                }
                // File checks and session setup must not block the main thread.
                worker.execute(() -> prepare(owner, factory, entries));
            }

            @Override
            public void onFailure() {
                stop(ShareitTransferState.Phase.FAILED,
                        R.string.sl_shareit_join_failed);
            }

            @Override
            public void onLost() {
                stop(ShareitTransferState.Phase.FAILED, R.string.sl_shareit_lost);
            }
        });
        // If join.start throws, finish closes the join just created and drops the power hold.
        try {
            join.start(qr);
        } catch (RuntimeException ignored) {
            finish(ShareitTransferState.Phase.FAILED, R.string.sl_shareit_join_failed);
        }
    }

    /**
     * Runs on the worker. Any app or directory entry fails the whole transfer, and other entries
     * that fail readableSelection are marked unavailable by index. The session is built off the
     * main thread and handed over by posting. When receiving, entries is empty and the session
     * gets no files.
     */
    private void prepare(@NonNull InetAddress owner, @NonNull SocketFactory factory,
                         @NonNull List<FileEntry> entries) {
        List<File> files = new ArrayList<>();
        List<Integer> unavailable = new ArrayList<>();
        try {
            for (int index = 0; index < entries.size(); index++) {
                FileEntry entry = entries.get(index);
                if (entry.kind == FileEntry.Kind.APP
                        || entry.kind == FileEntry.Kind.DIRECTORY) {
                    main.post(() -> finish(ShareitTransferState.Phase.FAILED,
                            R.string.sl_shareit_selection));
                    return;
                }
                if (readableSelection(entry)) {
                    files.add(entry.file);
                } else {
                    unavailable.add(index);
                }
            }
            if (!unavailable.isEmpty()) {
                main.post(() -> {
                    if (closed || isFinished()) {
                        return;
                    }
                    unavailableSelections = true;
                    for (int index : unavailable) {
                        state.unavailableSelection(index);
                    }
                    if (files.isEmpty()) {
                        finish(ShareitTransferState.Phase.FAILED,
                                R.string.sl_shareit_unavailable_files);
                    } else {
                        publish();
                    }
                });
            }
            // When every selected file was unavailable, the task posted above finishes the
            // transfer, so no session is built.
            if (!entries.isEmpty() && files.isEmpty()) {
                return;
            }
            ConnectionRuntime runtime = ConnectionRuntime.get(getApplication());
            File inbox = runtime.receiveDirectory();
            ShareitSession candidateSession = new ShareitSession(
                    runtime.identity().getDisplayName(), inbox, files, this);
            // Rechecks on the main thread. If the model was cleared, finished or already has a
            // session, the new one is closed instead of run, so a repeated onAvailable cannot
            // start a second session.
            main.post(() -> {
                if (closed || isFinished() || session != null) {
                    candidateSession.close();
                    return;
                }
                // destination is set before the transfer runs so that onFile can resolve received
                // names against it.
                destination = inbox;
                session = candidateSession;
                worker.execute(() -> transfer(candidateSession, owner, factory));
            });
        } catch (RuntimeException ignored) {
            main.post(() -> finish(ShareitTransferState.Phase.FAILED,
                    R.string.sl_shareit_failed));
        }
    }

    /** Accepts only readable, unchanged files whose path is already canonical. */
    private static boolean readableSelection(@NonNull FileEntry entry) {
        // A path that differs from its canonical form, such as one reached through a symbolic
        // link, returns false.
        try {
            return entry.isReadableUnchangedFile()
                    && entry.file.getCanonicalFile().equals(entry.file);
        } catch (IOException | SecurityException ignored) {
            return false;
        }
    }

    @Override
    public void onStatus(@NonNull String message) {
        // Only the connected status message changes anything.
        if ("connected".equals(message)) {
            update(state -> {
                connected = true;
                state.connected();
            });
        }
    }

    @Override
    public void onOffer(boolean sent, @NonNull String transferId,
                        @NonNull String fileName, long size) {
        update(state -> state.offer(transferId, fileName, size));
    }

    @Override
    public void onProgress(boolean sent, @NonNull String transferId,
                           long seen, long total) {
        update(state -> state.progress(transferId, seen));
    }

    @Override
    public void onFile(boolean sent, @NonNull String transferId,
                       @NonNull String fileName, long size) {
        update(state -> {
            // Only received files are resolved, inside the receive directory; sent files pass
            // null.
            File authoritativeFile = !sent && destination != null
                    ? new File(destination, fileName) : null;
            // The directory detail is set only when the state accepts a received confirmation.
            if (state.confirmed(transferId, fileName, size, authoritativeFile)
                    && authoritativeFile != null) {
                state.setLocationDetail(getApplication().getString(
                        R.string.sl_shareit_directory, destination.getAbsolutePath()));
            }
        });
    }

    @Override
    public void onCanceled(boolean sent, @NonNull String transferId) {
        update(state -> state.canceled(transferId));
    }

    @Override
    public void onSettledFile(boolean sent, @NonNull String transferId,
                              @NonNull File file, long size) {
        // Recorded directly on the callback thread, without the closed or finished checks that
        // update applies.
        TransferHistoryStore.getInstance(getApplication())
                .recordShareitCompletion(historySession, transferId,
                        sent, file, size);
    }

    @Override
    public void onFailed(boolean sent, @NonNull String transferId) {
        update(state -> state.failed(transferId));
    }

    /**
     * Drops the change if the model is cleared, not started or already finished. Otherwise it
     * applies the change and queues at most one publish for every change posted before that
     * publish runs. For example, fifty progress callbacks queued together apply fifty changes but
     * publish once.
     */
    private void update(@NonNull Consumer<ShareitTransferState> change) {
        // Session callbacks arrive on the socket worker; model state and the
        // snapshot value are owned by the main thread.
        main.post(() -> {
            if (closed || state == null || state.finished()) {
                return;
            }
            change.accept(state);
            if (!renderScheduled) {
                renderScheduled = true;
                // Coalesce the updates already queued into a single publish.
                main.post(() -> {
                    renderScheduled = false;
                    // Rechecked because a finish posted in between may have ended the transfer,
                    // and finish publishes on its own.
                    if (!closed && !state.finished()) {
                        publish();
                    }
                });
            }
        });
    }

    /**
     * Blocks the worker for the whole session and posts each outcome to finish, which defers to
     * any phase stored by stop.
     */
    private void transfer(@NonNull ShareitSession candidateSession,
                          @NonNull InetAddress owner,
                          @NonNull SocketFactory factory) {
        try {
            candidateSession.run(owner, factory);
            main.post(() -> {
                // A normal return is COMPLETE with no message when every file was confirmed;
                // otherwise the message blames unavailable files, or is a general failure.
                int detail = unavailableSelections
                        ? R.string.sl_shareit_unavailable_files
                        : R.string.sl_shareit_failed;
                finish(ShareitTransferState.Phase.COMPLETE,
                        state.allConfirmed() ? 0 : detail);
            });
        } catch (ShareitSession.PeerCanceledException canceled) {
            // A record-scoped cancel from the peer gets the files-canceled message rather than the
            // whole-transfer one.
            int reason = canceled.isRecordScoped()
                    ? R.string.sl_shareit_canceled_files
                    : R.string.sl_shareit_peer_cancel;
            main.post(() -> finish(ShareitTransferState.Phase.CANCELED, reason));
        } catch (SocketTimeoutException ignored) {
            main.post(() -> finish(ShareitTransferState.Phase.FAILED,
                    R.string.sl_shareit_timed_out));
        } catch (EOFException ignored) {
            main.post(() -> finish(ShareitTransferState.Phase.FAILED,
                    R.string.sl_shareit_lost));
        } catch (IOException | RuntimeException ignored) {
            main.post(() -> finish(ShareitTransferState.Phase.FAILED,
                    R.string.sl_shareit_failed));
        }
    }

    public void cancelRecord(@NonNull String transferId) {
        // Ignored with no session, while stopping, or after finishing.
        if (session != null && stopping == null && !isFinished()) {
            session.cancelRecord(transferId);
        }
    }

    public void cancel() {
        stop(ShareitTransferState.Phase.CANCELED, R.string.sl_shareit_local_cancel);
    }

    /**
     * With no session yet, finishes at once. Otherwise it stores the phase and reason and closes
     * the session so the blocked worker returns or throws. A second stop during that wait is
     * ignored.
     */
    private void stop(@NonNull ShareitTransferState.Phase phase, int reason) {
        if (closed || state == null || isFinished() || stopping != null) {
            return;
        }
        if (session == null) {
            finish(phase, reason);
            return;
        }
        stopping = phase;
        stopReason = reason;
        // The worker finishes with the stored result once the session closes.
        session.close();
    }

    private void finish(@NonNull ShareitTransferState.Phase phase, int reason) {
        if (closed || isFinished()) {
            return;
        }
        // Lets a stored stop win, so a local cancel that makes the socket fail still ends as
        // CANCELED, not FAILED.
        if (stopping != null) {
            phase = stopping;
            reason = stopReason;
        }
        // A reason of 0 leaves the message null.
        state.finish(phase, reason != 0 ? getApplication().getString(reason) : null);
        release();
        publish();
    }

    private void publish() {
        // setValue must be called on the main thread.
        screen.setValue(state.snapshot());
    }

    /**
     * Closes and drops the session and join, then releases the power hold.
     */
    private void release() {
        if (session != null) {
            session.close();
        }
        if (join != null) {
            join.close();
        }
        session = null;
        join = null;
        power.close();
    }

    @Override
    protected void onCleared() {
        // closed makes later calls and callbacks return early. Removing queued posts drops pending
        // updates and finishes, and shutdownNow interrupts the worker.
        closed = true;
        main.removeCallbacksAndMessages(null);
        release();
        worker.shutdownNow();
    }
}
