/*
 * Coordinates one device-to-device connection at a time for the app, whether this device hosts a
 * receive network or joins a sender's network, and owns the resulting TransferSession.
 * startReceiving and connectTo bump a shared generation counter, reset state, wait for the
 * previous joiner and receiver to finish closing through closeNetworkOwners, and only then start a
 * new controller; callbacks carrying an older generation drop themselves. Public entry points
 * repost to the main looper, and transfer-thread events reach shared fields through main.post or
 * CoalescedProgress. sendSelected runs a sequential send batch on its own executor, while the
 * listener from transferListener feeds batch state, analytics and registered observers.
 */
package com.share.anyshare.it;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import com.share.anyshare.it.analytics.NativeBatchAnalytics;
import com.share.anyshare.it.analytics.TransferAnalytics;
import com.share.anyshare.it.connection.ConnectionDescriptor;
import com.share.anyshare.it.connection.JoinController;
import com.share.anyshare.it.connection.LocalHotspotReceiveController;
import com.share.anyshare.it.connection.ReceiveAttempt;
import com.share.anyshare.it.connection.ReceiveController;
import com.share.anyshare.it.connection.SenderConnectionFailure;
import com.share.anyshare.it.connection.TransferPower;
import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.history.TransferHistoryStore;
import com.share.anyshare.it.history.TransferRecord;
import com.share.anyshare.it.media.AndroidMediaScanAdapter;
import com.share.anyshare.it.settings.storage.StorageLocationVolumes;
import com.share.anyshare.it.shareit.AndroidTransferQr;
import com.share.anyshare.it.shareit.ShareitHostReceiver;
import com.share.anyshare.it.shareit.ShareitTransferState;
import com.share.anyshare.it.transfer.PeerIdentity;
import com.share.anyshare.it.transfer.SendSelectionPreflight;
import com.share.anyshare.it.transfer.TransferBatch;
import com.share.anyshare.it.transfer.TransferConnectException;
import com.share.anyshare.it.transfer.TransferHandle;
import com.share.anyshare.it.transfer.TransferItem;
import com.share.anyshare.it.transfer.TransferListener;
import com.share.anyshare.it.transfer.TransferReceipt;
import com.share.anyshare.it.transfer.TransferSession;
import com.share.anyshare.it.transferui.CoalescedProgress;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.SocketFactory;

/**
 * The constructor is private, so callers reach the single instance through get(), which binds it
 * to the application context.
 */
public final class ConnectionRuntime {
    /**
     * IDLE after stopReceiving or cancelConnecting, PREPARING while network owners are torn down
     * and rebuilt, READY once a receive QR is published or a receiver keeps listening after a peer
     * left, CONNECTED once a native session or ShareIT peer is admitted, FAILED with failure set
     * and, for send attempts, senderFailure.
     */
    public enum State { IDLE, PREPARING, READY, CONNECTED, FAILED }

    /**
     * Receives the triple of state, descriptor and failure each time notifyObservers runs, plus
     * one snapshot posted to the main looper when the observer is added.
     */
    public interface Observer {
        void onConnectionChanged(State state, ConnectionDescriptor descriptor,
                                 ReceiveController.Failure failure);
    }

    /**
     * Created lazily inside the synchronized get, so concurrent first calls still share one
     * object.
     */
    private static ConnectionRuntime instance;

    private final Context context;
    /**
     * Handler for the main looper; entry points repost here and transfer-thread callbacks hop here
     * before they touch connection fields.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Progress, cancelling and finish events arrive on transfer threads; CoalescedProgress merges
     * them per session and item and delivers the resulting work through main::post.
     */
    private final CoalescedProgress progressDispatch =
            new CoalescedProgress(main::post);
    /**
     * Copy-on-write so notifyObservers can iterate while an observer adds or removes itself from
     * inside its callback.
     */
    private final CopyOnWriteArraySet<Observer> observers = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<TransferListener> transferObservers =
            new CopyOnWriteArraySet<>();
    /**
     * Single thread for TransferSession.connect and every close call, so closes run in submission
     * order without blocking the main looper.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Send batches block in awaitTerminal for each item, so they get their own thread; connects
     * and closes queued on io are not held behind a waiting batch.
     */
    private final ExecutorService batchIo = Executors.newSingleThreadExecutor();
    /**
     * Concurrent map because onBatchStarted, onBatchCompleted and onBatchFailed write it directly
     * on transfer threads, while the query methods read it from callers.
     */
    private final ConcurrentHashMap<TransferSession, ReceiveBatch> receiveBatches =
            new ConcurrentHashMap<>();
    /**
     * Weak keys, so an analytics entry alone does not keep a finished TransferSession reachable;
     * the map is not synchronized, and most of its reads and writes are made from posts to the
     * main looper.
     */
    private final Map<TransferSession, AnalyticsConnection> analyticsSessions =
            new WeakHashMap<>();
    /**
     * Acquired when a native session or ShareIT peer becomes connected and closed when the session
     * is closed, lost, or the ShareIT transfer reaches a terminal phase.
     */
    private final TransferPower transferPower;

    /**
     * Volatile because state() may be read from any thread, while writes come from the connection
     * flow.
     */
    private volatile State state = State.IDLE;
    /**
     * The live receive controller of the current attempt; cleared by closeReceiver before its
     * close completes.
     */
    private ReceiveAttempt receiver;
    /**
     * The live join controller of a send attempt; cleared by closeJoiner before its close
     * completes.
     */
    private JoinController joiner;
    /**
     * A receiver whose close is still pending; a later closeReceiver call closes it again and
     * waits on its confirmation.
     */
    private ReceiveAttempt closingReceiver;
    /**
     * A joiner whose close is still pending, reused by closeJoiner in the same way as
     * closingReceiver.
     */
    private JoinController closingJoiner;
    /**
     * For sends, the descriptor passed to connectTo; for receives, the one reported by onReady.
     * The ShareIT listener compares it by identity to detect a newer network.
     */
    private ConnectionDescriptor descriptor;
    /**
     * The connected peer used for sending and cancelling; set to null when it closes, while
     * connectionSession keeps pointing at it.
     */
    private volatile TransferSession session;
    /**
     * Present only while a Wi-Fi Direct receive network on API 29 or later hosts the ShareIT
     * listener.
     */
    private ShareitHostReceiver shareitReceiver;
    /**
     * The session of the current connection; unlike session it survives the peer's disconnect, so
     * disconnect(owner) can still match it, and it is cleared by the next attempt or
     * stopReceiving.
     */
    private TransferSession connectionSession;
    /**
     * QR text for the current receive network; null while no network is published or once a
     * ShareIT peer takes it.
     */
    private String receiveQr;
    /**
     * Set once a ShareIT peer is admitted; from then on native sessions are closed on arrival and
     * network loss is forwarded to the ShareIT receiver instead of failing the attempt.
     */
    private boolean shareitConnected;
    /**
     * Guarded by the instance lock; replaced wholesale by setSelected or setSelectedEntries and
     * copied on read.
     */
    private List<File> selected = Collections.emptyList();
    /**
     * Maps a selection source key to an app package name; sendSelected looks it up by file path.
     */
    private Map<String, String> selectedAppPackages = Collections.emptyMap();
    /**
     * The current or most recent send batch; it is not cleared when the batch ends, so the batch
     * getters keep reporting the last outcome until a new attempt or batch replaces it.
     */
    private volatile SendBatch sendBatch;
    /**
     * Why the last attempt failed; null while preparing or connected.
     */
    private ReceiveController.Failure failure;
    /**
     * Detailed cause for a failed send attempt; volatile because senderFailure() may be polled off
     * the main looper.
     */
    private volatile SenderConnectionFailure senderFailure;
    /**
     * Analytics record for a send attempt that has started but has no session yet;
     * finishAnalyticsAttempt or a successful connect consumes it.
     */
    private AnalyticsConnection analyticsAttempt;
    /**
     * True while the current attempt came from connectTo; failSender and cancelConnecting act only
     * then, and a lost session is reported as a sender failure.
     */
    private boolean sendingConnection;
    /**
     * Incremented by each new attempt and by failSender, cancelConnecting and stopReceiving;
     * callbacks capture the value they started with and return early once it has moved on.
     */
    private volatile int generation;

    private ConnectionRuntime(Context context) {
        // Keeps the application context so the long-lived singleton does not hold an Activity.
        this.context = context.getApplicationContext();
        transferPower = new TransferPower(this.context);
    }

    /**
     * The first caller's context is used; contexts passed later are ignored once the instance
     * exists.
     */
    public static synchronized ConnectionRuntime get(Context context) {
        if (instance == null) {
            instance = new ConnectionRuntime(context);
        }
        return instance;
    }

    /**
     * Creates a random UUID on the first call and stores it under "id" in the "local_identity"
     * preferences; later calls reuse it. The method is synchronized so two concurrent first calls
     * on this instance do not create two ids.
     */
    public synchronized PeerIdentity identity() {
        SharedPreferences prefs = context.getSharedPreferences("local_identity", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next call already sees the id.
            prefs.edit().putString("id", id).apply();
        }
        // The display name is read from ProfileStore on every call, so a renamed profile shows up
        // in the next session that is started.
        return new PeerIdentity(id, new ProfileStore(context).name(), "com.anyshare.share.lite");
    }

    public File receiveDirectory() {
        return StorageLocationVolumes.receiveDirectory(context);
    }

    public void addObserver(Observer observer) {
        // Added first so the posted check below sees it unless it is removed before the post runs.
        observers.add(observer);
        // The initial snapshot is posted rather than delivered inline, so the caller finishes
        // registering before its first callback.
        main.post(() -> {
            // An observer removed before this post runs receives nothing.
            if (observers.contains(observer)) {
                observer.onConnectionChanged(state, descriptor, failure);
            }
        });
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    public void addTransferObserver(TransferListener observer) {
        transferObservers.add(observer);
    }

    public void removeTransferObserver(TransferListener observer) {
        transferObservers.remove(observer);
    }

    public TransferSession session() {
        return session;
    }

    public void cancelItem(TransferSession owner, String itemId, TransferItem.Direction direction) {
        // Ignores cancels aimed at an earlier session or at one that already left CONNECTED, so a
        // stale UI row cannot act on a different connection.
        if (owner == null || owner != session
                || owner.getState() != TransferSession.State.CONNECTED) {
            return;
        }
        owner.cancel(itemId, direction);
    }

    public TransferSession connectionSession() {
        return connectionSession;
    }

    public State state() {
        return state;
    }

    String receiveQr() {
        return receiveQr;
    }

    ShareitHostReceiver incomingShareit() {
        // The ShareIT receiver is exposed only after a peer was admitted through onConnected;
        // while it is only listening, callers get null.
        return shareitConnected ? shareitReceiver : null;
    }

    public SenderConnectionFailure senderFailure() {
        return senderFailure;
    }

    public synchronized void setSelected(List<File> files) {
        // Plain files carry no package information, so the package map is reset along with the
        // selection.
        selected = new ArrayList<>(files);
        selectedAppPackages = Collections.emptyMap();
    }

    public synchronized void setSelectedEntries(List<FileEntry> entries) {
        // Keeps entry order; each entry contributes its file, and the package map is rebuilt from
        // the same entries.
        List<File> files = new ArrayList<>(entries.size());
        for (FileEntry entry : entries) files.add(entry.file);
        selected = files;
        selectedAppPackages = appPackagesBySource(entries);
    }

    public synchronized List<File> selectedFiles() {
        // Returns a read-only copy, so later selection changes do not show through to a batch
        // already running.
        return Collections.unmodifiableList(new ArrayList<>(selected));
    }

    private synchronized Map<String, String> selectedAppPackages() {
        // Copied under the lock so the send batch thread reads a stable map.
        return new HashMap<>(selectedAppPackages);
    }

    /**
     * For each entry with a non-empty package name, every one of its selection sources is mapped
     * to that package. Example: an entry with package "p" and sources keyed k1 and k2 yields {k1:
     * p, k2: p}; entries without a package add nothing, and a key seen twice keeps the later
     * entry's package.
     */
    static Map<String, String> appPackagesBySource(List<FileEntry> entries) {
        Map<String, String> packages = new HashMap<>();
        for (FileEntry entry : entries) {
            if (entry.packageName == null || entry.packageName.isEmpty()) continue;
            for (FileEntry source : entry.selectionSources()) {
                packages.put(source.key, entry.packageName);
            }
        }
        return packages;
    }

    /**
     * Starts hosting a receive network. Calls from other threads are reposted to the main looper;
     * the method then resets state, publishes PREPARING, waits for older network owners to close,
     * and builds the receiver. preferHighSpeed reaches only the ReceiveController path.
     */
    public void startReceiving(boolean preferHighSpeed) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> startReceiving(preferHighSpeed));
            return;
        }
        // Claims a new generation before any teardown so callbacks of the previous attempt are
        // dropped from here on.
        int attemptGeneration = ++generation;
        // An unfinished send attempt is recorded as cancelled before its fields are cleared.
        finishAnalyticsAttempt("cancelled", null);
        sendingConnection = false;
        senderFailure = null;
        // Closes the previous peer with the CANCELLED reason and marks any running send batch as
        // failed.
        closeSession();
        sendBatch = null;
        receiveBatches.clear();
        connectionSession = null;
        descriptor = null;
        failure = null;
        state = State.PREPARING;
        notifyObservers();
        // An observer notified of PREPARING may have started another attempt synchronously; in
        // that case this one stops here.
        if (generation != attemptGeneration) return;
        // Deferred until the previous joiner and receiver report closed, and it checks the
        // generation again in case another attempt began in the meantime.
        Runnable start = () -> {
            if (generation != attemptGeneration) return;
            TransferAnalytics.record(context, TransferAnalytics.Event.RECEIVE_READY, "preparing", null);
            // One admission object per attempt, shared by the native and ShareIT paths so
            // whichever peer type is admitted first blocks the other.
            ReceiveAdmission admission = new ReceiveAdmission();
            ReceiveController.Listener listener = new ReceiveController.Listener() {
                // Native-only network: the descriptor becomes current and its native-only QR is
                // published, which moves PREPARING to READY.
                @Override
                public void onReady(ConnectionDescriptor ready) {
                    if (generation != attemptGeneration) return;
                    descriptor = ready;
                    publishReceiveQr(AndroidTransferQr.encodeNativeOnly(ready));
                }

                // On Wi-Fi Direct with API 29 or later the QR is withheld until the ShareIT
                // receiver is listening; other modes and older releases fall back to the
                // native-only onReady.
                @Override
                public void onReady(ConnectionDescriptor ready, Inet4Address address, String interfaceName) {
                    if (generation != attemptGeneration) {
                        return;
                    }
                    if (ready.mode == ConnectionDescriptor.Mode.WIFI_DIRECT
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        descriptor = ready;
                        startShareitReceiver(attemptGeneration, ready, address, interfaceName, admission);
                        return;
                    }
                    onReady(ready);
                }

                // Called for each native peer before onSession; it fails once the generation
                // moved, a ShareIT peer was admitted, or a native peer is still connected.
                @Override
                public boolean tryAdmitNativeSession(TransferSession peer) {
                    return generation == attemptGeneration && admission.nativePeer(peer);
                }

                // A ShareIT peer that is already connected keeps the attempt CONNECTED and is only
                // told the network went away; otherwise the ShareIT host and any session are
                // closed and the attempt becomes FAILED with errorKind.
                @Override
                public void onFailure(ReceiveController.Failure errorKind) {
                    if (generation != attemptGeneration) return;
                    receiveQr = null;
                    if (shareitConnected) {
                        shareitReceiver.networkLost();
                        return;
                    }
                    disposeShareitReceiver();
                    closeSession("TRANSFER_FAILED");
                    descriptor = null;
                    failure = errorKind;
                    state = State.FAILED;
                    TransferAnalytics.record(context, TransferAnalytics.Event.RECEIVE_READY, "failed",
                            TransferAnalytics.code(errorKind));
                    notifyObservers();
                }

                // Intentionally empty: startReceiving already published PREPARING.
                @Override
                public void onPreparing() {
                }

                // Ignored while a native session exists. Otherwise the published QR is withdrawn
                // and the attempt returns to PREPARING with no failure, waiting for the controller
                // to report ready again.
                @Override
                public void onUnavailable() {
                    if (generation != attemptGeneration || session != null) return;
                    receiveQr = null;
                    if (shareitConnected) {
                        shareitReceiver.networkLost();
                        return;
                    }
                    disposeShareitReceiver();
                    descriptor = null;
                    state = State.PREPARING;
                    TransferAnalytics.record(context, TransferAnalytics.Event.RECEIVE_READY, "preparing", null);
                    notifyObservers();
                }

                // Adopts a native peer as the session. Stale, ShareIT-occupied or unconnected
                // peers are closed on io instead, and a second peer is refused while the current
                // session is still connected.
                @Override
                public void onSession(TransferSession peer) {
                    if (generation != attemptGeneration
                                || shareitConnected
                                || peer.getState() != TransferSession.State.CONNECTED) {
                        // Closing runs on io so any blocking close does not stall the caller.
                        io.execute(peer::close);
                        return;
                    }
                    if (session != null
                                && session.getState() == TransferSession.State.CONNECTED) {
                        // Native receive admits one connected peer at a time.
                        io.execute(peer::close);
                        return;
                    }
                    session = peer;
                    connectionSession = peer;
                    // Receivers do not know how the sender found them, so the method is "unknown";
                    // the correlation id is derived from the current descriptor's token when there
                    // is one.
                    AnalyticsConnection analyticsConnection = new AnalyticsConnection("unknown",
                            ReceiveModePreferences.mode(context), "receive",
                            descriptor == null ? null
                                    : TransferAnalytics.sessionFingerprint(descriptor.token));
                    recordConnection(analyticsConnection, "started", null);
                    // Records success and peer identity, and registers the session in
                    // analyticsSessions so later batch events find it.
                    acceptAnalyticsSession(peer, analyticsConnection);
                    transferPower.acquire();
                    state = State.CONNECTED;
                    notifyObservers();
                }
            };
            // The mode stored by ReceiveModePreferences chooses between the local hotspot
            // controller and the default ReceiveController.
            if (ReceiveModePreferences.mode(context) == ConnectionDescriptor.Mode.LOCAL_HOTSPOT) {
                receiver = new LocalHotspotReceiveController(context, identity(), receiveDirectory(),
                        new ProfileStore(context).avatar(), listener, transferListener());
            } else {
                receiver = new ReceiveController(context, identity(), receiveDirectory(),
                        preferHighSpeed, new ProfileStore(context).avatar(), listener,
                        transferListener());
            }
            // Completion of start is reported back through the listener above, never through a
            // return value.
            receiver.start();
        };
        // A new host must not bind while the previous join/receive network is still closing.
        closeNetworkOwners((Consumer<Boolean>) clean -> {
            // Another attempt may have begun while the old owners were closing.
            if (generation != attemptGeneration) return;
            // An owner whose cleanup is not confirmed may still hold the radio, so the receive
            // attempt fails as BUSY instead of starting.
            if (!clean) {
                // Cleanup may still own the radio; do not open a second receiver.
                failure = ReceiveController.Failure.BUSY;
                state = State.FAILED;
                TransferAnalytics.record(context, TransferAnalytics.Event.RECEIVE_READY, "failed", "busy");
                notifyObservers();
                return;
            }
            start.run();
        });
    }

    /**
     * Only PREPARING becomes READY here, recording the ready event once; in READY the new QR
     * simply replaces the old one, as when ShareIT fails and the native-only code is published
     * again.
     */
    private void publishReceiveQr(String qr) {
        receiveQr = qr;
        if (state == State.PREPARING) {
            state = State.READY;
            TransferAnalytics.record(context, TransferAnalytics.Event.RECEIVE_READY, "ready", null);
        }
        notifyObservers();
    }

    /**
     * Hosts a ShareIT receiver on the same Wi-Fi Direct address and interface as the native
     * receiver. Its callbacks check current() so a receiver left over from an older attempt or
     * network cannot change state.
     */
    private void startShareitReceiver(
            int attemptGeneration, ConnectionDescriptor networkDescriptor,
            Inet4Address address, String interfaceName, ReceiveAdmission admission) {
        shareitReceiver = new ShareitHostReceiver(
                context, identity().getDisplayName(), receiveDirectory(),
                address, interfaceName, new ShareitHostReceiver.Listener() {
            // Besides the generation, the descriptor must still be the same object this receiver
            // was built for, so a newer onReady for a rebuilt network silences these callbacks.
            private boolean current() {
                return generation == attemptGeneration && shareitReceiver != null && descriptor == networkDescriptor;
            }

            // The QR is published only once ShareIT is listening, and it encodes both paths
            // together with the high-speed capability flag.
            @Override
            public void onListening() {
                if (!current()) return;
                publishReceiveQr(AndroidTransferQr.encode(networkDescriptor,
                        ReceiveController.supportsHighSpeed(context)));
            }

            // Admits a ShareIT peer only while the native receiver still listens and no native
            // peer is connected. Native session fields are cleared and the QR withdrawn; this
            // method does not notify observers itself, while onChanged notifies on each change
            // once shareitConnected is set.
            @Override
            public boolean onConnected() {
                if (!current() || receiver == null || !receiver.isListening() || !admission.shareitPeer()) return false;
                session = null;
                connectionSession = null;
                shareitConnected = true;
                receiveQr = null;
                state = State.CONNECTED;
                // Held until the ShareIT transfer reaches a terminal phase.
                transferPower.acquire();
                return true;
            }

            // After admission, any terminal phase releases the power hold and closes the native
            // receiver, with observers notified on every change. Before admission, a FAILED phase
            // drops ShareIT and republishes the native-only QR so native senders can still
            // connect.
            @Override
            public void onChanged() {
                if (!current()) return;
                ShareitTransferState.Phase phase = shareitReceiver.snapshot().phase;
                if (shareitConnected) {
                    if (phase == ShareitTransferState.Phase.COMPLETE
                            || phase == ShareitTransferState.Phase.CANCELED
                            || phase == ShareitTransferState.Phase.FAILED) {
                        transferPower.close();
                        closeReceiver(cleanupConfirmed -> { });
                    }
                    notifyObservers();
                } else if (phase == ShareitTransferState.Phase.FAILED) {
                    disposeShareitReceiver();
                    publishReceiveQr(AndroidTransferQr.encodeNativeOnly(networkDescriptor));
                }
            }
        });
        shareitReceiver.start();
    }

    /**
     * Fields are cleared before close, so callbacks raised during close fail current() and cannot
     * republish or change state.
     */
    private void disposeShareitReceiver() {
        ShareitHostReceiver disposed = shareitReceiver;
        shareitReceiver = null;
        shareitConnected = false;
        receiveQr = null;
        if (disposed != null) disposed.close();
    }

    /**
     * Used when the caller has no transport label for analytics.
     */
    public void connectTo(ConnectionDescriptor descriptor) {
        connectTo(descriptor, "unknown");
    }

    /**
     * Joins the network described by descriptor and opens a session to its host. Calls from other
     * threads are reposted to the main looper; a null descriptor throws there.
     */
    public void connectTo(ConnectionDescriptor descriptor, String transport) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> connectTo(descriptor, transport));
            return;
        }
        if (descriptor == null) {
            throw new IllegalArgumentException("Connection required");
        }
        // The new generation invalidates callbacks of any earlier receive or send attempt before
        // the teardown below.
        int attemptGeneration = ++generation;
        finishAnalyticsAttempt("cancelled", null);
        closeSession();
        // The analytics attempt is created before the network is joined, so the started event and
        // any later failure or cancel share one id.
        analyticsAttempt = new AnalyticsConnection(transport, descriptor.mode, "send",
                TransferAnalytics.sessionFingerprint(descriptor.token));
        recordConnection(analyticsAttempt, "started", null);
        sendBatch = null;
        receiveBatches.clear();
        connectionSession = null;
        // Set before waiting on closeNetworkOwners so cancelConnecting can abort this attempt even
        // while cleanup is still pending.
        sendingConnection = true;
        this.descriptor = descriptor;
        failure = null;
        senderFailure = null;
        state = State.PREPARING;
        notifyObservers();
        // An observer reacting to PREPARING may already have replaced this attempt.
        if (generation != attemptGeneration) return;
        Runnable start = () -> {
            // sendingConnection is rechecked because a receive or stop call clears it, and the
            // generation alone may not be the only signal the runnable sees.
            if (generation != attemptGeneration || !sendingConnection) return;
            joiner = new JoinController(context, new JoinController.Listener() {
                // Intentionally empty: PREPARING was published before joining.
                @Override
                public void onPreparing() {
                }

                // Connects over the joined network on io using the joiner's SocketFactory, then
                // returns to the main looper to adopt or discard the result; a connect exception
                // is mapped by connectFailure and reported through failSender.
                @Override
                public void onAvailable(SocketFactory factory) {
                    if (generation != attemptGeneration || !sendingConnection) return;
                    io.execute(() -> {
                        TransferSession candidate = null;
                        try {
                            final File receivePath;
                            // A storage fault is wrapped with the STORAGE stage so it is reported
                            // apart from socket errors.
                            try {
                                receivePath = receiveDirectory();
                            } catch (RuntimeException storageFault) {
                                throw TransferConnectException.at(
                                        TransferConnectException.Stage.STORAGE, storageFault);
                            }
                            // The descriptor's token and peerId go to TransferSession.connect
                            // along with this device's identity; the received-files directory is
                            // passed too because the session can receive as well as send.
                            candidate = TransferSession.connect(
                                    new InetSocketAddress(descriptor.host, descriptor.port),
                                    identity(), descriptor.token, receivePath,
                                    transferListener(), factory, descriptor.peerId);
                            TransferSession authenticated = candidate;
                            // Adoption happens on the main looper, where the generation check is
                            // meaningful; a stale result is closed on io.
                            main.post(() -> {
                                if (generation != attemptGeneration || !sendingConnection) {
                                    io.execute(authenticated::close);
                                    return;
                                }
                                // A session that came back but is no longer connected is treated
                                // as closed by the peer.
                                if (authenticated.getState() != TransferSession.State.CONNECTED) {
                                    io.execute(authenticated::close);
                                    failSender(attemptGeneration, ReceiveController.Failure.LISTEN,
                                            SenderConnectionFailure.of(
                                                    SenderConnectionFailure.Code.CONNECTION_CLOSED));
                                    return;
                                }
                                session = authenticated;
                                connectionSession = authenticated;
                                // The pending attempt becomes the session's analytics record and
                                // is cleared so finishAnalyticsAttempt will not also record it as
                                // cancelled.
                                if (analyticsAttempt != null) {
                                    acceptAnalyticsSession(authenticated, analyticsAttempt);
                                    analyticsAttempt = null;
                                }
                                transferPower.acquire();
                                state = State.CONNECTED;
                                failure = null;
                                senderFailure = null;
                                notifyObservers();
                            });
                        } catch (IOException | RuntimeException error) {
                            // Any partially opened session is closed here on the io thread before
                            // the failure is posted.
                            if (candidate != null) candidate.close();
                            SenderConnectionFailure senderError = connectFailure(error);
                            // Only a storage failure maps to the STORAGE controller failure; every
                            // other connect error is reported as LISTEN.
                            ReceiveController.Failure controllerError = senderError.code()
                                    == SenderConnectionFailure.Code.LOCAL_STORAGE_UNAVAILABLE
                                    ? ReceiveController.Failure.STORAGE
                                    : ReceiveController.Failure.LISTEN;
                            main.post(() -> failSender(attemptGeneration, controllerError, senderError));
                        }
                    });
                }

                // Maps each JoinController failure to the coarse controller failure and a detailed
                // sender code. Kinds about permissions, Wi-Fi, location, network need and support
                // keep matching names; invalid descriptor, unavailable network, timeout, request
                // failure and any other kind become CREATE with their own detail code.
                @Override
                public void onFailure(JoinController.Failure errorKind) {
                    ReceiveController.Failure controllerError;
                    SenderConnectionFailure.Code code;
                    switch (errorKind) {
                        case PERMISSION:
                            controllerError = ReceiveController.Failure.PERMISSION;
                            code = SenderConnectionFailure.Code.PERMISSION_REQUIRED;
                            break;
                        case WIFI_DISABLED:
                            controllerError = ReceiveController.Failure.WIFI_DISABLED;
                            code = SenderConnectionFailure.Code.WIFI_DISABLED;
                            break;
                        case LOCATION_DISABLED:
                            controllerError = ReceiveController.Failure.LOCATION_DISABLED;
                            code = SenderConnectionFailure.Code.LOCATION_DISABLED;
                            break;
                        case NETWORK_REQUIRED:
                            controllerError = ReceiveController.Failure.NETWORK_REQUIRED;
                            code = SenderConnectionFailure.Code.NETWORK_REQUIRED;
                            break;
                        case UNSUPPORTED:
                            controllerError = ReceiveController.Failure.UNSUPPORTED;
                            code = SenderConnectionFailure.Code.UNSUPPORTED;
                            break;
                        case INVALID_DESCRIPTOR:
                            controllerError = ReceiveController.Failure.CREATE;
                            code = SenderConnectionFailure.Code.INVALID_DESCRIPTOR;
                            break;
                        case UNAVAILABLE:
                            controllerError = ReceiveController.Failure.CREATE;
                            code = SenderConnectionFailure.Code.NETWORK_UNAVAILABLE;
                            break;
                        case TIMEOUT:
                            controllerError = ReceiveController.Failure.CREATE;
                            code = SenderConnectionFailure.Code.JOIN_TIMEOUT;
                            break;
                        case REQUEST:
                            controllerError = ReceiveController.Failure.CREATE;
                            code = SenderConnectionFailure.Code.NETWORK_REQUEST_FAILED;
                            break;
                        default:
                            controllerError = ReceiveController.Failure.CREATE;
                            code = SenderConnectionFailure.Code.UNKNOWN;
                            break;
                    }
                    failSender(attemptGeneration, controllerError,
                            SenderConnectionFailure.of(code));
                }

                // Losing the joined network ends the attempt as a LISTEN failure with
                // NETWORK_LOST.
                @Override
                public void onLost() {
                    failSender(attemptGeneration, ReceiveController.Failure.LISTEN,
                            SenderConnectionFailure.of(
                                    SenderConnectionFailure.Code.NETWORK_LOST));
                }
            });
            // The joiner reports back only through the listener above.
            joiner.start(descriptor);
        };
        // A join must not start while the previous network owner is still releasing; unconfirmed
        // cleanup fails the attempt as BUSY with PREVIOUS_CONNECTION_RELEASE_FAILED.
        closeNetworkOwners((Consumer<Boolean>) clean -> {
            if (generation != attemptGeneration) return;
            if (clean) {
                start.run();
            } else {
                failSender(attemptGeneration, ReceiveController.Failure.BUSY,
                        SenderConnectionFailure.of(
                                SenderConnectionFailure.Code
                                        .PREVIOUS_CONNECTION_RELEASE_FAILED));
            }
        });
    }

    /**
     * Ends the current send attempt as FAILED. The generation check makes a second failure from
     * the same attempt a no-op, and the increment stops every other callback of that attempt. The
     * session's analytics record gets the failure code so its later connection-end event carries
     * it.
     */
    private void failSender(
            int attemptGeneration, ReceiveController.Failure errorKind,
            SenderConnectionFailure errorDetail) {
        if (generation != attemptGeneration || !sendingConnection) return;
        generation++;
        finishAnalyticsAttempt("failed", errorDetail);
        AnalyticsConnection current = analyticsSessions.get(session);
        if (current != null) current.closeError = TransferAnalytics.code(errorDetail.code());
        // The joiner's cleanup result is not awaited here; the next attempt waits on it through
        // closeNetworkOwners.
        closeJoiner(cleanupConfirmed -> { });
        closeSession();
        failure = errorKind;
        senderFailure = errorDetail;
        // Logged with the generation the failure belongs to, not the incremented one.
        logSenderFailure(attemptGeneration, errorDetail);
        state = State.FAILED;
        notifyObservers();
    }

    /**
     * Writes stage, diagnostic code and exception class under the ShareInConnect tag.
     */
    private static void logSenderFailure(
            int attemptGeneration, SenderConnectionFailure errorDetail) {
        Log.w("ShareInConnect", "attempt=" + attemptGeneration
                + " stage=" + errorDetail.stage().name()
                + " code=" + errorDetail.diagnosticCode()
                + " exception=" + errorDetail.exceptionClass());
    }

    /**
     * Refines a SOCKET-stage TransferConnectException that is not a timeout by searching its first
     * eight causes for an ErrnoException. Example: SOCKET stage, reason not TIMEOUT, cause
     * IOException whose cause is ErrnoException with ECONNREFUSED: the loop reaches it at depth 1
     * and returns SOCKET_REFUSED. Without such a cause, or for any other error, fromConnect
     * decides the code.
     */
    private static SenderConnectionFailure connectFailure(Throwable error) {
        if (error instanceof TransferConnectException) {
            TransferConnectException details = (TransferConnectException) error;
            if (details.stage() == TransferConnectException.Stage.SOCKET
                    && details.reason() != TransferConnectException.Reason.TIMEOUT) {
                // Map the first ErrnoException in the cause chain to a stable socket code.
                Throwable cause = details.getCause();
                // The depth limit also stops the walk on a cause chain that loops back on itself.
                for (int depth = 0; cause != null && depth < 8;
                        depth++, cause = cause.getCause()) {
                    if (cause instanceof ErrnoException) {
                        int errno = ((ErrnoException) cause).errno;
                        // ETIMEDOUT maps to SOCKET_TIMEOUT, ECONNREFUSED to SOCKET_REFUSED,
                        // ENETUNREACH or EHOSTUNREACH to SOCKET_NO_ROUTE, any other errno to
                        // SOCKET_FAILED.
                        SenderConnectionFailure.Code refined =
                                errno == OsConstants.ETIMEDOUT
                                        ? SenderConnectionFailure.Code.SOCKET_TIMEOUT
                                        : errno == OsConstants.ECONNREFUSED
                                        ? SenderConnectionFailure.Code.SOCKET_REFUSED
                                        : errno == OsConstants.ENETUNREACH
                                        || errno == OsConstants.EHOSTUNREACH
                                        ? SenderConnectionFailure.Code.SOCKET_NO_ROUTE
                                        : SenderConnectionFailure.Code.SOCKET_FAILED;
                        return SenderConnectionFailure.of(refined, cause);
                    }
                }
            }
        }
        return SenderConnectionFailure.fromConnect(error);
    }

    /**
     * Aborts a send attempt and returns to IDLE; a receive attempt is left running. The joiner's
     * close result is not awaited.
     */
    public void cancelConnecting() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::cancelConnecting);
            return;
        }
        // Only a sending connection attempt is cancelled here.
        if (!sendingConnection) return;
        // Invalidates the pending join and connect callbacks of the cancelled attempt.
        generation++;
        finishAnalyticsAttempt("cancelled", null);
        sendingConnection = false;
        closeJoiner(cleanupConfirmed -> { });
        closeSession();
        descriptor = null;
        failure = null;
        senderFailure = null;
        state = State.IDLE;
        notifyObservers();
    }

    /**
     * Same as stopReceiving: tears down whatever connection exists, send or receive.
     */
    public void disconnect() {
        stopReceiving();
    }

    /**
     * Acts only when owner is the session of the current connection, so a screen holding a session
     * from an earlier connection cannot tear down a newer one.
     */
    public void disconnect(TransferSession owner) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> disconnect(owner));
            return;
        }
        if (owner == null || owner != connectionSession) return;
        stopReceiving();
    }

    private void closeSession() {
        closeSession("CANCELLED");
    }

    /**
     * Closes the current session on io and releases the power hold. A running send batch is marked
     * failed first with batchFailure, so the batch thread finds it set when awaitTerminal returns
     * and failBatch keeps that reason. TRANSFER_FAILED also tags the session's analytics record
     * unless it already has an error.
     */
    private void closeSession(String batchFailure) {
        SendBatch closingBatch = sendBatch;
        if (closingBatch != null && closingBatch.sending) {
            // Record a terminal failure before an await can unblock and resume.
            closingBatch.failure = batchFailure;
            closingBatch.sending = false;
        }
        // session is cleared before close runs, so the state-change callback for this session no
        // longer matches session and does not rewrite the connection state.
        TransferSession closing = session;
        AnalyticsConnection currentConnection = analyticsSessions.get(closing);
        if (currentConnection != null && "TRANSFER_FAILED".equals(batchFailure)
                && currentConnection.closeError == null) {
            currentConnection.closeError = "transfer_failed";
        }
        session = null;
        transferPower.close();
        if (closing != null) io.execute(closing::close);
    }

    /**
     * Closes the live receiver, or repeats the close of one still pending, and passes its cleanup
     * confirmation to completion. With no receiver at all, completion runs at once with true.
     */
    private void closeReceiver(Consumer<Boolean> completion) {
        ReceiveAttempt candidate = receiver;
        if (candidate == null) candidate = closingReceiver;
        receiver = null;
        if (candidate == null) {
            completion.accept(true);
            return;
        }
        // Hold the only strong reference in a null-checked field until cleanup is confirmed.
        closingReceiver = candidate;
        // The close callback clears closingReceiver only if no newer receiver has replaced it,
        // then reports whether that controller confirmed its cleanup.
        ReceiveAttempt closing = candidate;
        candidate.close(() -> {
            if (closingReceiver == closing) closingReceiver = null;
            completion.accept(closing.isCleanupConfirmed());
        });
    }

    /**
     * Same pattern as closeReceiver for the join controller: the pending joiner is kept in
     * closingJoiner until its close reports back.
     */
    private void closeJoiner(Consumer<Boolean> completion) {
        JoinController candidate = joiner;
        if (candidate == null) candidate = closingJoiner;
        joiner = null;
        if (candidate == null) {
            completion.accept(true);
            return;
        }
        closingJoiner = candidate;
        JoinController closing = candidate;
        candidate.close(() -> {
            if (closingJoiner == closing) closingJoiner = null;
            completion.accept(closing.isCleanupConfirmed());
        });
    }

    /**
     * Drops any ShareIT host, closes the joiner and the receiver, and calls completion once after
     * both report, with true only if both confirmed cleanup. Example: joiner confirms true,
     * receiver reports false, so completion gets false after the second report; with neither
     * present, completion runs synchronously with true.
     */
    private void closeNetworkOwners(Consumer<Boolean> completion) {
        disposeShareitReceiver();
        // One-element arrays let the lambda below update the counter and the combined result.
        int[] pending = {2};
        boolean[] clean = {true};
        Consumer<Boolean> onClosed = cleanupConfirmed -> {
            clean[0] &= cleanupConfirmed;
            if (--pending[0] == 0) completion.accept(clean[0]);
        };
        closeJoiner(onClosed);
        closeReceiver(onClosed);
    }

    /**
     * Tears down every connection and returns to IDLE without waiting for network cleanup; a later
     * attempt waits on it through closeNetworkOwners.
     */
    public void stopReceiving() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::stopReceiving);
            return;
        }
        generation++;
        finishAnalyticsAttempt("cancelled", null);
        sendingConnection = false;
        closeNetworkOwners(cleanupConfirmed -> { });
        closeSession();
        connectionSession = null;
        descriptor = null;
        failure = null;
        senderFailure = null;
        state = State.IDLE;
        notifyObservers();
    }

    /**
     * True while the session's latest receive batch has started and not yet completed or failed.
     */
    public boolean isReceivingBatch(TransferSession owner) {
        ReceiveBatch active = owner == null ? null : receiveBatches.get(owner);
        return active != null && !active.ended;
    }

    /**
     * True once the session's latest receive batch failed; it stays true until a new receive batch
     * replaces the entry.
     */
    public boolean hasReceiveBatchFailure(TransferSession owner) {
        ReceiveBatch active = owner == null ? null : receiveBatches.get(owner);
        return active != null && active.failed;
    }

    /**
     * The wire id of the session's latest receive batch, or null when none has started.
     */
    public String currentReceivedBatchId(TransferSession owner) {
        ReceiveBatch active = owner == null ? null : receiveBatches.get(owner);
        return active == null ? null : active.id;
    }

    /**
     * The session the last send batch was started on, even if that batch already ended.
     */
    public TransferSession currentBatchSession() {
        SendBatch batch = sendBatch;
        return batch == null ? null : batch.session;
    }

    public boolean isSendingBatch() {
        SendBatch batch = sendBatch;
        return batch != null && batch.sending;
    }

    public String getBatchFailure() {
        SendBatch batch = sendBatch;
        return batch == null ? null : batch.failure;
    }

    public String getBatchFailureRelativePath() {
        SendBatch batch = sendBatch;
        return batch == null ? null : batch.invalidRelativePath;
    }

    /**
     * A copy of the transfer ids added so far, in send order.
     */
    public List<String> currentBatchItemIds() {
        SendBatch batch = sendBatch;
        return batch == null ? Collections.emptyList() : new ArrayList<>(batch.items);
    }

    public void sendSelected() {
        sendSelected(0);
    }

    /**
     * Sends the current selection over the current session as one protocol batch. A new batch
     * replaces the previous one even when it fails at once, so getBatchFailure can report
     * NOT_READY; a batch already sending makes this call a no-op. previousAttempts is kept as the
     * batch's retry count for analytics.
     */
    public void sendSelected(int previousAttempts) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> sendSelected(previousAttempts));
            return;
        }
        if (isSendingBatch()) {
            return;
        }
        TransferSession remote = session;
        List<File> files = selectedFiles();
        Map<String, String> packageNames = selectedAppPackages();
        // The session is captured here, and every later step checks against this same session
        // through requireCurrent.
        SendBatch batch = new SendBatch(remote, previousAttempts);
        sendBatch = batch;
        // No connected session or an empty selection fails the batch immediately as NOT_READY
        // without starting the batch thread.
        if (remote == null || remote.getState() != TransferSession.State.CONNECTED
                || files.isEmpty()) {
            TransferAnalytics.record(context, TransferAnalytics.Event.SELECTION_RESULT,
                    "preflight", "failed", "not_ready", null);
            batch.failure = "NOT_READY";
            batch.sending = false;
            notifyObservers();
            return;
        }
        notifyObservers();
        // Preflight does file I/O, so the batch runs off the UI thread.
        batchIo.execute(() -> {
            try {
                // Preflight receives requireCurrent as a check, so a batch cancelled during slow
                // file inspection stops early.
                List<SendSelectionPreflight.Source> sources = SendSelectionPreflight.prepare(
                        files, () -> requireCurrent(batch));
                requireCurrent(batch);
                TransferAnalytics.record(context, TransferAnalytics.Event.SELECTION_RESULT,
                        "preflight", "accepted", null, sources.size());
                // Sums planned sizes with saturation instead of overflow. Example: after a first
                // file of Long.MAX_VALUE - 5 bytes, a 10-byte file fails the test 10 > 5, so the
                // total stays at Long.MAX_VALUE.
                long bytes = 0L;
                for (SendSelectionPreflight.Source source : sources) {
                    long length = source.file.length();
                    bytes = length > Long.MAX_VALUE - bytes ? Long.MAX_VALUE : bytes + length;
                }
                batch.plannedBytes = bytes;
                // The wire id is also set by onBatchStarted, so completion matching works
                // whichever of the two runs first.
                batch.wireId = remote.beginBatch(sources.size()).getId();
                // Items go one at a time: each must reach a terminal status before the next is
                // sent, and each step rechecks that the batch is still current.
                for (SendSelectionPreflight.Source source : sources) {
                    requireCurrent(batch);
                    TransferHandle handle = remote.send(
                            source, packageNames.get(source.file.getPath()));
                    batch.items.add(handle.getId());
                    // Links the source file to the transfer handle in history, so the record can
                    // refer back to the original file.
                    TransferHistoryStore.getInstance(context)
                            .trackSource(remote, handle, source.file);
                    // Notify through the main queue, but DO NOT synchronously wait for it here.
                    main.post(() -> {
                        // The post may run after the batch was replaced, so observers are notified
                        // only while this batch is still current.
                        if (sendBatch == batch) notifyObservers();
                    });
                    // A failed item ends the whole batch; only an item cancelled while the session
                    // stays connected lets the loop move on to the next file.
                    try {
                        handle.awaitTerminal();
                    } catch (IOException passive) {
                        // An item cancelled while the session stays connected does not end the batch.
                        if (handle.getTerminalStatus()
                                != TransferHandle.TerminalStatus.CANCELLED
                                || remote.getState() != TransferSession.State.CONNECTED) {
                            throw passive;
                        }
                    }
                }
                requireCurrent(batch);
                // endBatch follows the last item, so the protocol batch completes and
                // onBatchCompleted can mark this batch as no longer sending.
                remote.endBatch();
            } catch (SendSelectionPreflight.Failure preflightFailure) {
                // Preflight failures are applied on the main looper and only while this batch is
                // current and still sending; the failure code and the offending relative path
                // become visible to the UI.
                main.post(() -> {
                    if (sendBatch == batch && batch.sending) {
                        batch.failure = "PREFLIGHT_" + preflightFailure.code.name();
                        TransferAnalytics.record(context, TransferAnalytics.Event.SELECTION_RESULT,
                                "preflight", "failed",
                                "preflight_" + TransferAnalytics.code(preflightFailure.code), null);
                        batch.invalidRelativePath = preflightFailure.relativePath;
                        batch.sending = false;
                        notifyObservers();
                    }
                });
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored before the batch is failed as CANCELLED.
                Thread.currentThread().interrupt();
                failBatch(batch, "CANCELLED");
            } catch (IOException | RuntimeException transferFailure) {
                // InterruptedIOException from requireCurrent also lands here, but failBatch keeps
                // a reason that closeSession already set.
                failBatch(batch, "TRANSFER_FAILED");
            }
        });
    }

    /**
     * Throws once the batch was replaced, stopped sending, or its session left CONNECTED;
     * InterruptedIOException is an IOException, so the batch loop treats it like a transfer
     * failure.
     */
    private void requireCurrent(SendBatch batch) throws IOException {
        if (sendBatch != batch || !batch.sending
                || batch.session.getState() != TransferSession.State.CONNECTED) {
            throw new InterruptedIOException("Transfer session ended");
        }
    }

    /**
     * Closes the batch's session on io, then on the main looper applies reason only if the batch
     * is still current and no earlier failure was recorded.
     */
    private void failBatch(SendBatch batch, String reason) {
        io.execute(batch.session::close);
        main.post(() -> {
            if (sendBatch != batch) return;
            if (batch.failure == null) batch.failure = reason;
            batch.sending = false;
            notifyObservers();
        });
    }

    /**
     * Builds the listener every session receives; TransferHistoryStore wraps it. Each event
     * updates batch flags or analytics and then reaches the transfer observers, through the main
     * looper or through CoalescedProgress.
     */
    private TransferListener transferListener() {
        return TransferHistoryStore.getInstance(context).listener(new TransferListener() {
            // Flushes coalesced progress for a session that left CONNECTED, records its connection
            // end once, and, if it was the current session, decides the next state: a send becomes
            // FAILED with CONNECTION_CLOSED, a receive whose receiver still listens goes back to
            // READY for another peer, and anything else becomes FAILED.
            @Override
            public void onStateChanged(TransferSession owner, TransferSession.State current) {
                if (current != TransferSession.State.CONNECTED) {
                    progressDispatch.closeSession(owner);
                }
                main.post(() -> {
                    if (current != TransferSession.State.CONNECTED) {
                        AnalyticsConnection connection = analyticsSessions.get(owner);
                        // The ended flag stops a second non-connected state from recording a
                        // second connection end.
                        if (connection != null && !connection.ended) {
                            connection.ended = true;
                            String errorCode = connection.closeError;
                            // With no recorded error, a session that ended in FAILED is still
                            // reported as connection_failed rather than closed.
                            if (errorCode == null && current == TransferSession.State.FAILED) {
                                errorCode = "connection_failed";
                            }
                            recordConnectionEnd(connection, errorCode == null ? "closed" : "failed",
                                    errorCode);
                        }
                    }
                    if (owner == session && current != TransferSession.State.CONNECTED) {
                        session = null;
                        transferPower.close();
                        if (sendingConnection) {
                            closeJoiner(cleanupConfirmed -> { });
                            failure = ReceiveController.Failure.LISTEN;
                            senderFailure = SenderConnectionFailure.of(
                                    SenderConnectionFailure.Code.CONNECTION_CLOSED);
                            // Logged with the current generation, since this failure has no
                            // attempt-scoped generation of its own.
                            logSenderFailure(generation, senderFailure);
                            state = State.FAILED;
                        } else if (descriptor != null && receiver != null
                            && receiver.isListening()) {
                            state = State.READY;
                        } else {
                            descriptor = null;
                            // An earlier, more specific failure is kept; LISTEN is only the
                            // fallback.
                            if (failure == null) {
                                failure = ReceiveController.Failure.LISTEN;
                            }
                            state = State.FAILED;
                        }
                        notifyObservers();
                    }
                    for (TransferListener observer : transferObservers) {
                        observer.onStateChanged(owner, current);
                    }
                });
            }

            // A receive batch replaces the session's previous entry directly on the transfer
            // thread, so isReceivingBatch is true before the posted work runs. The batch's
            // analytics record is created once per direction and wire id, with planned bytes and
            // retry count only for this device's own send batch.
            @Override
            public void onBatchStarted(TransferSession owner, TransferBatch value) {
                if (value.getDirection() == TransferItem.Direction.RECEIVE) {
                    receiveBatches.put(owner, new ReceiveBatch(value.getId()));
                }
                SendBatch ownSend = sendBatch;
                if (value.getDirection() == TransferItem.Direction.SEND
                        && ownSend != null && ownSend.session == owner) {
                    ownSend.wireId = value.getId();
                }
                main.post(() -> {
                    AnalyticsConnection current = analyticsSessions.get(owner);
                    if (current != null) {
                        boolean ownSendBatch = value.getDirection() == TransferItem.Direction.SEND
                            && ownSend != null && ownSend.session == owner;
                        // Keyed as direction and wire id, for example "SEND:abc", so the same id
                        // used in both directions keeps separate analytics.
                        current.batches.computeIfAbsent(batchKey(value.getDirection(), value.getId()),
                                key -> new NativeBatchAnalytics((event, fields) ->
                                        TransferAnalytics.record(context, event, fields), current.id,
                                        current.mode, value, ownSendBatch ? ownSend.plannedBytes : -1L,
                                        ownSendBatch ? Integer.valueOf(ownSend.retryCount) : null,
                                        current.peerAppId, current.identityStatus));
                    }
                    // Only events of the current connection refresh connection observers; transfer
                    // observers get every session.
                    if (owner == connectionSession) notifyObservers();
                    for (TransferListener observer : transferObservers) {
                        observer.onBatchStarted(owner, value);
                    }
                });
            }

            // Marks the receive entry ended only when its id matches, so a late completion of an
            // older batch cannot end a newer one. On the main looper the analytics record is
            // finished, and this device's send batch stops sending when its wire id matches and no
            // failure was recorded.
            @Override
            public void onBatchCompleted(TransferSession owner, TransferBatch value) {
                if (value.getDirection() == TransferItem.Direction.RECEIVE) {
                    receiveBatches.computeIfPresent(owner, (ignored, active) -> {
                        if (active.id.equals(value.getId())) active.ended = true;
                        return active;
                    });
                }
                main.post(() -> {
                    NativeBatchAnalytics current = analyticsBatch(owner, value.getDirection(),
                            value.getId());
                    if (current != null) current.finish(value, null);
                    SendBatch ownSend = sendBatch;
                    if (value.getDirection() == TransferItem.Direction.SEND
                            && ownSend != null && ownSend.session == owner
                            && value.getId().equals(ownSend.wireId)
                            && ownSend.failure == null) {
                        // The local send batch ends once its protocol-level batch completes.
                        ownSend.sending = false;
                        notifyObservers();
                    }
                    for (TransferListener observer : transferObservers) {
                        observer.onBatchCompleted(owner, value);
                    }
                });
            }

            // Marks the matching receive entry ended and failed. On the main looper the analytics
            // record gets the mapped failure code, and this device's send batch fails as
            // TRANSFER_FAILED unless it already has a reason.
            @Override
            public void onBatchFailed(TransferSession owner, TransferBatch value, IOException error) {
                if (value.getDirection() == TransferItem.Direction.RECEIVE) {
                    receiveBatches.computeIfPresent(owner, (ignored, active) -> {
                        if (active.id.equals(value.getId())) {
                            active.ended = true;
                            active.failed = true;
                        }
                        return active;
                    });
                }
                main.post(() -> {
                    NativeBatchAnalytics current = analyticsBatch(owner, value.getDirection(),
                            value.getId());
                    if (current != null) {
                        current.finish(value, TransferHistoryStore.analyticsFailureCode(error));
                    }
                    SendBatch ownSend = sendBatch;
                    // Only the current send batch, or one without a wire id yet, is failed here.
                    if (value.getDirection() == TransferItem.Direction.SEND
                            && ownSend != null && ownSend.session == owner
                            && (ownSend.wireId == null || value.getId().equals(ownSend.wireId))) {
                        if (ownSend.failure == null) ownSend.failure = "TRANSFER_FAILED";
                        ownSend.sending = false;
                        notifyObservers();
                    }
                    for (TransferListener observer : transferObservers) {
                        observer.onBatchFailed(owner, value, error);
                    }
                });
            }

            // Starts per-item analytics on the main looper before transfer observers see the item.
            @Override
            public void onStarted(TransferSession owner, TransferItem item) {
                main.post(() -> {
                    NativeBatchAnalytics current = analyticsBatch(owner, item.getDirection(),
                            item.getBatchId());
                    if (current != null) current.start(item);
                    for (TransferListener observer : transferObservers) {
                        observer.onStarted(owner, item);
                    }
                });
            }

            // Routed through CoalescedProgress so the cancelling notice is delivered in order with
            // that item's pending progress.
            @Override
            public void onCancelling(TransferSession owner, TransferItem item) {
                progressDispatch.cancelling(owner, item.getDirection().name(), item.getId(), () -> {
                    for (TransferListener observer : transferObservers) {
                        observer.onCancelling(owner, item);
                    }
                });
            }

            // Analytics and observers run inside the coalesced callback, so they see the merged
            // progress rather than every update from the transfer thread.
            @Override
            public void onProgress(TransferSession owner, TransferItem item, long bytes) {
                // Progress from transfer threads is coalesced before it reaches the UI thread.
                progressDispatch.progress(owner, item.getDirection().name(), item.getId(), () -> {
                    NativeBatchAnalytics current = analyticsBatch(owner, item.getDirection(),
                            item.getBatchId());
                    if (current != null) current.progress(item, bytes);
                    for (TransferListener observer : transferObservers) {
                        observer.onProgress(owner, item, bytes);
                    }
                });
            }

            // The media scan and APK inspection run on the transfer thread; analytics is then
            // posted, and observers are told through CoalescedProgress after the item's pending
            // progress.
            @Override
            public void onCompleted(TransferSession owner, TransferReceipt receipt) {
                AndroidMediaScanAdapter.onCompleted(context, receipt);
                TransferItem item = receipt.getItem();
                // APK metadata is read from the received file, not the sender's filename.
                analyticsTerminal(owner, item, true, receivedAppPackage(receipt.getFile()));
                progressDispatch.finish(owner, item.getDirection().name(), item.getId(), () -> {
                    for (TransferListener observer : transferObservers) {
                        observer.onCompleted(owner, receipt);
                    }
                });
            }

            // Failure analytics are posted first, then observers hear of the failure through
            // CoalescedProgress for that item.
            @Override
            public void onFailed(TransferSession owner, TransferItem item, IOException error) {
                analyticsFailed(owner, item, error);
                progressDispatch.finish(owner, item.getDirection().name(), item.getId(), () -> {
                    for (TransferListener observer : transferObservers) {
                        observer.onFailed(owner, item, error);
                    }
                });
            }

            // A cancelled item is recorded as not successful with an empty package name.
            @Override
            public void onCancelled(TransferSession owner, TransferItem item) {
                analyticsTerminal(owner, item, false);
                progressDispatch.finish(owner, item.getDirection().name(), item.getId(), () -> {
                    for (TransferListener observer : transferObservers) {
                        observer.onCancelled(owner, item);
                    }
                });
            }
        });
    }

    /**
     * Records the pending send attempt with result and clears it, so it is recorded at most once.
     */
    private void finishAnalyticsAttempt(String result, SenderConnectionFailure error) {
        AnalyticsConnection attempt = analyticsAttempt;
        if (attempt == null) return;
        recordConnection(attempt, result, error);
        analyticsAttempt = null;
    }

    /**
     * Emits a connect-result event. "started" leaves category, evidence, reason and capability
     * null; "success" fills fixed values; "failed" uses the detail code as reason and marks
     * ambiguous codes as "unknown"; any other result, such as "cancelled", gets unknown category
     * and evidence with reason "none".
     */
    private void recordConnection(AnalyticsConnection connection, String result,
                                  SenderConnectionFailure error) {
        boolean started = "started".equals(result);
        String detailCode = error == null ? null : TransferAnalytics.code(error.code());
        String category = null;
        String evidence = null;
        String reason = null;
        String capability = null;
        if ("success".equals(result)) {
            category = "none";
            evidence = "not_applicable";
            reason = "none";
            capability = "not_applicable";
        } else if ("failed".equals(result)) {
            category = TransferAnalytics.isAmbiguousErrorCode(detailCode) ? "unknown" : "technical_error";
            evidence = "not_applicable";
            reason = detailCode == null ? "unknown" : detailCode;
            capability = "not_applicable";
        } else if (!started) {
            category = "unknown";
            evidence = "unknown";
            reason = "none";
            capability = "not_applicable";
        }
        TransferAnalytics.record(context, TransferAnalytics.Event.CONNECT_RESULT,
                connection.id, connection.method, result,
                error == null ? null : TransferAnalytics.code(error.stage()), detailCode,
                connection.mode, connection.peerType,
                connection.sessionCorrelationId,
                category, evidence, reason, capability, 2L);
    }

    /**
     * Emits the end of a connected session. "closed" reports no error category; "failed" is
     * classed as technical_error unless TransferAnalytics treats the code as ambiguous, which
     * leaves it "unknown".
     */
    private void recordConnectionEnd(AnalyticsConnection connection, String result, String errorCode) {
        boolean closed = "closed".equals(result);
        String category = "unknown";
        String reason = "unknown";
        String grantedCapability = "not_applicable";
        String errorReason = errorCode == null ? "unknown" : errorCode;
        if (closed) {
            category = "none";
            reason = "not_applicable";
            errorReason = "none";
        } else if ("failed".equals(result) && !TransferAnalytics.isAmbiguousErrorCode(errorCode)) {
            category = "technical_error";
        }
        TransferAnalytics.record(context, TransferAnalytics.Event.CONNECTION_END,
                connection.id, result, errorCode, category, reason, reason, errorReason,
                grantedCapability, 2L);
    }

    /**
     * Links the analytics record to the history store's session id, registers it for the session,
     * and records success plus the peer's identity. The peer's app id is reduced by
     * safePackageName; anything it maps to "unknown" counts as unidentified.
     */
    private void acceptAnalyticsSession(TransferSession owner, AnalyticsConnection connection) {
        connection.historyId = TransferHistoryStore.getInstance(context).sessionId(owner);
        analyticsSessions.put(owner, connection);
        String rawPeerAppId = owner.getRemotePeer().getAppId();
        String safePeerAppId = TransferAnalytics.safePackageName(rawPeerAppId);
        boolean identifiedPeer = !"unknown".equals(safePeerAppId);
        connection.peerAppId = safePeerAppId;
        connection.identityStatus = identifiedPeer ? "identified" : "unknown";
        recordConnection(connection, "success", null);
        TransferAnalytics.record(context, TransferAnalytics.Event.PEER_IDENTIFIED, connection.id,
                "native_app", safePeerAppId, identifiedPeer ? "package" : "unknown",
                connection.identityStatus,
                identifiedPeer ? "handshake_metadata" : "metadata_missing",
                2L, connection.peerType, connection.mode,
                connection.sessionCorrelationId);
    }

    /**
     * Finds the analytics connection id for a history session id by scanning live entries; null
     * for a null id or no match.
     */
    String analyticsConnectionId(String historyId) {
        if (historyId == null) return null;
        for (AnalyticsConnection connection : analyticsSessions.values()) {
            if (historyId.equals(connection.historyId)) return connection.id;
        }
        return null;
    }

    /**
     * Id of the send attempt still waiting for a session, or null.
     */
    String analyticsAttemptId() {
        AnalyticsConnection attempt = analyticsAttempt;
        return attempt == null ? null : attempt.id;
    }

    /**
     * Looks the batch up by session, direction and wire id; null when the session has no analytics
     * record or the batch never started.
     */
    String analyticsBatchId(
            TransferSession owner, TransferItem.Direction direction, String wireId) {
        NativeBatchAnalytics batch = analyticsBatch(owner, direction, wireId);
        return batch == null ? null : batch.id;
    }

    /**
     * Retry count of the history record's send batch from the first connection whose history id
     * matches; 0 when neither the connection nor the batch is known.
     */
    int analyticsPreviousRetryCount(TransferRecord record) {
        for (AnalyticsConnection connection : analyticsSessions.values()) {
            if (!record.sessionId.equals(connection.historyId)) continue;
            NativeBatchAnalytics batch = connection.batches.get(
                    batchKey(TransferItem.Direction.SEND, record.batchId));
            return batch == null ? 0 : batch.retryCount();
        }
        return 0;
    }

    private NativeBatchAnalytics analyticsBatch(
            TransferSession owner, TransferItem.Direction direction, String wireId) {
        AnalyticsConnection connection = analyticsSessions.get(owner);
        return connection == null ? null : connection.batches.get(batchKey(direction, wireId));
    }

    /**
     * Joins the direction name and wire id with a colon.
     */
    private static String batchKey(TransferItem.Direction direction, String wireId) {
        return direction.name() + ':' + wireId;
    }

    /**
     * Uses an empty package name for items that carry no app package.
     */
    private void analyticsTerminal(TransferSession owner, TransferItem item, boolean success) {
        analyticsTerminal(owner, item, success, "");
    }

    private void analyticsTerminal(
            TransferSession owner, TransferItem item, boolean success, String packageName) {
        // Posted so the analytics record is read on the main looper, where the batch-start posts
        // also create it.
        main.post(() -> {
            NativeBatchAnalytics batch = analyticsBatch(owner, item.getDirection(), item.getBatchId());
            if (batch != null) batch.terminal(item, success, packageName);
        });
    }

    /**
     * Reads the package name from a received file whose name ends in .apk in any letter case; a
     * missing file, another extension, an unparsable archive or a runtime error yields an empty
     * string.
     */
    private String receivedAppPackage(File committed) {
        if (committed == null || !committed.isFile()) return "";
        String name = committed.getName().toLowerCase(Locale.ROOT);
        if (!name.endsWith(".apk")) return "";
        try {
            PackageInfo archiveInfo = context.getPackageManager().getPackageArchiveInfo(
                    committed.getAbsolutePath(), 0);
            return archiveInfo == null || archiveInfo.packageName == null ? "" : archiveInfo.packageName;
        } catch (RuntimeException unreadable) {
            // Package metadata is optional; a failure here must not affect transfer completion.
            return "";
        }
    }

    /**
     * Posts the item failure to its batch analytics with the code mapped by TransferHistoryStore.
     */
    private void analyticsFailed(TransferSession owner, TransferItem item, IOException error) {
        main.post(() -> {
            NativeBatchAnalytics batch = analyticsBatch(owner, item.getDirection(), item.getBatchId());
            if (batch != null) batch.failed(item, TransferHistoryStore.analyticsFailureCode(error));
        });
    }

    /**
     * Records a cancel tap even when the session or batch has no analytics record, with those ids
     * left null, then tells the batch record which transfer and phase were cancelled.
     */
    public void recordCancelClick(
            TransferSession owner, TransferItem.Direction direction, String transferId,
            String wireId, String phase) {
        if (owner == null || direction == null) return;
        AnalyticsConnection connection = analyticsSessions.get(owner);
        NativeBatchAnalytics batch = analyticsBatch(owner, direction, wireId);
        TransferAnalytics.record(context,
                direction == TransferItem.Direction.SEND
                        ? TransferAnalytics.Event.CANCEL_SEND_CLICK
                        : TransferAnalytics.Event.CANCEL_RECEIVE_CLICK,
                connection == null ? null : connection.id,
                batch == null ? null : batch.id,
                batch == null ? null : Integer.valueOf(batch.retryCount()), "file", transferId, phase,
                2L);
        if (batch != null) batch.cancelClicked(transferId, phase);
    }

    /**
     * Runs on the caller's thread with the current fields, so every observer sees the same triple.
     */
    private void notifyObservers() {
        for (Observer observer : observers) {
            observer.onConnectionChanged(state, descriptor, failure);
        }
    }

    /**
     * One send batch as seen locally. Volatile fields are written both on the batch thread and on
     * the main looper.
     */
    private static final class SendBatch {
        final TransferSession session;
        final int retryCount;
        /**
         * Written by the batch thread and copied by currentBatchItemIds from other threads.
         */
        final CopyOnWriteArrayList<String> items = new CopyOnWriteArrayList<>();
        /**
         * Starts true; cleared by failure, cancellation, or completion of the matching protocol
         * batch.
         */
        volatile boolean sending = true;
        volatile String failure;
        volatile String invalidRelativePath;
        /**
         * The protocol batch id, from beginBatch or onBatchStarted, whichever sets it first.
         */
        volatile String wireId;
        /**
         * -1 until preflight sums the selected file sizes.
         */
        volatile long plannedBytes = -1L;

        SendBatch(TransferSession session, int retryCount) {
            this.session = session;
            this.retryCount = retryCount;
        }
    }

    /**
     * The latest receive batch per session; ended and failed are set from transfer threads and
     * read by the query methods.
     */
    private static final class ReceiveBatch {
        final String id;
        volatile boolean ended;
        volatile boolean failed;

        ReceiveBatch(String id) {
            this.id = id;
        }
    }

    /**
     * First-come admission shared by the native and ShareIT paths of one receive attempt, under
     * the object's lock. ShareIT admission is permanent for the attempt, while a native admission
     * frees up once that session leaves CONNECTED. Example: a native peer is admitted and
     * disconnects, after which shareitPeer returns true and later native peers are refused.
     */
    static final class ReceiveAdmission {
        private boolean shareit;
        private TransferSession nativeSession;

        boolean nativePeer(TransferSession peer) {
            synchronized (this) {
                // Refuses when ShareIT already won, another native peer is still connected, or
                // this peer itself is no longer connected.
                if (shareit || nativeActive() || peer.getState() != TransferSession.State.CONNECTED) {
                    return false;
                }
                nativeSession = peer;
            }
            return true;
        }

        boolean shareitPeer() {
            synchronized (this) {
                if (shareit || nativeActive()) return false;
                shareit = true;
            }
            return true;
        }

        /**
         * Only a remembered session that is still connected blocks the other path.
         */
        private boolean nativeActive() {
            TransferSession peer = nativeSession;
            return peer != null
                    && peer.getState() == TransferSession.State.CONNECTED;
        }
    }

    /**
     * Analytics context for one connection attempt or session: a fresh event id, the transport
     * method, the mode label, the peer type (send or receive), the correlation id and the
     * per-batch records.
     */
    private static final class AnalyticsConnection {
        final String id = TransferAnalytics.id();
        final String method;
        final String mode;
        final String peerType;
        final String sessionCorrelationId;
        /**
         * Keyed by batchKey; accessed from posts to the main looper and from the analytics
         * queries.
         */
        final Map<String, NativeBatchAnalytics> batches = new HashMap<>();
        String historyId;
        boolean ended;
        String closeError;
        String peerAppId = "unknown";
        String identityStatus = "unknown";

        AnalyticsConnection(String method, ConnectionDescriptor.Mode mode, String peerType,
                            String sessionCorrelationId) {
            this.method = method;
            // A null mode is "unknown", WIFI_DIRECT is "app_wifi_direct", and every other mode is
            // labelled "app_hotspot".
            this.mode = mode == null ? "unknown"
                    : mode == ConnectionDescriptor.Mode.WIFI_DIRECT
                    ? "app_wifi_direct" : "app_hotspot";
            this.peerType = peerType;
            this.sessionCorrelationId = sessionCorrelationId;
        }
    }
}
