/*
 * Runs a single-use receiver: a worker thread opens a listening socket from the endpoint, accepts
 * connections, routes each into group sockets and runs a session that receives files into the
 * directory. Session callbacks are posted to the main looper, which updates the shared transfer
 * state and tells the listener, merging bursts of updates into one onChanged. The first session to
 * report "connected" asks the listener, on the main thread, whether it may claim the group.
 * Cancel, network loss and close set stopping and tear down the endpoint and session. The outcome
 * is reported once, and a local stop reason replaces the worker's own result.
 */
package com.share.anyshare.it.shareit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.share.anyshare.it.R;
import com.share.anyshare.it.history.TransferHistoryStore;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

/**
 * Owns one accepting, connected, or settling Android ShareIt receiver.
 * Only one peer may claim the group.
 */
public final class ShareitHostReceiver implements Closeable {
    public interface Listener {
        void onListening();
        boolean onConnected();
        void onChanged();
    }

    /**
     * Supplies the listening socket and turns an accepted control socket into group sockets; close
     * declares no checked exception so it can run from finally blocks and stop paths.
     */
    interface Endpoint extends Closeable {
        ServerSocket listen() throws IOException;
        ShareitJoin.GroupSockets route(Context context, Socket control) throws IOException;
        @Override
        void close();
    }

    private final Context context;
    private final String displayName;
    private final File directory;
    private final Endpoint endpoint;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ShareitTransferState state = new ShareitTransferState(false);
    /**
     * One id per receiver, shared by every completion written to history.
     */
    private final String historySession = "shareit:" + ShareitMessages.id();
    private final ShareitSession.Listener events = new ShareitSession.Listener() {
        @Override
        public void onStatus(String status) {
            // A winning claim closes the endpoint so no other peer can join; a losing claim closes
            // this session, so listen catches the failure while claimed is false and goes back to
            // accept.
            if (!"connected".equals(status)) return;
            claimed = claimOnMain();
            if (claimed) endpoint.close();
            else session.close();
        }

        @Override
        public void onOffer(boolean outgoing, String id, String name, long size) {
            change(state -> state.offer(id, name, size));
        }

        @Override
        public void onProgress(boolean outgoing, String id, long bytes, long total) {
            change(state -> state.progress(id, bytes));
        }

        @Override
        public void onFile(boolean outgoing, String id, String name, long size) {
            change(state -> {
                // The location detail is set only when the state accepts the confirmed file.
                if (state.confirmed(id, name, size, new File(directory, name)))
                    state.setLocationDetail(context.getString(
                            R.string.sl_shareit_directory,
                            directory.getAbsolutePath()
                    ));
            });
        }

        @Override
        public void onCanceled(boolean outgoing, String id) {
            change(state -> state.canceled(id));
        }

        @Override
        public void onFailed(boolean outgoing, String id) {
            change(state -> state.failed(id));
        }

        @Override
        public void onSettledFile(boolean outgoing, String id, File file, long fileSize) {
            // History is written straight from the callback rather than through change, so it is
            // not dropped after close or finish.
            TransferHistoryStore.getInstance(context).recordShareitCompletion(
                    historySession, id, outgoing, file, fileSize);
        }
    };
    private boolean started;
    private boolean claimed;
    private boolean disposed;
    private boolean changeScheduled;
    /**
     * Volatile because the worker thread reads it while the main thread sets it.
     */
    private volatile boolean stopping;
    /**
     * Set by the first local stop; finish uses it in place of whatever the worker reports.
     */
    private ShareitTransferState.Phase stopResult;
    /**
     * Non-null only while a session is running; read from other threads by stop and cancelRecord.
     */
    private volatile ShareitSession session;

    public ShareitHostReceiver(Context context, String displayName, File directory,
                               InetAddress owner, String networkInterface, Listener listener) {
        this(context, displayName, directory,
                new ShareitHostEndpoint(owner, networkInterface), listener);
    }

    ShareitHostReceiver(Context context, String displayName, File directory,
                        Endpoint endpoint, Listener listener) {
        // Keeps the application context so the receiver does not hold a shorter-lived one.
        this.context = context.getApplicationContext();
        this.displayName = displayName;
        this.directory = directory;
        this.endpoint = endpoint;
        this.listener = listener;
    }

    public void start() {
        // Starting happens at most once and is ignored once a stop or finish has happened.
        if (started || stopping || state.finished()) return;
        started = true;
        worker.execute(this::listen);
    }

    private void listen() {
        // Defaults to failure with the generic message; only a completed session changes them.
        ShareitTransferState.Phase phase = ShareitTransferState.Phase.FAILED;
        int detail = R.string.transfer_failed_message;
        try (ServerSocket server = endpoint.listen()) {
            main.post(() -> {
                if (!stopping) listener.onListening();
            });
            while (!stopping) {
                Socket raw = server.accept();
                try (Socket socket = raw;
                     ShareitJoin.GroupSockets groups =
                             endpoint.route(context, socket);
                     ShareitSession next = new ShareitSession(
                             displayName, directory, Collections.emptyList(), events)) {
                    // Published before the stopping check, so a concurrent stop either finds and
                    // closes this session or is caught by the check.
                    session = next;
                    if (stopping) break;
                    next.receiveFrom(socket, groups);
                    phase = ShareitTransferState.Phase.COMPLETE;
                    detail = 0;
                } catch (IOException | RuntimeException sessionFailure) {
                    // A failure before any peer claimed the group drops that connection and waits for the next one
                    if (claimed) throw sessionFailure;
                    continue;
                } finally {
                    session = null;
                }
                // One completed session ends the receiver.
                break;
            }
        } catch (ShareitSession.PeerCanceledException canceled) {
            phase = ShareitTransferState.Phase.CANCELED;
            // A record-scoped cancel is told apart from a cancel of the whole transfer.
            detail = canceled.isRecordScoped()
                    ? R.string.sl_shareit_canceled_files
                    : R.string.sl_shareit_peer_cancel;
        } catch (EOFException peerLoss) {
            detail = R.string.sl_shareit_lost;
        } catch (IOException | RuntimeException transferFailure) {
            // Reported with the default failure detail
        } finally {
            // Runs on every exit: the endpoint is closed and the worker shut down, then the result
            // is posted to the main thread through effectively final copies.
            endpoint.close();
            worker.shutdown();
            ShareitTransferState.Phase finalPhase = phase;
            int finalDetail = detail;
            main.post(() -> finish(finalPhase, finalDetail));
        }
    }

    private boolean claimOnMain() {
        FutureTask<Boolean> claim = new FutureTask<>(() -> {
            // Stopping is checked again after onConnected because the listener may stop the
            // receiver from inside that call.
            if (stopping || !listener.onConnected() || stopping) return false;
            state.connected();
            listener.onChanged();
            return true;
        });
        // If the main looper refuses the post, the claim is lost.
        if (!main.post(claim)) return false;
        try {
            // Blocks the calling thread until the main thread has decided.
            return claim.get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException failed) {
            // An exception from the listener surfaces on the calling thread as an
            // IllegalStateException.
            throw new IllegalStateException(
                    "Receiver arbitration failed",
                    failed.getCause()
            );
        }
    }

    private void change(Consumer<ShareitTransferState> update) {
        main.post(() -> {
            // Updates are dropped after close or once the transfer has finished.
            if (disposed || state.finished()) return;
            update.accept(state);
            // Merges notifications: three progress events posted back to back apply three updates
            // but cause one onChanged.
            if (changeScheduled) return;
            changeScheduled = true;
            main.post(() -> {
                changeScheduled = false;
                if (!stopping && !state.finished()) listener.onChanged();
            });
        });
    }

    public ShareitTransferState.Snapshot snapshot() {
        return state.snapshot();
    }

    public void cancelRecord(String recordId) {
        ShareitSession current = session;
        // Ignored while stopping or when no session is running.
        if (!stopping && current != null) current.cancelRecord(recordId);
    }

    public void cancel() {
        stopWith(ShareitTransferState.Phase.CANCELED);
    }

    public void networkLost() {
        stopWith(ShareitTransferState.Phase.FAILED);
    }

    private void stopWith(ShareitTransferState.Phase phase) {
        if (stopping || state.finished()) return;
        stopResult = phase;
        stop();
        // With no worker running, nothing else will post finish, so it is called here; otherwise
        // the listener sees the stop now and the result arrives when the worker exits.
        if (!started) finish(phase, 0);
        else listener.onChanged();
    }

    private void finish(
            ShareitTransferState.Phase phase,
            int detail
    ) {
        if (disposed || state.finished()) return;
        // Example: the user cancels mid-transfer, the worker hits an IOException and posts FAILED,
        // and this branch turns it into CANCELED with the local-cancel message.
        if (stopResult != null) {
            phase = stopResult;
            detail = stopResult == ShareitTransferState.Phase.CANCELED
                    ? R.string.sl_shareit_local_cancel
                    : R.string.sl_shareit_lost;
        }
        state.finish(phase, detail == 0
                ? null : context.getString(detail));
        listener.onChanged();
    }

    private void stop() {
        // Set before closing anything so the worker's loop and checks see it and stop.
        stopping = true;
        endpoint.close();
        ShareitSession current = session;
        if (current != null) current.close();
        worker.shutdown();
    }

    @Override
    public void close() {
        // Set before stop so later posted finish and change tasks do nothing.
        disposed = true;
        stop();
    }
}
