/*
 * Runs one receive attempt over an Android local-only hotspot: it requests the hotspot, waits for
 * valid credentials and a private IPv4 address, binds a transfer listener on that address, and
 * hands the owner a ConnectionDescriptor with the address, port, a random token and the hotspot
 * SSID and passphrase. State changes run on a main loop (the process main looper in production),
 * while binding and socket closing run on a single worker thread; serverLock guards the server
 * fields, the advertisement and the admitted session, which listener callbacks may touch from
 * other threads. Each asynchronous callback carries the generation it was created under, and fail
 * or close bumps the generation so events from an abandoned attempt are dropped. Release closes
 * the advertisement, listener sockets and hotspot lease, then runs close callbacks once both sides
 * settle or a cleanup deadline passes. At most one transfer session is admitted at a time, and
 * advertising pauses while it is open.
 */
package com.share.anyshare.it.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.share.anyshare.it.analytics.TransferAnalytics;
import com.share.anyshare.it.transfer.PeerIdentity;
import com.share.anyshare.it.transfer.TransferListener;
import com.share.anyshare.it.transfer.TransferServer;
import com.share.anyshare.it.transfer.TransferSession;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * start is one-shot: a second start, or a start after failure or close, is ignored by startOnMain.
 */
public final class LocalHotspotReceiveController implements ReceiveAttempt {
    private static final String DIAGNOSTIC_TAG = "ShareInLocalHotspot";
    /**
     * START_TIMEOUT_MS bounds the whole path from start to READY, address polling included; with
     * ADDRESS_RETRY_MS at 250 that allows about 80 polls before the start deadline fails the
     * attempt. CLEANUP_TIMEOUT_MS bounds release.
     */
    private static final long START_TIMEOUT_MS = 20000L;
    private static final long CLEANUP_TIMEOUT_MS = 15000L;
    private static final long ADDRESS_RETRY_MS = 250L;
    /**
     * Reason codes go only into the diagnostic log. Lease failure reasons are logged in the same
     * field, so a logged 3 can be REASON_TIMEOUT here or HotspotLease.REASON_BUSY.
     */
    private static final int REASON_PLATFORM = 1;
    private static final int REASON_PERMISSION = 2;
    private static final int REASON_TIMEOUT = 3;
    private static final int REASON_CREDENTIALS = 4;
    private static final int REASON_WORKER = 5;
    private static final int REASON_LISTENER = 6;
    private static final int REASON_DESCRIPTOR = 7;
    private static final int REASON_HOTSPOT_STOPPED = 8;
    private final Context context;
    private final PeerIdentity identity;
    private final File destination;
    private final int avatar;
    private final ReceiveController.Listener listener;
    private final TransferListener transfers;
    /**
     * 32 secure random bytes as 64 hex characters, fixed for this controller and shared by every
     * TransferServer it creates and by the published descriptor.
     */
    private final String token;
    private final MainLoop main;
    private final WorkerExecutor worker;
    private final HotspotFactory hotspotFactory;
    private final ServerFactory serverFactory;
    private final AddressSource addressSource;
    private final ReceiveAdvertisement.Factory advertisementFactory;
    /**
     * When false, startOnMain skips the SDK, permission and storage checks and log writes nothing,
     * so the injected constructors can run without platform calls.
     */
    private final boolean androidPrerequisites;
    /**
     * Guards server, bindingServer, advertisement changes and admittedSession, since server
     * callbacks and the worker read them alongside the main loop.
     */
    private final Object serverLock = new Object();
    /**
     * Callbacks from close(Runnable); touched only on the main loop and each run once after
     * release is done, whether it settled or timed out.
     */
    private final List<Runnable> closeCompletions = new ArrayList<Runnable>();
    private Stage stage = Stage.NEW;
    /**
     * startOnMain sets attempt to the incremented generation; fail and close increment it again,
     * so isActive(attempt) turns false for every event tagged with the older value.
     */
    private volatile int generation;
    private int attempt;
    private HotspotLease hotspotLease;
    private HotspotCredentials credentials;
    private Cancellable startDeadline;
    private Cancellable addressPoll;
    private Cancellable cleanupDeadline;
    private boolean started;
    /**
     * Set by fail or close and never cleared; closed marks only an owner close, and isActive
     * requires both to be false.
     */
    private volatile boolean terminal;
    /**
     * Set once valid credentials arrive; a second onStarted for the same attempt is ignored
     * because of it.
     */
    private volatile boolean hotspotStarted;
    /**
     * releaseStarted makes beginRelease run once; releaseDone marks that close callbacks may run,
     * either after settlement or after the cleanup deadline.
     */
    private boolean releaseStarted;
    private boolean releaseDone;
    /**
     * Release waits for both flags; socketSettled stays false if any listener refused to close or
     * still reports listening afterwards.
     */
    private boolean socketSettled;
    private boolean hotspotSettled;
    private boolean cleanupTimedOut;
    /**
     * True from bindListener until publishReady or failAfterBindFailure runs on the main loop, so
     * pollAddress never starts a second bind while one is in flight.
     */
    private boolean binding;
    /**
     * server is the published listener; bindingServer is a listener the worker is still binding,
     * kept so beginRelease can capture and close it mid-bind.
     */
    private volatile ListenerServer server;
    private ListenerServer bindingServer;
    /**
     * isListening requires the live port to equal this value, so a listener that rebinds elsewhere
     * no longer counts as ready.
     */
    private int readyPort;
    private volatile boolean readyPublished;
    private volatile ReceiveAdvertisement advertisement;
    private volatile boolean closed;
    /**
     * Written by closeServer on the worker or the main loop, read on the main loop when release
     * marks sockets settled.
     */
    private volatile boolean socketCloseFailed;
    private volatile boolean cleanupConfirmed;
    /**
     * Holds at most one session; compareAndSet from null admits it, and onSessionClosed clears it
     * to reopen advertising.
     */
    private final AtomicReference<TransferSession> admittedSession = new AtomicReference<TransferSession>();

    public LocalHotspotReceiveController(Context applicationContext, PeerIdentity identity,
                                         File destination, int avatar, ReceiveController.Listener listener,
                                         TransferListener transferListener) {
        // transferListener is not checked; it is only handed to session.setListener for admitted
        // sessions.
        if (applicationContext == null || identity == null || destination == null || listener == null) {
            throw new IllegalArgumentException("Receive context, identity, destination and listener required");
        }
        Handler handler = new Handler(Looper.getMainLooper());
        context = applicationContext.getApplicationContext();
        this.identity = identity;
        this.destination = destination;
        // Avatar indexes outside 0 to 7 fall back to 0, so 9 or -1 becomes 0.
        this.avatar = avatar < 0 || avatar >= 8 ? 0 : avatar;
        this.listener = listener;
        transfers = transferListener;
        token = randomHex(32);
        main = new HandlerMainLoop(handler);
        // One daemon thread, so binds and socket closes run in submission order and never keep the
        // process alive.
        final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "sharein-local-hotspot");
            thread.setDaemon(true);
            return thread;
        });
        // Wraps the executor so beginRelease can shut it down through the WorkerExecutor
        // interface.
        worker = new WorkerExecutor() {
            @Override
            public void execute(Runnable command) {
                executor.execute(command);
            }

            @Override
            public void shutdown() {
                executor.shutdown();
            }
        };
        hotspotFactory = new PlatformHotspotFactory();
        serverFactory = new TransferServerFactory();
        addressSource = new PlatformAddressSource(context);
        advertisementFactory = (source, avatarIndex) ->
            HotspotReceiverAdvertisement.create(context, source, avatarIndex);
        androidPrerequisites = true;
    }

    /**
     * Injects the loop, worker, factories and address source; its advertisement factory returns
     * null, so advertising stays off and setAdvertising is a no-op.
     */
    LocalHotspotReceiveController(Context applicationContext, PeerIdentity identity,
                                  File destination, int avatar, ReceiveController.Listener listener,
                                  TransferListener transferListener, MainLoop main,
                                  WorkerExecutor worker,
                                  HotspotFactory hotspotFactory, ServerFactory serverFactory,
                                  AddressSource addressSource, boolean androidPrerequisites) {
        this(applicationContext, identity, destination, avatar, listener, transferListener,
            main, worker, hotspotFactory, serverFactory, addressSource, androidPrerequisites,
            (source, avatarIndex) -> null);
    }

    /**
     * Takes every collaborator as given: no null checks, no avatar clamping, and the context is
     * not replaced by its application context.
     */
    LocalHotspotReceiveController(Context applicationContext, PeerIdentity identity,
                                  File destination, int avatar, ReceiveController.Listener listener,
                                  TransferListener transferListener, MainLoop main,
                                  WorkerExecutor worker,
                                  HotspotFactory hotspotFactory, ServerFactory serverFactory,
                                  AddressSource addressSource, boolean androidPrerequisites,
                                  ReceiveAdvertisement.Factory advertisementFactory) {
        context = applicationContext;
        this.identity = identity;
        this.destination = destination;
        this.avatar = avatar;
        this.listener = listener;
        transfers = transferListener;
        token = randomHex(32);
        this.main = main;
        this.worker = worker;
        this.hotspotFactory = hotspotFactory;
        this.serverFactory = serverFactory;
        this.addressSource = addressSource;
        this.advertisementFactory = advertisementFactory;
        this.androidPrerequisites = androidPrerequisites;
    }

    @Override
    public void start() {
        // Hops to the main loop so every state change below happens on one thread.
        main.execute(this::startOnMain);
    }

    private void startOnMain() {
        if (started || terminal || closed) return;
        started = true;
        attempt = ++generation;
        stage = Stage.PREFLIGHT;
        listener.onPreparing();
        // onPreparing is owner code; with a MainLoop that runs tasks inline, a close made inside
        // it has already ended the attempt, so nothing more is started.
        if (!isActive(attempt)) return;
        // Armed before the checks; any fail below cancels it again.
        startDeadline = main.schedule(this::onStartDeadline, START_TIMEOUT_MS);
        if (androidPrerequisites) {
            if (Build.VERSION.SDK_INT < 26) {
                fail(ReceiveController.Failure.UNSUPPORTED, 0);
                return;
            }
            if (!ReceiveController.hasNearbyPermission(context)) {
                fail(ReceiveController.Failure.PERMISSION, 0);
                return;
            }
            // Parsed as (not a directory and mkdirs fails) or not writable, so an existing
            // directory without write access still fails with STORAGE.
            if (!destination.isDirectory() && !destination.mkdirs() || !destination.canWrite()) {
                fail(ReceiveController.Failure.STORAGE, 0);
                return;
            }
        }
        try {
            // LeaseEvents is tagged with this attempt, so lease events after a fail or close reach
            // only the settle paths.
            hotspotLease = hotspotFactory.create(context, new LeaseEvents(attempt));
            if (hotspotLease == null) {
                fail(ReceiveController.Failure.CREATE, 0);
                return;
            }
            stage = Stage.REQUEST_HOTSPOT;
            // Api26Hotspot can report failure from inside start; LeaseEvents posts that report to
            // the main loop, so fail runs after this method returns.
            hotspotLease.start();
        } catch (SecurityException denied) {
            fail(ReceiveController.Failure.PERMISSION, REASON_PERMISSION);
        } catch (RuntimeException | LinkageError failed) {
            fail(ReceiveController.Failure.CREATE, REASON_PLATFORM);
        }
    }

    /**
     * Not tagged with an attempt; publishReady, fail and beginRelease cancel it, and the terminal,
     * closed and readyPublished checks cover a run that slips past cancellation.
     */
    private void onStartDeadline() {
        if (!terminal && !closed && !readyPublished) {
            fail(ReceiveController.Failure.CREATE, REASON_TIMEOUT);
        }
    }

    private void handleHotspotStarted(int eventAttempt, HotspotCredentials value) {
        if (!isActive(eventAttempt) || hotspotStarted) return;
        // Credentials are checked again here, whatever the lease already validated, before they
        // can reach a descriptor.
        if (!validCredentials(value)) {
            fail(ReceiveController.Failure.CREATE, REASON_CREDENTIALS);
            return;
        }
        credentials = value;
        hotspotStarted = true;
        stage = Stage.HOTSPOT_STARTED;
        // Polls at once; the hotspot address often appears only after the started callback.
        pollAddress();
    }

    private void pollAddress() {
        // Also the stop condition for scheduled polls: a failed, closed, binding or already-bound
        // controller drops the retry.
        if (!isActive(attempt) || !hotspotStarted || binding || server != null) return;
        String address;
        try {
            address = addressSource.uniqueHotspotAddress();
        } catch (RuntimeException | LinkageError empty) {
            address = null;
        }
        // Null or anything the selector does not accept as a private IPv4 schedules another poll
        // in 250 ms; only the start deadline or a failure ends the waiting.
        if (!ReceiveHotspotAddressSelector.privateIpv4(address)) {
            stage = Stage.WAIT_ADDRESS;
            addressPoll = main.schedule(this::pollAddress, ADDRESS_RETRY_MS);
            return;
        }
        bindListener(attempt, address);
    }

    private void bindListener(int eventAttempt, String address) {
        // Set before submitting, so a poll already queued on the main loop sees the bind in
        // flight.
        binding = true;
        stage = Stage.BIND_LISTENER;
        try {
            worker.execute(() -> openListener(eventAttempt, address));
        } catch (RejectedExecutionException rejected) {
            binding = false;
            fail(ReceiveController.Failure.LISTEN, REASON_WORKER);
        }
    }

    /**
     * Runs on the worker thread; results go back to the main loop through publishReady or
     * failAfterBindFailure.
     */
    private void openListener(int eventAttempt, String address) {
        ListenerServer candidate = null;
        try {
            candidate = serverFactory.create(new ServerEvents(eventAttempt));
            if (candidate == null) throw new IOException("Listener unavailable");
            // Registers the candidate before binding so beginRelease can capture it; a stale
            // attempt or an existing server means this candidate is closed unbound.
            synchronized (serverLock) {
                if (!isActive(eventAttempt) || server != null || bindingServer != null) {
                    candidate.close();
                    return;
                }
                bindingServer = candidate;
            }
            InetAddress inet = InetAddress.getByName(address);
            // Port 0 is passed; the port actually used is read back below and must fall within 1
            // to 65535.
            candidate.start(inet, 0);
            int port = candidate.getPort();
            if (!candidate.isListening() || port < 1 || port > 65535) {
                throw new IOException("Listener did not bind");
            }
            ListenerServer bound = candidate;
            // The descriptor uses the resolved address text rather than the polled string.
            main.execute(() -> publishReady(eventAttempt, bound, inet.getHostAddress(), port));
        } catch (IOException | SecurityException | IllegalArgumentException failed) {
            closeCandidate(candidate);
            main.execute(() -> failAfterBindFailure(eventAttempt));
        } catch (RuntimeException | LinkageError platform) {
            closeCandidate(candidate);
            main.execute(() -> failAfterBindFailure(eventAttempt));
        }
    }

    /**
     * Clears binding state even for a stale attempt, so the flags never stay set, and fails only
     * if the attempt is still current.
     */
    private void failAfterBindFailure(int eventAttempt) {
        binding = false;
        synchronized (serverLock) {
            bindingServer = null;
        }
        if (isActive(eventAttempt)) fail(ReceiveController.Failure.LISTEN, REASON_LISTENER);
    }

    private void publishReady(int eventAttempt, ListenerServer bound,
                              String address, int port) {
        HotspotCredentials ready = credentials;
        // Rechecked on the main loop because a fail or close may have run while the worker was
        // binding.
        if (!isActive(eventAttempt) || !hotspotStarted || ready == null) {
            closeCandidate(bound);
            return;
        }
        synchronized (serverLock) {
            // If bindingServer no longer matches, beginRelease has already captured it; closing
            // again here is harmless because closeServer tolerates repeats.
            if (!isActive(eventAttempt) || bindingServer != bound || server != null) {
                closeCandidate(bound);
                return;
            }
            bindingServer = null;
            server = bound;
        }
        binding = false;
        ConnectionDescriptor descriptor;
        try {
            // The descriptor constructor rejects bad values with IllegalArgumentException, which
            // unwinds the published server and fails the attempt.
            descriptor = new ConnectionDescriptor(address, port, token, ready.ssid, ready.passphrase,
                identity.getId(), identity.getDisplayName(), false,
                ConnectionDescriptor.Mode.LOCAL_HOTSPOT);
        } catch (IllegalArgumentException invalid) {
            closeServer(bound);
            synchronized (serverLock) {
                if (server == bound) server = null;
            }
            fail(ReceiveController.Failure.CREATE, REASON_DESCRIPTOR);
            return;
        }
        // readyPort and readyPublished must be set before the advertisement block, because
        // isListening requires both.
        readyPort = port;
        readyPublished = true;
        stage = Stage.READY;
        cancel(startDeadline);
        startDeadline = null;
        // Advertising starts under the lock only when no session is already admitted, matching the
        // pause that handleSession applies.
        synchronized (serverLock) {
            if (isActive(eventAttempt) && isListening()) {
                try {
                    advertisement = advertisementFactory.create(descriptor, avatar);
                    setAdvertising(admittedSession.get() == null);
                } catch (RuntimeException | LinkageError e) {
                    // An advertisement failure is recorded and dropped; the listener stays ready
                    // and onReady still fires.
                    recordAdvertisementFailure("exception_" + e.getClass().getSimpleName());
                    closeAdvertisement();
                }
            }
        }
        // Called outside the lock and only after the advertisement attempt, so the owner sees a
        // settled ready state.
        listener.onReady(descriptor);
    }

    /**
     * May run outside the main loop, so admission is decided under serverLock and the owner is
     * notified by a posted task.
     */
    private boolean handleSession(int eventAttempt, ListenerServer sourceServer,
                                  TransferSession session) {
        synchronized (serverLock) {
            // A session is admitted only for the current attempt and published server while
            // listening and connected, and only if no other session holds the slot.
            if (!isActive(eventAttempt) || server != sourceServer || !isListening()
                || session.getState() != TransferSession.State.CONNECTED
                || !admittedSession.compareAndSet(null, session)) {
                session.close();
                return false;
            }
            // The owner can veto; the slot is released with compareAndSet so only this session's
            // claim is undone.
            if (!listener.tryAdmitNativeSession(session)) {
                admittedSession.compareAndSet(session, null);
                session.close();
                return false;
            }
            // Advertising pauses while a session holds the slot; onSessionClosed resumes it.
            setAdvertising(false);
        }
        session.setListener(transfers);
        // onSession is delivered on the main loop after rechecking the attempt, server and session
        // state; if any changed, the session is closed instead.
        main.execute(() -> {
            if (isActive(eventAttempt) && readyPublished && server == sourceServer
                    && sourceServer.isListening()
                    && session.getState() == TransferSession.State.CONNECTED) {
                listener.onSession(session);
            } else {
                session.close();
            }
        });
        // true reports admission to the server, even if the posted check later closes the session.
        return true;
    }

    /**
     * Ignored unless the lost server is still the published one, so losing a candidate already
     * swapped out does not fail the attempt.
     */
    private void handleServerLost(int eventAttempt, ListenerServer sourceServer) {
        main.execute(() -> {
            if (isActive(eventAttempt) && server == sourceServer) {
                fail(ReceiveController.Failure.LISTEN, REASON_LISTENER);
            }
        });
    }

    /**
     * Also marks the hotspot side settled, so a failure that arrives after release began still
     * completes the release.
     */
    private void handleHotspotFailed(int eventAttempt, int reason) {
        main.execute(() -> {
            hotspotSettled = true;
            if (isActive(eventAttempt)) {
                // Only HotspotLease.REASON_PERMISSION becomes a PERMISSION failure; every other
                // lease reason becomes CREATE.
                fail(reason == HotspotLease.REASON_PERMISSION
                        ? ReceiveController.Failure.PERMISSION
                        : ReceiveController.Failure.CREATE, reason);
            } else {
                trySettleRelease();
            }
        });
    }

    private void handleHotspotStopped(int eventAttempt) {
        main.execute(() -> {
            hotspotSettled = true;
            if (isActive(eventAttempt)) {
                fail(ReceiveController.Failure.CREATE, REASON_HOTSPOT_STOPPED);
            } else {
                trySettleRelease();
            }
        });
    }

    /**
     * Carries no attempt: a closed lease settles the hotspot side of release for any attempt.
     */
    private void handleHotspotClosed() {
        main.execute(() -> {
            hotspotSettled = true;
            trySettleRelease();
        });
    }

    /**
     * Runs at most once; after close or a prior failure it does nothing, so the owner gets one
     * onFailure.
     */
    private void fail(ReceiveController.Failure failure, int reason) {
        if (terminal || closed) return;
        // The first log shows the stage the failure came from; the second, after stage becomes
        // FAILED, confirms the transition.
        log("failure_origin", failure.ordinal(), reason);
        terminal = true;
        generation++;
        stage = Stage.FAILED;
        cancel(startDeadline);
        cancel(addressPoll);
        startDeadline = null;
        addressPoll = null;
        log("failed", failure.ordinal(), reason);
        // The owner hears of the failure before resources are released.
        listener.onFailure(failure);
        beginRelease();
    }

    @Override
    public void close() {
        close(null);
    }

    /**
     * Safe to call more than once; each call adds its callback, and beginRelease runs only the
     * first time.
     */
    @Override
    public void close(Runnable onClosed) {
        main.execute(() -> {
            // Added before dispatch, so if release is already done this callback runs in the same
            // task.
            if (onClosed != null) closeCompletions.add(onClosed);
            closed = true;
            // After a failure the generation was already bumped, so close only marks closed and
            // waits on the same release.
            if (!terminal) {
                terminal = true;
                generation++;
            }
            beginRelease();
            dispatchCloseCompletions();
        });
    }

    /**
     * Shared by fail and close; the first caller performs release and later calls return.
     */
    private void beginRelease() {
        if (releaseStarted) return;
        releaseStarted = true;
        stage = Stage.CLOSING;
        cancel(startDeadline);
        cancel(addressPoll);
        startDeadline = null;
        addressPoll = null;
        ListenerServer capturedServer;
        ListenerServer capturedBindingServer;
        // Captured and cleared under the lock so handleSession and publishReady see no server once
        // release has begun.
        synchronized (serverLock) {
            closeAdvertisement();
            capturedServer = server;
            capturedBindingServer = bindingServer;
            server = null;
            bindingServer = null;
        }
        try {
            // Sockets close on the worker, behind any bind still running there; settlement is then
            // reported on the main loop.
            worker.execute(() -> {
                closeServer(capturedServer);
                closeServer(capturedBindingServer);
                main.execute(() -> {
                    socketSettled = !socketCloseFailed;
                    trySettleRelease();
                });
            });
        } catch (RejectedExecutionException rejected) {
            closeServer(capturedServer);
            closeServer(capturedBindingServer);
            socketSettled = !socketCloseFailed;
        }
        // With the production executor, shutdown refuses new work but still runs the close task
        // queued above.
        worker.shutdown();
        HotspotLease lease = hotspotLease;
        hotspotLease = null;
        // No lease means nothing to release on the hotspot side.
        if (lease == null) {
            hotspotSettled = true;
        } else {
            hotspotSettled = false;
            try {
                // true means the lease released synchronously; false leaves hotspotSettled false
                // until onClosed, onFailed or onStopped arrives.
                boolean synchronous = lease.close();
                if (synchronous) hotspotSettled = true;
            } catch (RuntimeException pending) {
                // Left unsettled; the cleanup deadline finishes the release.
            }
        }
        // The deadline is armed only when some side is still pending; otherwise trySettleRelease
        // completes at once.
        if (!socketSettled || !hotspotSettled) {
            cleanupDeadline = main.schedule(this::onCleanupDeadline, CLEANUP_TIMEOUT_MS);
        }
        trySettleRelease();
    }

    /**
     * Ends release without confirmation: close callbacks run, isCleanupConfirmed stays false, and
     * later settle signals are ignored because releaseDone is set.
     */
    private void onCleanupDeadline() {
        if (releaseDone) return;
        cleanupTimedOut = true;
        releaseDone = true;
        cleanupConfirmed = false;
        stage = Stage.CLEANUP_TIMEOUT;
        log("cleanup_timeout", 0, 0);
        dispatchCloseCompletions();
    }

    /**
     * Called after every settle signal; only the call that finds both sides settled completes
     * release and cancels the deadline.
     */
    private void trySettleRelease() {
        if (!releaseStarted || releaseDone || !socketSettled || !hotspotSettled) return;
        cancel(cleanupDeadline);
        cleanupDeadline = null;
        releaseDone = true;
        cleanupConfirmed = !cleanupTimedOut;
        stage = cleanupConfirmed ? Stage.CLOSED : Stage.CLEANUP_TIMEOUT;
        dispatchCloseCompletions();
    }

    /**
     * Copies and clears first, so each callback runs exactly once even if it queues another close.
     */
    private void dispatchCloseCompletions() {
        if (!releaseDone || closeCompletions.isEmpty()) return;
        List<Runnable> callbacks = new ArrayList<Runnable>(closeCompletions);
        closeCompletions.clear();
        for (Runnable callback : callbacks) {
            try {
                callback.run();
            } catch (RuntimeException ignored) {
                // Owner callback failure must not corrupt release settlement.
            }
        }
    }

    @Override
    public boolean isCleanupConfirmed() {
        // true only when release finished by settlement, not by the cleanup deadline.
        return releaseDone && cleanupConfirmed;
    }

    @Override
    public boolean isListening() {
        // Reads server once so the checks below all apply to the same listener.
        ListenerServer candidate = server;
        return !terminal && !closed && readyPublished && hotspotStarted && candidate != null
            && candidate.isListening() && candidate.getPort() == readyPort;
    }

    /**
     * Any advertisement error is recorded and the advertisement closed, so later calls become
     * no-ops.
     */
    private void setAdvertising(boolean active) {
        ReceiveAdvertisement current = advertisement;
        if (current == null) return;
        try {
            current.setAdvertising(active);
        } catch (RuntimeException | LinkageError e) {
            recordAdvertisementFailure("exception_" + e.getClass().getSimpleName());
            closeAdvertisement();
        }
    }

    private void recordAdvertisementFailure(String errorClass) {
        TransferAnalytics.record(context, TransferAnalytics.Event.RECEIVE_ADVERTISEMENT,
            "failed", errorClass, "app_hotspot");
    }

    /**
     * Cleared before closing, so a close that throws still leaves no advertisement behind.
     */
    private void closeAdvertisement() {
        ReceiveAdvertisement current = advertisement;
        advertisement = null;
        if (current == null) return;
        try {
            current.close();
        } catch (RuntimeException | LinkageError ignored) {
            // Owner-held hotspot and listener cleanup remain authoritative.
        }
    }

    /**
     * An event is current only if nothing ended the attempt and no newer generation exists.
     */
    private boolean isActive(int eventAttempt) {
        return !terminal && !closed && generation == eventAttempt;
    }

    /**
     * Rules: SSID non-blank and at most 32 UTF-8 bytes, passphrase 8 to 63 characters; a
     * 7-character passphrase is rejected.
     */
    private static boolean validCredentials(HotspotCredentials value) {
        if (value == null || value.ssid == null || value.passphrase == null
                || value.ssid.trim().isEmpty()
                || value.ssid.getBytes(StandardCharsets.UTF_8).length > 32
                || value.passphrase.length() < 8 || value.passphrase.length() > 63) {
            return false;
        }
        for (int i = 0; i < value.passphrase.length(); i++) {
            char ch = value.passphrase.charAt(i);
            // Each passphrase character must be printable ASCII, space through tilde.
            if (ch < 0x20 || ch > 0x7e) return false;
        }
        return true;
    }

    private void log(String event, int failure, int reason) {
        // Skipped without Android prerequisites so Log is never called there.
        if (!androidPrerequisites) return;
        Log.w(DIAGNOSTIC_TAG, "local_hotspot stage=" + stage
            + " event=" + event + " failure=" + failure + " reason=" + reason);
    }

    private static void cancel(Cancellable value) {
        if (value != null) value.cancel();
    }

    /**
     * A server that still reports listening after close counts as a failed close, keeping
     * socketSettled false.
     */
    private void closeServer(ListenerServer value) {
        if (value == null) return;
        try {
            value.close();
            if (value.isListening()) socketCloseFailed = true;
        } catch (RuntimeException refused) {
            socketCloseFailed = true;
        }
    }

    private void closeCandidate(ListenerServer value) {
        closeServer(value);
    }

    /**
     * Each byte is masked to 0 to 255 before formatting, so -1 becomes "ff"; 32 bytes give 64
     * characters.
     */
    static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder(bytes * 2);
        for (byte value : random) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

    // Strips one pair of surrounding double quotes, as legacy WifiConfiguration values carry them.
    private static String unquote(String value) {
        // Strings shorter than 2 are returned unchanged, so a lone quote stays; a quoted "ab"
        // becomes ab.
        if (value == null || value.length() < 2) return value;
        if (value.charAt(0) != '"' || value.charAt(value.length() - 1) != '"') return value;
        return value.substring(1, value.length() - 1);
    }

    /**
     * Only read by log, to tag diagnostics with the current phase.
     */
    private enum Stage {
        NEW, PREFLIGHT, REQUEST_HOTSPOT, HOTSPOT_STARTED, WAIT_ADDRESS,
        BIND_LISTENER, READY, FAILED, CLOSING, CLEANUP_TIMEOUT, CLOSED
    }

    static final class HotspotCredentials {
        final String ssid;
        final String passphrase;

        HotspotCredentials(String ssid, String passphrase) {
            this.ssid = ssid;
            this.passphrase = passphrase;
        }

        /**
         * Only security types 1 and 2 are accepted; anything else, or values failing
         * validCredentials, yields null.
         */
        static HotspotCredentials forWpa2Client(String ssid, String passphrase,
                                                int securityType) {
            if (securityType != 1 && securityType != 2) return null;
            HotspotCredentials value = new HotspotCredentials(ssid, passphrase);
            return validCredentials(value) ? value : null;
        }
    }

    /**
     * The main loop that owns all controller state; schedule returns a handle that cancels only
     * that task.
     */
    interface MainLoop extends Executor {
        Cancellable schedule(Runnable task, long delayMs);
    }

    interface WorkerExecutor extends Executor {
        void shutdown();
    }

    interface HotspotFactory {
        HotspotLease create(Context context, HotspotLease.Callback callback);
    }

    interface ServerFactory {
        ListenerServer create(ListenerServer.Events events) throws IOException;
    }

    interface AddressSource {
        String uniqueHotspotAddress();
    }

    interface Cancellable {
        void cancel();
    }

    /**
     * close returns true when release finished synchronously; otherwise onClosed, onFailed or
     * onStopped is expected later.
     */
    interface HotspotLease {
        int REASON_PLATFORM = 1;
        int REASON_PERMISSION = 2;
        int REASON_BUSY = 3;
        int REASON_CONFIGURATION = 4;
        int REASON_LATE_CLOSED = 5;

        void start();

        boolean close();

        interface Callback {
            void onStarted(HotspotCredentials credentials);

            void onFailed(int reason);

            void onStopped();

            void onClosed();
        }
    }

    interface ListenerServer {
        void start(InetAddress address, int port) throws IOException;

        int getPort();

        boolean isListening();

        void close();

        interface Events {
            /**
             * onSession returns whether the session was admitted; onSessionClosed defaults to
             * doing nothing.
             */
            boolean onSession(ListenerServer server, TransferSession session);

            default void onSessionClosed(ListenerServer server, TransferSession session) {}

            void onLost(ListenerServer server);
        }
    }

    private static final class HandlerMainLoop implements MainLoop {
        private final Handler handler;

        HandlerMainLoop(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }

        @Override
        public Cancellable schedule(Runnable task, long delayMs) {
            handler.postDelayed(task, delayMs);
            // removeCallbacks matches by Runnable identity, and each method reference passed in is
            // a new object, so a handle cancels only its own delayed post.
            return () -> handler.removeCallbacks(task);
        }
    }

    private static final class PlatformHotspotFactory implements HotspotFactory {
        @Override
        public HotspotLease create(Context context, HotspotLease.Callback callback) {
            // A null lease makes startOnMain fail with CREATE.
            if (Build.VERSION.SDK_INT < 26) return null;
            return new Api26Hotspot(context, callback);
        }
    }

    @android.annotation.SuppressLint("MissingPermission")
    private static final class Api26Hotspot implements HotspotLease {
        private final WifiManager wifi;
        private final Callback callback;
        private WifiManager.LocalOnlyHotspotReservation reservation;
        private boolean requestPending;
        private boolean closed;
        private boolean reportedStarted;

        Api26Hotspot(Context context, Callback callback) {
            wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            this.callback = callback;
        }

        @Override
        public void start() {
            // One request per lease: a pending request or held reservation makes start a no-op,
            // and a closed lease never starts.
            if (closed || requestPending || reservation != null) {
                return;
            }
            if (wifi == null) {
                callback.onFailed(REASON_PLATFORM);
                return;
            }
            requestPending = true;
            WifiManager.LocalOnlyHotspotCallback localCallback =
                new WifiManager.LocalOnlyHotspotCallback() {
                    @Override
                    public void onStarted(WifiManager.LocalOnlyHotspotReservation value) {
                        receiveReservation(value);
                    }

                    @Override
                    public void onFailed(int reason) {
                        // After close, any platform outcome is reported as onClosed so release can
                        // settle.
                        requestPending = false;
                        if (closed) callback.onClosed();
                        else callback.onFailed(platformHotspotFailure(reason));
                    }

                    @Override
                    public void onStopped() {
                        requestPending = false;
                        // Stop clears the reservation and the started flag, so a later reservation
                        // is reported as a fresh start.
                        reservation = null;
                        reportedStarted = false;
                        if (closed) callback.onClosed();
                        else callback.onStopped();
                    }
                };
            try {
                // Platform callbacks are delivered on the main looper, the same thread as the
                // controller.
                wifi.startLocalOnlyHotspot(localCallback, new Handler(Looper.getMainLooper()));
            } catch (SecurityException denied) {
                requestPending = false;
                if (closed) callback.onClosed();
                else callback.onFailed(REASON_PERMISSION);
            } catch (RuntimeException | LinkageError failed) {
                requestPending = false;
                if (closed) callback.onClosed();
                else callback.onFailed(REASON_PLATFORM);
            }
        }

        /**
         * A null reservation is a platform failure, or onClosed if the lease is already closed.
         */
        private void receiveReservation(WifiManager.LocalOnlyHotspotReservation value) {
            requestPending = false;
            boolean lateClose = closed;
            if (value == null) {
                if (lateClose) callback.onClosed();
                else callback.onFailed(REASON_PLATFORM);
                return;
            }
            // A late reservation after close, or a second one after a reported start, is released;
            // only the late-close case reports onClosed, and only if release succeeded.
            if (lateClose || reportedStarted) {
                boolean released = releaseReservation(value);
                if (lateClose && released) callback.onClosed();
                return;
            }
            reservation = value;
            HotspotCredentials credentials = credentials(value);
            if (credentials == null) {
                // The reservation is dropped only if releasing it succeeded, then the failure is
                // reported.
                if (releaseReservation(value)) reservation = null;
                callback.onFailed(REASON_CREDENTIALS);
                return;
            }
            reportedStarted = true;
            callback.onStarted(credentials);
        }

        private static HotspotCredentials credentials(
            WifiManager.LocalOnlyHotspotReservation value) {
            // API 30 and up reads SoftApConfiguration; older releases read the WifiConfiguration.
            if (Build.VERSION.SDK_INT >= 30) return Api30Configuration.credentials(value);
            try {
                WifiConfiguration configuration = value.getWifiConfiguration();
                if (configuration == null) return null;
                return compatibleLegacyCredentials(configuration.allowedKeyManagement,
                    configuration.SSID, configuration.preSharedKey);
            } catch (RuntimeException failed) {
                return null;
            }
        }

        @Override
        public boolean close() {
            // Marks closed first so callbacks still in flight report onClosed.
            closed = true;
            boolean pendingRequest = requestPending;
            requestPending = false;
            reportedStarted = false;
            boolean released = releaseReservation(reservation);
            // Synchronous only if no request was pending and the reservation released; a pending
            // request reports later through its callbacks.
            return !pendingRequest && released;
        }

        private boolean releaseReservation(WifiManager.LocalOnlyHotspotReservation value) {
            // Nothing to release counts as released.
            if (value == null) return true;
            try {
                value.close();
                if (reservation == value) reservation = null;
                return true;
            } catch (RuntimeException failed) {
                return false;
            }
        }
    }

    @android.annotation.TargetApi(30)
    @android.annotation.SuppressLint("MissingPermission")
    private static final class Api30Configuration {
        static HotspotCredentials credentials(
            WifiManager.LocalOnlyHotspotReservation reservation) {
            try {
                SoftApConfiguration configuration = reservation.getSoftApConfiguration();
                if (configuration == null) return null;
                int security = configuration.getSecurityType();
                Log.i(DIAGNOSTIC_TAG, "local_hotspot configuration_security=" + security);
                return HotspotCredentials.forWpa2Client(configuration.getSsid(),
                    configuration.getPassphrase(), security);
            } catch (RuntimeException failed) {
                return null;
            }
        }
    }

    /**
     * Only platform code 3 maps to REASON_BUSY; every other code becomes REASON_PLATFORM.
     */
    static int platformHotspotFailure(int reason) {
        return reason == 3 ? HotspotLease.REASON_BUSY : HotspotLease.REASON_PLATFORM;
    }

    @SuppressWarnings("deprecation")
    static HotspotCredentials compatibleLegacyCredentials(BitSet allowedKeyManagement,
                                                          String ssid, String passphrase) {
        // After clearing the WPA2_PSK and WPA_PSK bits any remaining bit rejects, so a set with
        // WPA2_PSK and NONE returns null, while WPA2_PSK alone passes.
        if (allowedKeyManagement == null || allowedKeyManagement.isEmpty()) return null;
        BitSet extra = (BitSet) allowedKeyManagement.clone();
        extra.clear(WifiConfiguration.KeyMgmt.WPA2_PSK);
        extra.clear(WifiConfiguration.KeyMgmt.WPA_PSK);
        if (!extra.isEmpty()) return null;
        HotspotCredentials value = new HotspotCredentials(unquote(ssid), unquote(passphrase));
        return validCredentials(value) ? value : null;
    }

    /**
     * Only onStarted posts here; the other events post inside their handlers.
     */
    private final class LeaseEvents implements HotspotLease.Callback {
        private final int eventAttempt;

        LeaseEvents(int eventAttempt) {
            this.eventAttempt = eventAttempt;
        }

        @Override
        public void onStarted(HotspotCredentials value) {
            main.execute(() -> handleHotspotStarted(eventAttempt, value));
        }

        @Override
        public void onFailed(int reason) {
            handleHotspotFailed(eventAttempt, reason);
        }

        @Override
        public void onStopped() {
            handleHotspotStopped(eventAttempt);
        }

        @Override
        public void onClosed() {
            handleHotspotClosed();
        }
    }

    private final class ServerEvents implements ListenerServer.Events {
        private final int eventAttempt;

        ServerEvents(int eventAttempt) {
            this.eventAttempt = eventAttempt;
        }

        @Override
        public boolean onSession(ListenerServer owner, TransferSession session) {
            return handleSession(eventAttempt, owner, session);
        }

        @Override
        public void onSessionClosed(ListenerServer owner, TransferSession session) {
            // The slot is cleared under the lock; a session that was never admitted leaves it
            // unchanged and is ignored.
            synchronized (serverLock) {
                if (!admittedSession.compareAndSet(session, null)) return;
            }
            // Advertising resumes only if the attempt and server are still current, the listener
            // is still ready and no new session took the slot.
            main.execute(() -> {
                synchronized (serverLock) {
                    if (!LocalHotspotReceiveController.this.isActive(eventAttempt)
                            || server != owner || !isListening()
                            || admittedSession.get() != null) {
                        return;
                    }
                    setAdvertising(true);
                }
            });
        }

        @Override
        public void onLost(ListenerServer owner) {
            handleServerLost(eventAttempt, owner);
        }
    }

    private static final class PlatformAddressSource implements AddressSource {
        private final Context context;

        PlatformAddressSource(Context context) {
            this.context = context;
        }

        /**
         * Interface and socket errors mean no address yet, which pollAddress retries.
         */
        @Override
        public String uniqueHotspotAddress() {
            try {
                return ReceiveHotspotAddressSelector.select(interfaces(), currentWifiAddress(context));
            } catch (SocketException | SecurityException denied) {
                return null;
            }
        }

        private static List<ReceiveHotspotAddressSelector.NetworkInterfaceAddresses>
                interfaces() throws SocketException {
            List<ReceiveHotspotAddressSelector.NetworkInterfaceAddresses> result =
                new ArrayList<ReceiveHotspotAddressSelector.NetworkInterfaceAddresses>();
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            // Treated as no interfaces.
            if (networkInterfaces == null) return result;
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface candidate = networkInterfaces.nextElement();
                if (candidate == null) continue;
                List<ReceiveHotspotAddressSelector.Address> addresses =
                    new ArrayList<ReceiveHotspotAddressSelector.Address>();
                Enumeration<InetAddress> inetAddresses = candidate.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    // Each address of every interface is passed as text; filtering is left to the
                    // selector.
                    addresses.add(new ReceiveHotspotAddressSelector.Address(address.getHostAddress()));
                }
                result.add(new ReceiveHotspotAddressSelector.NetworkInterfaceAddresses(
                    candidate.getName(), candidate.isUp(), addresses));
            }
            return result;
        }

        /**
         * Prefers a link address from a Wi-Fi network and falls back to the DHCP address.
         */
        private static String currentWifiAddress(Context context) {
            if (context == null) return null;
            String linkAddress = currentWifiLinkAddress(context);
            if (linkAddress != null) return linkAddress;
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) return null;
            try {
                DhcpInfo dhcp = wifi.getDhcpInfo();
                return dhcp == null ? null : ipv4LittleEndian(dhcp.ipAddress);
            } catch (RuntimeException ignored) {
                return null;
            }
        }

        private static String currentWifiLinkAddress(Context context) {
            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return null;
            try {
                // Returns the first IPv4 link address on the first network with Wi-Fi transport
                // that has one.
                Network[] networks = manager.getAllNetworks();
                for (Network network : networks) {
                    NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                    if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        continue;
                    }
                    LinkProperties properties = manager.getLinkProperties(network);
                    if (properties == null) continue;
                    for (LinkAddress linked : properties.getLinkAddresses()) {
                        if (linked.getAddress() instanceof Inet4Address) {
                            return linked.getAddress().getHostAddress();
                        }
                    }
                }
            } catch (RuntimeException ignored) {
                return null;
            }
            return null;
        }

        private static String ipv4LittleEndian(int value) {
            if (value == 0) return null;
            return (value & 0xff) + "." + ((value >>> 8) & 0xff) + "."
                + ((value >>> 16) & 0xff) + "." + ((value >>> 24) & 0xff);
        }
    }

    private final class TransferServerFactory implements ServerFactory {
        @Override
        public ListenerServer create(ListenerServer.Events events) throws IOException {
            return new TransferServerAdapter(events);
        }
    }

    /**
     * Adapts TransferServer to ListenerServer and reports itself, not the wrapped server, in
     * events so identity checks against server match.
     */
    private final class TransferServerAdapter implements ListenerServer {
        private final TransferServer server;

        TransferServerAdapter(Events events) throws IOException {
            server = new TransferServer(identity, token, destination,
                new TransferServer.Listener() {
                    @Override
                    public void onStateChanged(TransferServer owner, TransferServer.State value) {
                        // Reaching CLOSED is reported as a lost listener; handleServerLost ignores
                        // it unless this adapter is still the published server.
                        if (value == TransferServer.State.CLOSED) events.onLost(TransferServerAdapter.this);
                    }

                    @Override
                    public boolean onSession(TransferServer owner, TransferSession value) {
                        return events.onSession(TransferServerAdapter.this, value);
                    }

                    @Override
                    public void onSessionClosed(TransferServer owner, TransferSession value) {
                        events.onSessionClosed(TransferServerAdapter.this, value);
                    }

                    @Override
                    public void onFailure(TransferServer owner, IOException value) {
                        // Failures count as a loss only once the server is CLOSED.
                        if (owner.getState() == TransferServer.State.CLOSED) {
                            events.onLost(TransferServerAdapter.this);
                        }
                    }
                });
        }

        @Override
        public void start(InetAddress address, int port) throws IOException {
            server.start(address, port);
        }

        @Override
        public int getPort() {
            return server.getPort();
        }

        @Override
        public boolean isListening() {
            // Only the LISTENING state counts as listening.
            return server.getState() == TransferServer.State.LISTENING;
        }

        @Override
        public void close() {
            server.close();
        }
    }

}
