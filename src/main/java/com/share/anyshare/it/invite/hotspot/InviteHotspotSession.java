/*
 * Runs one hotspot invite. A HotspotOwner is created on a single worker thread; once it reports
 * started, an APK download server is started, and the main thread then polls until a usable
 * hotspot address and bound port exist and reports ready details. Owner callbacks, worker tasks
 * and main-thread polling share the closed flag, the owner and the server. lifecycleLock guards
 * start, adoption and owner handoff, while serverLock guards the server reference. Every Callback
 * method is invoked from the main looper. close is terminal: it drops pending main-thread work,
 * shuts the worker down and refuses later starts.
 */
package com.share.anyshare.it.invite.hotspot;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class InviteHotspotSession implements HotspotOwner.Listener {
    /**
     * Reasons passed to Callback.onFailed. The literal 1 is used throughout for a generic failure.
     */
    public static final int FAILURE_MANUAL_REQUIRED = 2;
    public static final int FAILURE_EXISTING_HOTSPOT = 3;

    /**
     * While ready, verifyReady re-checks the owner and server every second. Until ready,
     * pollAddress retries the address lookup every half second.
     */
    private static final long READY_CHECK_MS = 1_000L;
    private static final long ADDRESS_RETRY_MS = 500L;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread serializes owner creation, server start and teardown, so close's cleanup
     * task runs after any start work already queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Object lifecycleLock = new Object();
    private final Object serverLock = new Object();

    private volatile Callback callback;
    private volatile HotspotOwner owner;
    private ApkShareServer server;
    private volatile Details readyDetails;
    private boolean startRequested;
    private boolean adoptionRequested;
    private boolean ready;
    private volatile boolean closed;

    public InviteHotspotSession(Context context, Callback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    
    /**
     * Replays the current ready details to a newly set callback. The posted check drops the replay
     * if, before it runs, the session closed, the callback was replaced again, or the details
     * changed.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
        final Details details = readyDetails;
        if (callback != null && details != null) {
            main.post(() -> {
                if (!closed && this.callback == callback && ready && readyDetails == details) {
                    callback.onReady(details);
                }
            });
        }
    }

    /**
     * Only the first call does anything. startRequested is never reset, so a start that failed
     * cannot be repeated on the same session.
     */
    public void start() {
        synchronized (lifecycleLock) {
            if (closed || startRequested) return;
            startRequested = true;
        }
        // Owner creation and start run on the worker. An exception from either becomes a posted
        // generic failure.
        submit(() -> {
            if (closed) return;
            final HotspotOwner value;
            try {
                value = HotspotOwnerFactory.create(context, this);
            } catch (RuntimeException failure) {
                postFailure(1);
                return;
            }
            // Checking closed under the same lock close uses means that a session closed meanwhile
            // never publishes this owner, and the owner is closed here instead.
            synchronized (lifecycleLock) {
                if (closed) {
                    value.close();
                    return;
                }
                owner = value;
            }
            try {
                value.start();
            } catch (RuntimeException failure) {
                value.close();
                postFailure(1);
            }
        });
    }

    public void requestManualHotspotAdoption() {
        synchronized (lifecycleLock) {
            if (closed || adoptionRequested) return;
            adoptionRequested = true;
        }
        final boolean submitted = submit(() -> {
            final HotspotOwner value;
            final boolean started;
            synchronized (lifecycleLock) {
                value = owner;
            }
            // A closed session counts as started so that no unavailable message is posted.
            // Otherwise, success means an owner that is already started or that manages to adopt
            // the existing hotspot.
            started = closed || (value != null && (value.isStarted() || value.adoptExisting()));
            synchronized (lifecycleLock) {
                adoptionRequested = false;
            }
            if (!started) {
                main.post(() -> {
                    final Callback current = callback;
                    if (!closed && current != null) current.onManualHotspotUnavailable();
                });
            }
        });
        // If the worker has already shut down, the task never runs, so the flag must be cleared
        // here. Otherwise the task clears it.
        if (!submitted) {
            synchronized (lifecycleLock) {
                adoptionRequested = false;
            }
        }
    }

    public static String wifiQrPayload(Details details) {
        if (details == null) return null;
        return InviteHotspotPresentation.wifiQrPayload(details.ssid(), details.passphrase());
    }

    @Override
    public void onStarted() {
        if (closed) return;
        // The server is started only after the owner reports the hotspot is up, and it starts on
        // the worker.
        startServer();
    }

    @Override
    public void onFailed(int reason) {
        if (closed) return;
        postFailure(reason);
    }

    @Override
    public void onStopped() {
        if (closed) return;
        // Readiness is cleared at once, on whatever thread the owner calls from. A pending
        // verifyReady then stops rescheduling, and a queued setCallback replay is skipped.
        ready = false;
        readyDetails = null;
        main.post(() -> {
            final Callback value = callback;
            if (!closed && value != null) value.onStopped();
        });
    }

    public void close() {
        synchronized (lifecycleLock) {
            if (closed) return;
            closed = true;
            ready = false;
            readyDetails = null;
        }
        // Drops pending polls, readiness checks and posted callbacks on the main looper.
        main.removeCallbacksAndMessages(null);
        final ApkShareServer stopping;
        synchronized (serverLock) {
            stopping = server;
            server = null;
        }
        // Runs after tasks already queued. shutdown still lets queued tasks finish, so this
        // cleanup runs even though the worker is being shut down.
        submit(() -> {
            final HotspotOwner stoppingOwner;
            synchronized (lifecycleLock) {
                stoppingOwner = owner;
                owner = null;
            }
            if (stoppingOwner != null) stoppingOwner.close();
            if (stopping != null) stopping.close();
        });
        worker.shutdown();
    }

    /**
     * Serves the installed APK from sourceDir on DEFAULT_PORT. A previous server is replaced and
     * closed. If binding fails, the server field is cleared only when it still holds this server,
     * so a newer one is never dropped.
     */
    private void startServer() {
        submit(() -> {
            if (closed) return;
            final ApkShareServer value;
            try {
                final File source = new File(context.getApplicationInfo().sourceDir);
                value = new ApkShareServer(source, ApkShareServer.DEFAULT_PORT);
            } catch (RuntimeException failure) {
                postFailure(1);
                return;
            }
            final ApkShareServer previous;
            synchronized (serverLock) {
                if (closed) {
                    value.close();
                    return;
                }
                previous = server;
                server = value;
            }
            if (previous != null) previous.close();
            try {
                value.start();
                // A start that returns without listening, or without a real port, is also treated
                // as a failure.
                if (!value.isListening() || value.port() < 1) {
                    throw new IllegalStateException("APK endpoint did not bind");
                }
            } catch (Exception failure) {
                value.close();
                synchronized (serverLock) {
                    if (server == value) server = null;
                }
                postFailure(1);
                return;
            }
            if (closed) {
                value.close();
                return;
            }
            // Once the server is listening, address polling moves to the main thread.
            main.post(this::pollAddress);
        });
    }

    private void pollAddress() {
        if (closed || ready) return;
        final String address = HotspotAddressResolver.resolve(context);
        final ApkShareServer value;
        synchronized (serverLock) {
            value = server;
        }
        final boolean listening = value != null && value.isListening();
        final int actualPort = value == null ? -1 : value.port();
        if (owner != null && owner.isStarted()
                && InviteHotspotPresentation.canShowReady(true, listening, address, actualPort)) {
            final String url = InviteHotspotPresentation.apkUrl(address, actualPort);
            if (url != null) {
                ready = true;
                readyDetails = new Details(owner.ssid(), owner.passphrase(), address, actualPort, url);
                final Callback current = callback;
                if (current != null) current.onReady(readyDetails);
                // After reporting ready, polling switches from the address lookup to the
                // one-second health check.
                main.postDelayed(this::verifyReady, READY_CHECK_MS);
                return;
            }
        }
        main.postDelayed(this::pollAddress, ADDRESS_RETRY_MS);
    }

    private void verifyReady() {
        if (closed || !ready) return;
        final ApkShareServer value;
        synchronized (serverLock) {
            value = server;
        }
        // Since this already runs on the main thread, onStopped is called directly. Address
        // polling does not resume afterwards.
        if (owner == null || !owner.isStarted() || value == null || !value.isListening()) {
            ready = false;
            readyDetails = null;
            final Callback current = callback;
            if (current != null) current.onStopped();
            return;
        }
        main.postDelayed(this::verifyReady, READY_CHECK_MS);
    }

    private void postFailure(int reason) {
        main.post(() -> fail(reason));
    }

    private void fail(int reason) {
        if (closed) return;
        ready = false;
        readyDetails = null;
        final Callback value = callback;
        if (value != null) value.onFailed(reason);
    }

    /**
     * Returns false once the worker is shut down, which lets callers that must undo state, such as
     * manual adoption, detect that the task will never run.
     */
    private boolean submit(Runnable task) {
        try {
            worker.execute(task);
            return true;
        } catch (RejectedExecutionException failure) {
            return false;
        }
    }

    public interface Callback {
        void onReady(Details details);
        void onFailed(int reason);
        void onStopped();
        void onManualHotspotUnavailable();
    }

    /**
     * An immutable snapshot of what the invite shares. The passphrase can be null, as with the
     * legacy owner's open hotspot.
     */
    public static final class Details {
        private final String ssid;
        private final String passphrase;
        private final String address;
        private final int port;
        private final String url;

        Details(String ssid, String passphrase, String address, int port, String url) {
            this.ssid = ssid;
            this.passphrase = passphrase;
            this.address = address;
            this.port = port;
            this.url = url;
        }

        public String ssid() {
            return ssid;
        }

        public String passphrase() {
            return passphrase;
        }

        public String address() {
            return address;
        }

        public int port() {
            return port;
        }

        public String url() {
            return url;
        }
    }
}
