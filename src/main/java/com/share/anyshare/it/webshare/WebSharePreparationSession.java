/*
 * Keeps one process-wide Web Share session and drives it from the main thread. A visit token
 * decides which callers still count. ensureStarted moves a generation counter forward, builds a
 * new transfer owner and starts a foreground service. When that service reports in, serviceStarted
 * queues openNetwork on a single worker thread, which builds routes and binds the HTTP server. The
 * generation and navigation-cycle counters change under serverLock, so server callbacks and
 * main-thread posts from an earlier start or page load can see they are stale and drop out.
 * Serving stays paused until a root page GET from the current cycle gets a 200; that response
 * registers the browser and fans out listener events.
 */
package com.share.anyshare.it.webshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.share.anyshare.it.R;
import com.share.anyshare.it.analytics.TransferAnalytics;
import com.share.anyshare.it.history.TransferHistoryStore;
import com.share.anyshare.it.invite.hotspot.NativeHotspotOwner;
import com.share.anyshare.it.settings.storage.StorageLocationVolumes;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** UI-thread identity for the current local Web Share preparation and live transfer authority. */
public final class WebSharePreparationSession {
    public static final String EXTRA_BROWSER_CONNECTION =
            "com.share.anyshare.it.extra.WEB_CONNECTION";

    /**
     * Lazily created singleton; reads and writes happen inside the class-level lock in get.
     */
    private static WebSharePreparationSession instance;

    /**
     * IDLE exists only as the initial snapshot; publish never records analytics for it, and the
     * later phases move STARTING to LISTENING, or to FAILED or CLOSED.
     */
    public enum Phase {
        IDLE, STARTING, LISTENING, FAILED, CLOSED
    }

    /**
     * Every callback is delivered on the main thread, either directly from main-thread methods or
     * from runnables posted to the main handler; all methods default to no-ops so listeners
     * override only what they need.
     */
    public interface Listener {
        default void onStateChanged(@NonNull Snapshot snapshot) {
        }

        default void onBrowserConnected() {
        }

        default void onTransferRequested() {
        }

        default void onTransfersChanged(@NonNull WebTransferSnapshot snapshot) {
        }
    }

    /**
     * Immutable phase record handed to listeners; port is -1 except in LISTENING, and failureCode
     * is set only with FAILED (SERVICE_START, STORAGE, BIND or LISTENER_CLOSED here).
     */
    public static final class Snapshot {
        private final Phase phase;
        private final int port;
        private final String failureCode;

        private Snapshot(Phase phase, int port, String failureCode) {
            this.phase = phase;
            this.port = port;
            this.failureCode = failureCode;
        }

        @NonNull
        public Phase phase() {
            return phase;
        }

        public int port() {
            return port;
        }

        @Nullable
        public String failureCode() {
            return failureCode;
        }
    }

    /**
     * Application context, so the singleton holds no Activity.
     */
    private final Context context;
    /**
     * Used to bring worker and server callbacks back to the main thread, where session state is
     * changed.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so closing an old server and opening a new one run in the order they were
     * queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Set<Listener> listeners = new LinkedHashSet<>();
    /**
     * Guards swaps of server, routes and transferOwner, increments of generation and
     * navigationCycle, and writes of servingPaused, so request threads see these change together.
     */
    private final Object serverLock = new Object();
    /**
     * Replaced, not reused, on every start and on a new visit after a browser had connected; the
     * old instance is closed.
     */
    private WebShareTransferOwner transferOwner;
    private WebShareRoutes routes;
    private volatile WebShareServer server;
    private volatile Map<String, String> localization;
    private WebSelectionDraft selectionDraft;
    private SelectionPublication selectionPublication;
    private NativeHotspotOwner hotspotOwner;
    private WebSharePreparationService ownerService;
    /**
     * Incremented by ensureStarted and closeNetwork; any work that captured an older value fails
     * current() and does nothing.
     */
    private volatile int generation;
    /**
     * Incremented when a hotspot owner is created or closed; each owner's callbacks carry the
     * value they were created with and ignore themselves once it differs.
     */
    private int hotspotGeneration;
    // Advanced at every navigation boundary so posts from an earlier navigation are dropped.
    private volatile int navigationCycle;
    /**
     * Set by ensureStarted and cleared by stop, start failure or service destruction; current()
     * requires it, so clearing it makes all captured generations stale.
     */
    private volatile boolean startRequested;
    /**
     * Starts true and is cleared only after the current cycle's root page response is written;
     * while true, only static assets and the root page are served.
     */
    private volatile boolean servingPaused = true;
    private Snapshot snapshot = new Snapshot(Phase.IDLE, -1, null);
    /**
     * Generation for which openNetwork was last queued, so a repeated service start for the same
     * generation does not open a second server.
     */
    private int startingGeneration = -1;
    /**
     * Browser ids whose page loaded before LISTENING was published; the LISTENING post drains them
     * in insertion order.
     */
    private final Set<String> pendingBrowserConnections = new LinkedHashSet<>();
    private final Set<NativeHotspotOwner.Listener> hotspotListeners = new LinkedHashSet<>();
    private final WebPreparationVisit preparationVisit = new WebPreparationVisit();
    private final WebTransferRequestRoute transferRoute = new WebTransferRequestRoute();
    /**
     * Last browser id reported as connected; the transfer owner reads it through a supplier each
     * time, and it is the fallback id when ending connection analytics.
     */
    private volatile String analyticsConnectionId;
    private volatile String analyticsMode = "unknown";
    /**
     * Ids that already had CONNECTION_END recorded, so each id is ended at most once for the
     * process lifetime.
     */
    private final Set<String> endedAnalyticsConnections = new LinkedHashSet<>();

    /**
     * The suppliers read the volatile analytics fields when called, so the owner always reports
     * the latest connection id and mode rather than the values at construction.
     */
    private WebSharePreparationSession(Context context) {
        this.context = context.getApplicationContext();
        transferOwner = new WebShareTransferOwner(this::postTransfersChanged,
                this::postTransferRequested,
                () -> analyticsConnectionId,
                () -> analyticsMode,
                (event, fields) -> TransferAnalytics.record(this.context, event, fields),
                this::receivedAppPackage);
        refreshLocalization(context);
    }

    /**
     * The first caller's context creates the instance; later calls with an Activity re-read the
     * page strings from that Activity's resources, while other contexts leave them unchanged.
     */
    public static WebSharePreparationSession get(Context context) {
        synchronized (WebSharePreparationSession.class) {
            if (instance == null) {
                instance = new WebSharePreparationSession(context);
            } else if (context instanceof Activity) {
                instance.refreshLocalization(context);
            }
            return instance;
        }
    }

    /** Begins a new Web Share page visit and returns its token. */
    @NonNull
    public String beginPreparationVisit() {
        return beginPreparationVisit(null);
    }

    /**
     * When a browser has connected before, the transfer owner is swapped inside the lock and the
     * old one is closed outside it, and that connection's analytics are ended as closed. The
     * navigation cycle is then bumped and serving paused, so the previous page cannot keep using
     * the server.
     */
    @NonNull
    public String beginPreparationVisit(@Nullable WebShareMode mode) {
        assertMain();
        if (analyticsConnectionId != null) {
            WebShareTransferOwner previous;
            synchronized (serverLock) {
                previous = transferOwner;
                transferOwner = new WebShareTransferOwner(this::postTransfersChanged,
                        this::postTransferRequested,
                        () -> analyticsConnectionId,
                        () -> analyticsMode,
                        (event, fields) -> TransferAnalytics.record(context, event, fields),
                        this::receivedAppPackage);
                routes = null;
            }
            previous.close();
            endCurrentConnection("closed", null);
        }
        if (mode != null) {
            // HOTSPOT maps to "web_hotspot" and every other mode to "web_wifi"; a null mode keeps
            // the previous label.
            analyticsMode = mode == WebShareMode.HOTSPOT ? "web_hotspot" : "web_wifi";
        }
        // The pending draft is kept but disarmed; a new visit does not publish it.
        selectionPublication = null;
        if (selectionDraft != null) selectionDraft.disarm();
        String visit = preparationVisit.begin();
        synchronized (serverLock) {
            navigationCycle++;
            servingPaused = true;
        }
        pendingBrowserConnections.clear();
        transferRoute.begin(generation);
        return visit;
    }

    /** Whether the given visit token is still the current preparation visit. */
    public boolean isPreparationVisit(@Nullable String visit) {
        assertMain();
        return preparationVisit.isCurrent(visit);
    }

    /**
     * The first call in a visit creates the visit's SelectionPublication; only source 1 attaches
     * the pending draft to it. After the start attempt, a non-1 source zeroes the publication.
     * Source 1 records the generation and pending count, so selectedItemCountForVisit reports them
     * and publishAuthorizedSelection can release the draft once a browser connects. Example: a
     * draft with 3 pending items at generation 5 is published as generation 5, count 3.
     */
    public void ensureStarted(@NonNull String visit, int sourceToken) {
        assertMain();
        if (!preparationVisit.isCurrent(visit)) return;
        SelectionPublication expected = selectionPublication;
        if (expected == null) {
            // Only source 1 may publish the pending selection draft.
            expected = new SelectionPublication(visit,
                    sourceToken == 1 ? selectionDraft : null);
            selectionPublication = expected;
        }
        // Must run before the publication is stamped, because a real restart clears the
        // publication and moves the generation forward.
        ensureStarted(visit);
        // Listeners run synchronously during the start, so the visit or publication may have
        // changed, or the service start may have failed and cleared startRequested.
        if (!preparationVisit.isCurrent(visit)
                || selectionPublication != expected
                || !startRequested
                || (snapshot.phase != Phase.STARTING && snapshot.phase != Phase.LISTENING)) {
            return;
        }
        if (sourceToken != 1) {
            clearSelectionPublication();
            return;
        }
        WebSelectionDraft draft = selectionDraft;
        if (draft == null || draft != expected.draft || draft.pendingCount() <= 0) return;
        expected.generation = generation;
        expected.count = draft.pendingCount();
    }

    /**
     * Does nothing while a start is already pending or listening. Otherwise it bumps the
     * generation and cycle, detaches the old server and replaces the transfer owner under the
     * lock, then announces STARTING and asks for the foreground service.
     */
    public void ensureStarted(@NonNull String visit) {
        assertMain();
        if (!preparationVisit.isCurrent(visit)) return;
        if (startRequested && (snapshot.phase == Phase.STARTING || snapshot.phase == Phase.LISTENING)) return;
        startRequested = true;
        WebShareServer oldServer;
        synchronized (serverLock) {
            generation++;
            navigationCycle++;
            servingPaused = true;
            oldServer = server;
            server = null;
            transferOwner.close();
            transferOwner = new WebShareTransferOwner(this::postTransfersChanged,
                    this::postTransferRequested,
                    () -> analyticsConnectionId,
                    () -> analyticsMode,
                    (event, fields) -> TransferAnalytics.record(context, event, fields),
                    this::receivedAppPackage);
            routes = null;
        }
        // Closing happens off the main thread; because the worker is single-threaded, it finishes
        // before any openNetwork queued later for the new generation.
        if (oldServer != null) worker.execute(oldServer::close);
        clearSelectionPublication();
        if (selectionDraft != null) selectionDraft.disarm();
        transferRoute.begin(generation);
        pendingBrowserConnections.clear();
        // Published before the service is requested, so listeners see STARTING even if the service
        // start throws right after.
        publish(new Snapshot(Phase.STARTING, -1, null));
        // Any RuntimeException from starting the service undoes the request and reports FAILED
        // with SERVICE_START.
        try {
            ContextCompat.startForegroundService(context,
                    new Intent(context, WebSharePreparationService.class));
        } catch (RuntimeException exception) {
            startRequested = false;
            publish(new Snapshot(Phase.FAILED, -1, "SERVICE_START"));
        }
    }

    public void stopPreparation(@NonNull String visit, boolean clearPendingSelection) {
        assertMain();
        if (!preparationVisit.isCurrent(visit)) {
            return;
        }
        stop(clearPendingSelection);
    }

    /**
     * Ends the visit, so later calls with its token are ignored. ownerService is cleared first so
     * the service's later serviceDestroyed call fails its owner check and does not repeat the
     * teardown. closeNetwork moves the generation forward, which drops all pending worker and
     * server work.
     */
    private void stop(boolean clearPendingSelection) {
        assertMain();
        preparationVisit.end();
        selectionPublication = null;
        startRequested = false;
        ownerService = null;
        releaseSelection(clearPendingSelection);
        closeHotspot(hotspotOwner);
        closeNetwork();
        context.stopService(new Intent(context, WebSharePreparationService.class));
    }

    /**
     * The listener gets the current snapshot at once, then replays of browser-connected and
     * pending-transfer events if navigation is live. Each replay re-checks membership and
     * liveness, because the earlier callback may have removed the listener or restarted the
     * session.
     */
    public void addListener(@NonNull Listener listener) {
        assertMain();
        if (listener == null) {
            throw new IllegalArgumentException("Listener required");
        }
        listeners.add(listener);
        listener.onStateChanged(snapshot);
        int requestedGeneration = generation;
        if (listeners.contains(listener) && navigationLive(requestedGeneration)) {
            if (transferRoute.hasBrowserConnected(requestedGeneration)) listener.onBrowserConnected();
            if (listeners.contains(listener) && navigationLive(requestedGeneration)
                    && transferRoute.hasPendingTransfer(requestedGeneration)) {
                listener.onTransferRequested();
            }
        }
    }

    public void removeListener(@NonNull Listener listener) {
        assertMain();
        listeners.remove(listener);
    }

    @NonNull
    public Snapshot snapshot() {
        assertMain();
        return snapshot;
    }

    @Nullable
    public String browserConnectionId() {
        assertMain();
        return navigationLive(generation) ? transferRoute.browserConnectionId(generation) : null;
    }

    public boolean hasPendingTransferRequest(@Nullable String connectionId) {
        assertMain();
        return isBrowserConnection(connectionId) && transferRoute.hasPendingTransfer(generation);
    }

    public boolean isBrowserConnection(@Nullable String connectionId) {
        assertMain();
        return navigationLive(generation)
                && transferRoute.matches(generation, connectionId);
    }

    /**
     * Unlike isBrowserConnection this does not require live navigation, so stopIfOwned also works
     * while serving is paused or not yet listening.
     */
    public boolean ownsBrowserConnection(@Nullable String connectionId) {
        assertMain();
        return transferRoute.owns(generation, connectionId);
    }

    public void stopIfOwned(@Nullable String connectionId) {
        assertMain();
        if (ownsBrowserConnection(connectionId)) {
            // Passing true revokes the pending selection draft instead of keeping it for a later
            // visit.
            stop(true);
        }
    }

    public void acknowledgeTransferRequest(@Nullable String connectionId) {
        assertMain();
        if (navigationLive(generation)) {
            transferRoute.acknowledgeTransfer(generation, connectionId);
        }
    }

    /**
     * Every attached listener shares one hotspot owner, created on first attach. The callbacks fan
     * out over a copy of the listener set and compare their attempt number with hotspotGeneration,
     * so events from a closed or replaced owner are ignored.
     */
    @NonNull
    public NativeHotspotOwner attachHotspotListener(@NonNull NativeHotspotOwner.Listener listener) {
        assertMain();
        if (listener == null) throw new IllegalArgumentException("Listener required");
        hotspotListeners.add(listener);
        if (hotspotOwner != null) return hotspotOwner;
        int attempt = ++hotspotGeneration;
        hotspotOwner = new NativeHotspotOwner(context, new NativeHotspotOwner.Listener() {
            @Override
            public void onStarted() {
                for (NativeHotspotOwner.Listener hotspotListener : new ArrayList<>(hotspotListeners)) {
                    // Checked on every iteration because a listener may close the hotspot during
                    // the fanout.
                    if (attempt != hotspotGeneration) return;
                    hotspotListener.onStarted();
                }
            }

            @Override
            public void onFailed(int reason) {
                if (attempt != hotspotGeneration) return;
                // Closing first moves hotspotGeneration forward, so the fanout compares against
                // the value after its own close, not the attempt number.
                closeHotspot(hotspotOwner);
                int current = hotspotGeneration;
                for (NativeHotspotOwner.Listener hotspotListener : new ArrayList<>(hotspotListeners)) {
                    // Stop if a listener closed or replaced the hotspot during this fanout.
                    if (current != hotspotGeneration) return;
                    hotspotListener.onFailed(reason);
                }
            }

            @Override
            public void onStopped() {
                if (attempt != hotspotGeneration) return;
                closeHotspot(hotspotOwner);
                int current = hotspotGeneration;
                for (NativeHotspotOwner.Listener hotspotListener : new ArrayList<>(hotspotListeners)) {
                    if (current != hotspotGeneration) return;
                    hotspotListener.onStopped();
                }
            }
        });
        return hotspotOwner;
    }

    public void detachHotspotListener(@Nullable NativeHotspotOwner.Listener listener) {
        assertMain();
        hotspotListeners.remove(listener);
    }

    /**
     * Acts only on the current owner, so closing a stale owner is a no-op. The field is cleared
     * and the generation bumped before close(), so callbacks fired during close see they are
     * stale.
     */
    public void closeHotspot(@Nullable NativeHotspotOwner owner) {
        assertMain();
        if (owner == null || hotspotOwner != owner) return;
        hotspotOwner = null;
        hotspotGeneration++;
        owner.close();
    }

    public int selectedItemCount() {
        assertMain();
        return selectionDraft == null ? 0 : selectionDraft.pendingCount();
    }

    /** Returns the larger of the pending draft count and the count published for this current visit. */
    public int selectedItemCountForVisit(@NonNull String visit) {
        assertMain();
        if (!preparationVisit.isCurrent(visit)) {
            return 0;
        }
        int published = 0;
        SelectionPublication publication = selectionPublication;
        if (publication != null && visit.equals(publication.visit)
                && publication.generation == generation) {
            published = publication.count;
        }
        return Math.max(selectedItemCount(), published);
    }

    public void armSelection() {
        assertMain();
        if (selectionDraft != null) selectionDraft.arm();
    }

    /** Pauses serving for the current generation if the given connection owns its navigation. */
    public void pauseServing(@Nullable String navigationId) {
        assertMain();
        if (!transferRoute.pause(generation, navigationId)) return;
        endCurrentConnection(navigationId, "closed", null);
        endCurrentConnection("closed", null);
        synchronized (serverLock) {
            servingPaused = true;
            navigationCycle++;
        }
        pendingBrowserConnections.clear();
    }

    /** Replaces the current selection draft with a retryable one, revoking the previous draft. */
    public boolean replaceSelectionDraft(@NonNull WebSelectionDraft candidate) {
        assertMain();
        if (candidate == null) throw new IllegalArgumentException("Selection draft required");
        if (!candidate.canRetry()) return false;
        if (selectionDraft != candidate) clearSelectionPublication();
        if (selectionDraft != null && selectionDraft != candidate) selectionDraft.revoke();
        selectionDraft = candidate;
        return true;
    }

    /**
     * Revokes the given draft even when it is not the current one; the session's field and
     * publication are cleared only when it is.
     */
    public void discardSelectionDraft(@Nullable WebSelectionDraft draft) {
        assertMain();
        if (draft == null) return;
        draft.revoke();
        if (selectionDraft == draft) {
            clearSelectionPublication();
            selectionDraft = null;
        }
    }

    /**
     * With clear true the draft is revoked and dropped; otherwise it is only disarmed and kept, so
     * a later visit can still use it.
     */
    private void releaseSelection(boolean clear) {
        clearSelectionPublication();
        if (selectionDraft == null) return;
        if (clear) {
            selectionDraft.revoke();
            selectionDraft = null;
        } else {
            selectionDraft.disarm();
        }
    }

    /**
     * Keeps the visit and draft but sets generation to -1, which no live generation matches, so
     * neither the count nor publishAuthorizedSelection accept it until ensureStarted stamps it
     * again.
     */
    private void clearSelectionPublication() {
        if (selectionPublication == null) return;
        selectionPublication.generation = -1;
        selectionPublication.count = 0;
    }

    /**
     * Runs when a browser connects. It publishes the draft only if source 1 stamped it for this
     * exact generation, the visit is still current and the draft is still the session's draft.
     */
    private void publishAuthorizedSelection(int requestGeneration) {
        SelectionPublication publication = selectionPublication;
        if (publication == null || publication.generation != requestGeneration
                || !preparationVisit.isCurrent(publication.visit)
                || publication.draft == null
                || publication.draft != selectionDraft) {
            return;
        }
        publication.draft.arm();
        consumePendingSelection();
    }

    /**
     * True means nothing is left pending or the selection was handed to the transfer owner. False
     * means the draft gave nothing, the owner refused it, or consuming failed; a failure also
     * revokes the draft.
     */
    public boolean consumePendingSelection() {
        assertMain();
        WebSelectionDraft draft = selectionDraft;
        if (draft == null) return true;
        try {
            SharedSelection selection = draft.consume();
            if (selection == null) return false;
            Runnable release = draft.takeReleaseAction();
            boolean admitted;
            try {
                admitted = transferOwner.register(selection, release);
            } catch (Throwable throwable) {
                WebSelectionDraft.releaseSafely(release);
                throw throwable;
            }
            if (!admitted) {
                WebSelectionDraft.releaseSafely(release);
            }
            if (!admitted) {
                return false;
            }
            // Clears the field only if no other draft was installed while this one was consumed.
            if (selectionDraft == draft) {
                selectionDraft = null;
            }
            notifyTransfersChanged();
            return true;
        } catch (IOException | RuntimeException exception) {
            draft.revoke();
            return false;
        }
    }

    @NonNull
    public WebTransferSnapshot transferSnapshot() {
        assertMain();
        return transferOwner.snapshot();
    }

    /**
     * Needs routes to exist; before routes are built, or after they are dropped, the cancel is
     * ignored.
     */
    public void cancelTask(@Nullable String handle) {
        assertMain();
        if (handle == null) return;
        WebShareRoutes currentRoutes = routes;
        if (currentRoutes != null && transferOwner.cancel(handle, currentRoutes)) {
            notifyTransfersChanged();
        }
    }

    /**
     * Returns false if the start was already withdrawn. The generation and owner are captured now,
     * so the worker opens the network for exactly this start and goes stale if another start
     * follows.
     */
    boolean serviceStarted(@NonNull WebSharePreparationService service) {
        assertMain();
        if (!startRequested) return false;
        ownerService = service;
        if (startingGeneration == generation) return true;
        int requestedGeneration = generation;
        WebShareTransferOwner owner = transferOwner;
        startingGeneration = requestedGeneration;
        worker.execute(() -> openNetwork(requestedGeneration, owner));
        return true;
    }

    /**
     * A failure from a service that is not the registered owner is ignored. closeNetwork's own
     * terminal post later republishes the same FAILED state; publish records analytics only when
     * phase or code changes, so nothing is counted twice.
     */
    void serviceStartFailed(@NonNull WebSharePreparationService service) {
        assertMain();
        if (!startRequested || (ownerService != null && ownerService != service)) return;
        ownerService = null;
        startRequested = false;
        releaseSelection(false);
        closeHotspot(hotspotOwner);
        closeNetwork(Phase.FAILED, "SERVICE_START");
        publish(new Snapshot(Phase.FAILED, -1, "SERVICE_START"));
    }

    /**
     * Only the registered owner service can tear the session down; keeps the pending draft,
     * disarmed.
     */
    void serviceDestroyed(@NonNull WebSharePreparationService service) {
        assertMain();
        if (ownerService != service) return;
        ownerService = null;
        startRequested = false;
        releaseSelection(false);
        closeHotspot(hotspotOwner);
        closeNetwork();
    }

    /**
     * Runs on the worker thread. Routes are built for the owner captured at start and installed
     * only if the generation is still current under the lock. A storage error posts FAILED with
     * STORAGE and does not bind a server.
     */
    private void openNetwork(int openingGeneration, @NonNull WebShareTransferOwner openingOwner) {
        if (!current(openingGeneration)) return;
        final WebShareRoutes opened;
        try {
            opened = WebShareRoutes.forGroups(openingOwner.groups(), uploadDirectory(context),
                    observerFor(openingGeneration, openingOwner));
            synchronized (serverLock) {
                if (!current(openingGeneration)) return;
                routes = opened;
            }
        } catch (IOException | RuntimeException exception) {
            main.post(() -> {
                if (current(openingGeneration)) {
                    publish(new Snapshot(Phase.FAILED, -1, "STORAGE"));
                }
            });
            return;
        }
        // Tracks root page requests so only a response from the current navigation cycle resumes serving.
        WebRootResponseTracker pageEntryTracker = new WebRootResponseTracker();
        // The handler re-checks the generation on every request, so a server that outlives its
        // start aborts connections instead of serving a closed session.
        WebShareServer opening = new WebShareServer(
                request -> {
                    if (!current(openingGeneration)) {
                        request.abortConnection();
                        throw new IOException("Web session is closed");
                    }
                    String target = request.target;
                    // Drops the query, so "/?x=1" is treated as the root page "/".
                    int query = target.indexOf('?');
                    if (query >= 0) target = target.substring(0, query);
                    boolean navigationEntry = "GET".equals(request.method) && "/".equals(target);
                    if (navigationEntry) {
                        synchronized (serverLock) {
                            if (!current(openingGeneration)) {
                                throw new IOException("Web session is closed");
                            }
                            // Tracked inside the lock so the cycle recorded here is the same value
                            // complete() compares against.
                            pageEntryTracker.track(request, navigationCycle);
                        }
                    }
                    // Assets are built per request with the current localization map, so refreshed
                    // strings apply from the next request.
                    WebPageAssets assets = WebPageAssets.fromAssets(path -> context.getAssets().open(
                            "webpage/" + path), localization);
                    // The favicon and /common/ files are served even while paused, so a fresh page
                    // load can get its static files.
                    if ("GET".equals(request.method)
                            && ("/favicon.ico".equals(target) || target.startsWith("/common/"))) {
                        return assets.staticAsset(target);
                    }
                    // While paused, only a new root page request is served.
                    if (servingPaused && !navigationEntry) {
                        request.abortConnection();
                        throw new IOException("Serving is paused");
                    }
                    if (navigationEntry) {
                        // Reuses the identity the browser already sent or makes a new one;
                        // onResponseWritten later reads it back from the request or the Set-Cookie
                        // header.
                        String existing = WebBrowserIdentity.fromRequest(request);
                        String browserId = existing == null
                                ? WebBrowserIdentity.generate()
                                : existing;
                        return assets.page(request.header("User-Agent"), browserId);
                    }
                    // beginPreparationVisit can replace the owner while this server runs; requests
                    // then go to routes of the current owner, built on first use.
                    WebShareRoutes current;
                    synchronized (serverLock) {
                        if (!current(openingGeneration)) {
                            throw new IOException("Web session is closed");
                        }
                        // Routes are null after beginPreparationVisit swapped the owner, so they
                        // are rebuilt lazily for the current owner with an observer bound to it.
                        if (routes == null) {
                            routes = WebShareRoutes.forGroups(transferOwner.groups(),
                                    uploadDirectory(context),
                                    observerFor(openingGeneration, transferOwner));
                        }
                        current = routes;
                    }
                    return current.handle(request);
                },
                new WebShareServer.Observer() {
                    // Only a 200 reply to a root page GET that the tracker matches to the current
                    // cycle resumes serving. The browser id is then registered on the main thread,
                    // or queued until LISTENING is published.
                    @Override
                    public void onResponseWritten(@NonNull HttpRequest request,
                                                  @NonNull WebReply reply) {
                        String target = request.target;
                        int query = target.indexOf('?');
                        if (query >= 0) target = target.substring(0, query);
                        if (reply.status != 200 || !"GET".equals(request.method) || !"/".equals(target)) {
                            return;
                        }
                        final int attemptCycle;
                        synchronized (serverLock) {
                            if (!current(openingGeneration)
                                    || !pageEntryTracker.complete(request, navigationCycle)) {
                                return;
                            }
                            attemptCycle = navigationCycle;
                            servingPaused = false;
                        }
                        String browserId = WebBrowserIdentity.fromRequest(request);
                        if (browserId == null) {
                            browserId = WebBrowserIdentity.fromSetCookie(
                                    reply.headers.get("Set-Cookie"));
                        }
                        if (browserId != null) {
                            String connectionId = browserId;
                            // attemptCycle drops the registration if a new navigation or pause
                            // began after this response was written.
                            main.post(() -> {
                                if (!current(openingGeneration)
                                        || attemptCycle != navigationCycle) return;
                                if (snapshot.phase != Phase.LISTENING) {
                                    pendingBrowserConnections.add(connectionId);
                                    return;
                                }
                                notifyBrowserConnected(openingGeneration, connectionId);
                            });
                        }
                    }

                    @Override
                    public void onListenerClosed() {
                        main.post(() -> {
                            if (current(openingGeneration) && snapshot.phase == Phase.LISTENING) {
                                publish(new Snapshot(Phase.FAILED, -1, "LISTENER_CLOSED"));
                            }
                        });
                    }
                });
        try {
            // Binds on every IPv4 interface, passing 8853 and 8854 as the port arguments; the port
            // actually bound is returned.
            int port = opening.start(InetAddress.getByName("0.0.0.0"), 8853, 8854);
            boolean stillCurrent;
            // The bind can take time, so the generation is checked again; a superseded server is
            // closed instead of installed.
            synchronized (serverLock) {
                stillCurrent = current(openingGeneration);
                if (stillCurrent) server = opening;
            }
            if (!stillCurrent) {
                opening.close();
                return;
            }
            // LISTENING is published only if the server is still listening once the post runs.
            // Liveness is checked again after publish because listeners may have stopped the
            // session, and only then are queued browser connections drained.
            main.post(() -> {
                if (current(openingGeneration) && opening.isListening()) {
                    publish(new Snapshot(Phase.LISTENING, port, null));
                    if (!current(openingGeneration)) return;
                    Set<String> pending = new LinkedHashSet<>(pendingBrowserConnections);
                    pendingBrowserConnections.clear();
                    for (String connectionId : pending) {
                        notifyBrowserConnected(openingGeneration, connectionId);
                    }
                }
            });
        } catch (IOException | RuntimeException exception) {
            opening.close();
            main.post(() -> {
                if (current(openingGeneration)) {
                    publish(new Snapshot(Phase.FAILED, -1, "BIND"));
                }
            });
        }
    }

    private void closeNetwork() {
        closeNetwork(Phase.CLOSED, null);
    }

    /**
     * Moves the generation forward so every captured worker, server and observer task goes stale,
     * then ends connection analytics and route state. The old server closes on the worker. The
     * terminal snapshot is posted only if no new start was requested meanwhile; for example, a
     * stop followed at once by ensureStarted leaves STARTING in place instead of CLOSED.
     */
    private void closeNetwork(@NonNull Phase terminal, @Nullable String code) {
        final int closingGeneration;
        WebShareServer oldServer;
        synchronized (serverLock) {
            generation++;
            closingGeneration = generation;
            navigationCycle++;
            servingPaused = true;
            oldServer = server;
            server = null;
            transferOwner.close();
            routes = null;
        }
        endCurrentConnection(terminal == Phase.FAILED ? "failed" : "closed", code);
        transferRoute.close();
        pendingBrowserConnections.clear();
        worker.execute(() -> {
            if (oldServer != null) oldServer.close();
            main.post(() -> {
                if (generation == closingGeneration && !startRequested) {
                    publish(new Snapshot(terminal, -1, code));
                }
            });
        });
    }

    /**
     * A generation counts only while a start is requested; after a stop even the latest generation
     * is not current.
     */
    private boolean current(int requestedGeneration) {
        return startRequested && generation == requestedGeneration;
    }

    /**
     * The route must accept the connection for this generation, or nothing is recorded. The
     * connection analytics are written first, the pending selection may be published, then
     * listeners are told, stopping if navigation stops being live partway through.
     */
    private void notifyBrowserConnected(int requestedGeneration, @NonNull String connectionId) {
        if (!current(requestedGeneration)
                || !transferRoute.browserConnected(requestedGeneration, connectionId)) {
            return;
        }
        analyticsConnectionId = connectionId;
        TransferAnalytics.record(context, TransferAnalytics.Event.WEB_SESSION_STATE,
                connectionId, analyticsMode, "client_connected", null);
        TransferAnalytics.record(context, TransferAnalytics.Event.CONNECT_RESULT,
                connectionId, "web_url", "success", null, null, analyticsMode, "receive",
                null, "none", "not_applicable", "none", "not_applicable", 2L);
        TransferAnalytics.record(context, TransferAnalytics.Event.PEER_IDENTIFIED,
                connectionId, "browser", "not_applicable", "browser_handshake", "not_applicable",
                "browser", 2L, "receive", analyticsMode, null);
        publishAuthorizedSelection(requestedGeneration);
        for (Listener listener : new ArrayList<>(listeners)) {
            if (!navigationLive(requestedGeneration)) return;
            if (listeners.contains(listener)) listener.onBrowserConnected();
        }
        notifyTransferRequested(requestedGeneration);
    }

    /**
     * Analytics are recorded only when phase or failure code changes, and never for IDLE; a FAILED
     * state also ends connection analytics. Terminal phases invalidate the selection publication.
     * Reaching LISTENING replays any pending transfer request to listeners.
     */
    private void publish(@NonNull Snapshot next) {
        if (next.phase != Phase.IDLE && (snapshot.phase != next.phase || !Objects.equals(
                snapshot.failureCode, next.failureCode))) {
            if (next.phase == Phase.FAILED) {
                endCurrentConnection("failed", next.failureCode);
            }
            TransferAnalytics.record(context, TransferAnalytics.Event.WEB_SESSION_STATE,
                    null, analyticsMode, TransferAnalytics.code(next.phase),
                    next.failureCode == null ? null : next.failureCode.toLowerCase(Locale.ROOT));
        }
        snapshot = next;
        if (next.phase == Phase.FAILED || next.phase == Phase.CLOSED) {
            clearSelectionPublication();
        }
        if (next.phase == Phase.FAILED) transferRoute.fail();
        else if (next.phase == Phase.CLOSED) transferRoute.close();
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onStateChanged(next);
        }
        if (next.phase == Phase.LISTENING) {
            notifyTransferRequested(generation);
        }
    }

    /**
     * Falls back to the last analytics connection id when the route lists none for this
     * generation.
     */
    private void endCurrentConnection(@NonNull String result, @Nullable String code) {
        List<String> ids = transferRoute.connectionIds(generation);
        if (ids.isEmpty() && analyticsConnectionId != null) {
            ids = Collections.singletonList(analyticsConnectionId);
        }
        for (String id : ids) endCurrentConnection(id, result, code);
    }

    /**
     * Each id is ended once. Only "closed" counts as success. Example: result "failed" with code
     * "BIND" records "bind" and error class technical_error, unless the analytics class treats
     * "bind" as ambiguous, in which case it is "unknown".
     */
    private void endCurrentConnection(@Nullable String id, @NonNull String result, @Nullable String code) {
        if (id == null || !endedAnalyticsConnections.add(id)) return;
        String normalized = code == null ? null : code.toLowerCase(Locale.ROOT);
        boolean success = "closed".equals(result);
        String errorClass = success ? "none" : TransferAnalytics.isAmbiguousErrorCode(normalized)
                ? "unknown" : "technical_error";
        TransferAnalytics.record(context, TransferAnalytics.Event.CONNECTION_END, id, result,
                normalized, errorClass, success ? "not_applicable" : "unknown",
                success ? "not_applicable" : "unknown",
                success ? "none" : normalized == null ? "unknown" : normalized,
                "not_applicable", 2L);
    }

    /** Reads the package name of a received APK archive; empty when it is not available. */
    @NonNull
    private String receivedAppPackage(@Nullable File file) {
        if (file == null || !file.isFile()
                || !file.getName().toLowerCase(Locale.ROOT).endsWith(".apk")) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
                    file.getAbsolutePath(), 0);
            return info != null && info.packageName != null ? info.packageName : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Navigation is live only for the current generation, after the page has unpaused serving and
     * while LISTENING is published.
     */
    private boolean navigationLive(int requestedGeneration) {
        return current(requestedGeneration)
                && !servingPaused
                && snapshot.phase == Phase.LISTENING;
    }

    /**
     * May be called off the main thread; the generation is captured at the call, so the post is
     * dropped if a restart happens before it runs.
     */
    private void postTransfersChanged() {
        int requestedGeneration = generation;
        main.post(() -> {
            if (current(requestedGeneration)) {
                notifyTransfersChanged();
            }
        });
    }

    /**
     * Dropped at once while paused, and checked again on the main thread against the cycle
     * captured here, so a request from a page that has since been navigated away is not reported.
     */
    private void postTransferRequested() {
        int requestedGeneration = generation;
        int requestedCycle = navigationCycle;
        if (servingPaused) {
            return;
        }
        main.post(() -> {
            if (!current(requestedGeneration)) return;
            if (servingPaused || requestedCycle != navigationCycle) return;
            if (transferRoute.requestTransfer(requestedGeneration)) {
                notifyTransferRequested(requestedGeneration);
            }
        });
    }

    /**
     * Stops the fanout as soon as navigation is not live or the pending request has been
     * acknowledged, possibly by an earlier listener.
     */
    private void notifyTransferRequested(int requestedGeneration) {
        for (Listener listener : new ArrayList<>(listeners)) {
            if (!navigationLive(requestedGeneration)
                    || !transferRoute.hasPendingTransfer(requestedGeneration)) return;
            if (listeners.contains(listener)) listener.onTransferRequested();
        }
    }

    /**
     * History calls are made on every event, even for a stale generation. Events for the transfer
     * owner captured at creation are forwarded only while the generation is current. A null client
     * id is passed straight to the owner without the check.
     */
    @NonNull
    private WebShareRoutes.Observer observerFor(int requestedGeneration,
                                                @NonNull WebShareTransferOwner ownerAtStart) {
        WebReceiveHistory history = new WebReceiveHistory(
                TransferHistoryStore.getInstance(context), this::receivedAppPackage);
        return new WebShareRoutes.Observer() {
            @Override
            public void onRequestClient(@Nullable String clientId) {
                if (clientId == null) {
                    ownerAtStart.onRequestClient(null);
                    return;
                }
                forward(() -> ownerAtStart.onRequestClient(clientId));
            }

            @Override
            public void onInboundBatchDeclared(@NonNull String batchId,
                                               @NonNull List<WebShareRoutes.BatchItem> items) {
                forward(() -> ownerAtStart.onInboundBatchDeclared(batchId, items));
            }

            @Override
            public void onInboundDeclared(@NonNull String id, @NonNull String name, long totalBytes) {
                forward(() -> ownerAtStart.onInboundDeclared(id, name, totalBytes));
            }

            @Override
            public void onInboundDeclaration(@NonNull String id,
                                             @NonNull String name,
                                             long totalBytes,
                                             int revision,
                                             boolean failed) {
                forward(() -> ownerAtStart.onInboundDeclaration(
                        id, name, totalBytes, revision, failed));
            }

            @Override
            public void onAttemptStarted(@Nullable String batchId,
                                         @NonNull String id,
                                         @NonNull String name,
                                         @NonNull java.io.File file,
                                         boolean receiving,
                                         @NonNull WebTransferControl control) {
                history.onAttemptStarted(batchId, id, name, file, receiving, control);
                forward(() -> ownerAtStart.onAttemptStarted(batchId, id, name, file, receiving, control));
            }

            @Override
            public void onInboundStored(@NonNull String id, @NonNull MultipartUpload.ReceivedFile file)
                    throws IOException {
                history.onInboundStored(id, file);
                forward(() -> ownerAtStart.onInboundStored(id, file));
            }

            @Override
            public void onInboundFailed(@NonNull String id) {
                history.onInboundFailed(id);
                forward(() -> ownerAtStart.onInboundFailed(id));
            }

            @Override
            public void onInboundFailed(@NonNull String id, @NonNull String errorCode) {
                history.onInboundFailed(id);
                forward(() -> ownerAtStart.onInboundFailed(id, errorCode));
            }

            @Override
            public void onInboundCancelled(@NonNull String id) {
                history.onInboundCancelled(id);
                forward(() -> ownerAtStart.onInboundCancelled(id));
            }

            @Override
            public void onOutboundCancelled(@NonNull String groupId, @NonNull String itemId) {
                forward(() -> ownerAtStart.onOutboundCancelled(groupId, itemId));
            }

            @Override
            public void onCancelRequested(@NonNull String groupId, @NonNull String itemId) {
                forward(() -> ownerAtStart.onCancelRequested(groupId, itemId));
            }

            @Override
            public void onCancelFinished(@NonNull String groupId, @NonNull String itemId, boolean accepted) {
                forward(() -> ownerAtStart.onCancelFinished(groupId, itemId, accepted));
            }

            // Runs the action while holding serverLock, the same lock used when the owner is
            // closed and replaced, so an event either reaches the owner before that close or is
            // dropped.
            private void forward(@NonNull Runnable action) {
                synchronized (serverLock) {
                    if (current(requestedGeneration)) action.run();
                }
            }
        };
    }

    /**
     * Builds the keyed strings the page assets substitute, then publishes an unmodifiable copy
     * through the volatile field for request threads.
     */
    private void refreshLocalization(@NonNull Context languageContext) {
        Map<String, String> localized = new LinkedHashMap<>();
        localized.put("select_files", languageContext.getString(R.string.webpage_select_files));
        localized.put("history", languageContext.getString(R.string.webpage_history));
        localized.put("web_down_hint", languageContext.getString(R.string.webpage_web_down_hint));
        localized.put("drag_files", languageContext.getString(R.string.webpage_drag_files));
        localized.put("or", languageContext.getString(R.string.webpage_or));
        localized.put("no_task", languageContext.getString(R.string.webpage_no_task));
        localized.put("receive", languageContext.getString(R.string.webpage_receive));
        localized.put("send", languageContext.getString(R.string.webpage_send));
        localization = Collections.unmodifiableMap(localized);
    }

    /**
     * Takes one owner snapshot and gives that same instance to every listener, iterating over a
     * copy so listeners may unregister during the call.
     */
    private void notifyTransfersChanged() {
        assertMain();
        WebTransferSnapshot snapshot = transferOwner.snapshot();
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onTransfersChanged(snapshot);
        }
    }

    /**
     * Uploads go to a hidden ".webshare" folder inside the receive directory. If mkdirs fails but
     * the folder exists, for example because it was created in the meantime, the folder is still
     * used.
     */
    @NonNull
    private static File uploadDirectory(@NonNull Context context) throws IOException {
        File receive = StorageLocationVolumes.receiveDirectory(context);
        File directory = new File(receive, ".webshare");
        if (directory.exists()) {
            if (!directory.isDirectory() || !directory.canWrite()) {
                throw new IOException("Web upload directory is not writable");
            }
        } else if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Unable to create Web upload directory");
        }
        return directory;
    }

    /**
     * Enforces the main-thread rule that the session's unsynchronized state relies on.
     */
    private static void assertMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Call Web Share preparation on main thread");
        }
    }

    /**
     * Prints phase, failure and flags, then the server's own diagnostics or "absent" when no
     * server is installed.
     */
    void dumpDiagnostics(@NonNull PrintWriter writer) {
        Snapshot current = snapshot;
        writer.println("web.phase=" + current.phase() + " failure=" + current.failureCode()
                + " startRequested=" + startRequested + " servingPaused=" + servingPaused);
        writer.flush();
        WebShareServer opening = server;
        if (opening == null) writer.println("web.listener=absent");
        else opening.dumpDiagnostics(writer);
    }

    /**
     * Ties a visit to the draft it may publish; generation -1 means nothing is published, and
     * count is the number of pending items when it was stamped.
     */
    private static final class SelectionPublication {
        final String visit;
        final WebSelectionDraft draft;
        int generation = -1;
        int count;

        SelectionPublication(@NonNull String visit, @Nullable WebSelectionDraft draft) {
            this.visit = visit;
            this.draft = draft;
        }
    }
}
