/*
 * Receives files as a Wi-Fi Direct group owner and drives one attempt from start to cleanup on the
 * main thread. begin runs the checks, opens a channel and a broadcast receiver, and confirms that
 * no group exists. It then asks for a group and polls queryFormation until an IPv4 owner address
 * is present, binds a TransferServer on the worker thread, and has publishReady build the
 * descriptor and advertisement. requestReadyInfo and observeReady then sample the group in a loop,
 * with ReceiveGroupLossPolicy and ReceiveLinkMonitor deciding when a mismatch ends the attempt.
 * Any failure or close calls terminate, which bumps generation so that stale callbacks drop out.
 * It then runs cleanup: sockets close, the group is checked and removed if it was created here,
 * the channel closes and close completions run.
 */
package com.share.anyshare.it.connection;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.share.anyshare.it.transfer.PeerIdentity;
import com.share.anyshare.it.transfer.TransferListener;
import com.share.anyshare.it.transfer.TransferServer;
import com.share.anyshare.it.transfer.TransferSession;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Receives over Wi-Fi Direct as group owner. It checks that no group exists, creates one (on 5 GHz
 * when high speed is asked for and supported), waits until the group is formed and its owner
 * address sits on the group interface, binds a TransferServer there and publishes a
 * ConnectionDescriptor with the group's DIRECT- name and passphrase, advertised over DNS-SD. While
 * ready, the group is read again every second and a lost group fails the attempt. State changes
 * on the main thread; server, advertisement and the admitted session are guarded by serverLock
 * because server threads reach them through ReceiveServerListener.
 */
public final class ReceiveController implements ReceiveAttempt {
    /**
     * Reasons passed to Listener.onFailure. fail returns once terminal or closed is set, so each
     * controller reports at most one.
     */
    public enum Failure {
        PERMISSION, UNSUPPORTED, WIFI_DISABLED, LOCATION_DISABLED, GROUP_LOST, BUSY, STORAGE,
        LISTEN, NETWORK_REQUIRED, CREATE
    }

    /**
     * The methods this file calls run on the main thread: onPreparing from begin, onReady from
     * publishReady and again from observeReady after an unavailable spell, and onUnavailable and
     * onFailure from the monitoring and failure paths.
     */
    public interface Listener {
        /**
         * Called before any check. If the listener closes or fails the controller here, begin
         * stops at its isActive check.
         */
        void onPreparing();

        void onReady(ConnectionDescriptor descriptor);

        /** Ready on a group owned here, with the owner address and its interface. */
        void onReady(ConnectionDescriptor descriptor, Inet4Address address, String interfaceName);

        /** Asked on a server thread; false refuses the sender. */
        boolean tryAdmitNativeSession(TransferSession session);

        void onSession(TransferSession session);

        /** The group is there but its address is not, for now; a later onReady follows. */
        void onUnavailable();

        /**
         * Runs after terminate, so cleanup is already under way when the listener hears of the
         * failure.
         */
        void onFailure(Failure failure);
    }

    /** The group this controller created, as first read; later reads must match it. */
    static final class GroupFingerprint {
        private final String networkName;
        private final String passphrase;
        private final String interfaceName;
        /**
         * Null when the group reports no owner device; matches compares it with Objects.equals, so
         * two nulls count as equal.
         */
        private final String ownerDevice;
        /**
         * Below API 30 both fingerprints hold Integer.MIN_VALUE, so the id never tells groups
         * apart there.
         */
        private final int networkId;

        private GroupFingerprint(String networkName, String passphrase, String interfaceName,
                                 String ownerDevice, int networkId) {
            this.networkName = networkName;
            this.passphrase = passphrase;
            this.interfaceName = interfaceName;
            this.ownerDevice = ownerDevice;
            this.networkId = networkId;
        }

        /** Null unless this device owns the group and its name, passphrase and interface are known. */
        static GroupFingerprint of(WifiP2pGroup group) {
            // Any missing piece yields null. queryFormation treats that as a group not yet formed,
            // and matches treats it as a different group.
            if (group == null || !group.isGroupOwner() || empty(group.getNetworkName())
                    || empty(group.getPassphrase()) || empty(group.getInterface())) {
                return null;
            }
            WifiP2pDevice owner = group.getOwner();
            // For example, a group owned here with name, passphrase and interface set on API 30
            // records its real network id; on API 29 the same group records Integer.MIN_VALUE.
            return new GroupFingerprint(group.getNetworkName(), group.getPassphrase(),
                    group.getInterface(), owner == null ? null : owner.deviceAddress,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? group.getNetworkId() : Integer.MIN_VALUE);
        }

        /**
         * Every field must be equal. A group recreated under the same name but with a new
         * passphrase or on another interface counts as lost.
         */
        boolean matches(WifiP2pGroup group) {
            GroupFingerprint other = of(group);
            return other != null && networkName.equals(other.networkName)
                    && passphrase.equals(other.passphrase)
                    && interfaceName.equals(other.interfaceName)
                    && Objects.equals(ownerDevice, other.ownerDevice)
                    && networkId == other.networkId;
        }

        private static boolean empty(String value) {
            return value == null || value.isEmpty();
        }
    }

    /**
     * Reply of queryGroup, delivered on the main thread at most once per query.
     */
    private interface GroupReply {
        /** Both null when the query timed out. */
        void onGroup(WifiP2pInfo info, WifiP2pGroup group);
    }

    private static final String TAG = "ShareInReceive";
    /**
     * Ready must be published within 20 s; formation is polled every 250 ms, a ready group every
     * 1 s, each framework query times out after 3 s and cleanup after 15 s.
     */
    private static final long START_TIMEOUT_MS = 20_000L;
    private static final long POLL_INTERVAL_MS = 250L;
    private static final long MONITOR_INTERVAL_MS = 1_000L;
    private static final long QUERY_TIMEOUT_MS = 3_000L;
    private static final long CLEANUP_TIMEOUT_MS = 15_000L;

    /**
     * Always the application context, taken in the constructor, so the receiver registration and
     * system services outlive any activity.
     */
    private final Context context;
    private final PeerIdentity identity;
    private final File destination;
    private final boolean preferHighSpeed;
    /**
     * Passed unchanged to ReceiverAdvertisement in publishReady.
     */
    private final int avatar;
    /**
     * Package-visible so ReceiveServerListener, which is handed this controller, can reach the
     * listener, the handler, the lock and the monitoring state.
     */
    final Listener listener;
    final TransferListener transfers;
    /**
     * Random value made once per controller, given to each TransferServer and carried in the
     * published ConnectionDescriptor.
     */
    private final String token;
    /**
     * Posted work runs here, and the channel is initialised on the main looper, so WifiP2pManager
     * callbacks also arrive on this thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards server, advertisement and the advertising flag against the worker and server threads.
     */
    final Object serverLock = new Object();
    /**
     * Non-null while a session holds the slot. Sampling stops and advertising stays off until it
     * clears.
     */
    final AtomicReference<TransferSession> admittedSession = new AtomicReference<>();
    final ReceiveGroupLossPolicy groupLoss = new ReceiveGroupLossPolicy();
    private final ReceiveLinkMonitor linkMonitor = new ReceiveLinkMonitor();
    private final ReceiveGroupCleanupPolicy cleanupPolicy = new ReceiveGroupCleanupPolicy();
    /**
     * Each poll is a single Runnable instance, so removeCallbacks cancels any pending copy before
     * it is rescheduled.
     */
    final Runnable infoPoll = this::requestReadyInfo;
    private final Runnable formationPoll = this::queryFormation;
    /**
     * Fires only if publishReady has not removed it within START_TIMEOUT_MS; terminate also
     * removes it.
     */
    private final Runnable startTimeout = () -> fail(Failure.CREATE);
    private final Runnable lossDeadline = this::onLossDeadline;
    private final Runnable cleanupTimeout = () -> finishCleanup(false);
    /**
     * One daemon thread binds servers and closes sockets off the main thread. beginCleanup shuts
     * it down, and later submissions are rejected.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "sharein-receive");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Touched only on the main thread and drained by dispatchCloseCompletions once cleanup is
     * done.
     */
    private final List<Runnable> closeCompletions = new ArrayList<>();

    /**
     * Bumped on start and on the first failure or close; callbacks carry the value they were
     * created under and isActive drops them once it moves on.
     */
    private volatile int generation;
    /**
     * The generation this attempt started under. Pollers read it, so once terminate bumps
     * generation their isActive checks fail.
     */
    private int attempt;
    /**
     * A second start is ignored, so each controller makes one attempt.
     */
    private boolean started;
    /**
     * Set by terminate on any failure or close; closed is set only by close. Both are volatile
     * because server threads read them through isActive.
     */
    private volatile boolean terminal;
    private volatile boolean closed;
    private boolean highSpeed;
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    /**
     * Set by the channel-disconnect callback; settleGroup then cannot query the radio and settles
     * unconfirmed.
     */
    private boolean channelDisconnected;
    private BroadcastReceiver receiver;
    /**
     * True only when the group snapshot taken before creation was empty. It is one of the
     * conditions for removing a group during cleanup.
     */
    private boolean startupSnapshotAbsent;
    /**
     * True while a create call is in flight. continueCleanup waits on it so a group accepted after
     * close can still be found and removed.
     */
    private boolean createPending;
    private boolean createAccepted;
    /**
     * Set once formation saw a group owned here, even if its address was not ready yet.
     */
    private boolean groupSnapshotted;
    /**
     * Written on the worker under serverLock and cleared by beginCleanup. publishReady compares it
     * with the bound server to reject stale binds.
     */
    volatile TransferServer server;
    volatile ReceiverAdvertisement advertisement;
    private ConnectionDescriptor descriptor;
    private String interfaceName;
    /**
     * Once true, connection broadcasts and query errors report GROUP_LOST instead of CREATE.
     */
    private boolean readyPublished;
    /**
     * Only one connection-and-group query runs at a time; infoQueryId marks replies from older
     * queries as stale.
     */
    boolean infoQueryPending;
    int infoQueryId;
    volatile boolean linkConfirmed;
    /**
     * True between onUnavailable and the next onReady, so each transition is reported once.
     */
    volatile boolean entryUnavailable;
    /**
     * Set before the server binds. observeReady and settleGroup compare later reads against it.
     */
    volatile GroupFingerprint ownedFingerprint;
    /**
     * The IPv4 owner address the server bound to. observeReady requires ReceiveGroupAddress to
     * resolve the same address on interfaceName.
     */
    volatile InetAddress confirmedAddress;
    /**
     * Cleanup runs once. socketsClosed, groupSettled and a non-pending create must all hold before
     * finishCleanup.
     */
    private boolean cleanupStarted;
    private boolean socketsClosed;
    private boolean groupCheckPending;
    private boolean groupSettled;
    private boolean groupConfirmed;
    private volatile boolean cleanupDone;
    /**
     * Meaningful only after cleanupDone: true when the group was confirmed gone or never created
     * and the channel closed without error.
     */
    private volatile boolean cleanupConfirmed;

    public ReceiveController(Context applicationContext, PeerIdentity identity, File destination,
                             boolean preferHighSpeed, int avatar, Listener listener,
                             TransferListener transferListener) {
        // Fails fast; transferListener alone may be null.
        if (applicationContext == null || identity == null || destination == null || listener == null) {
            throw new IllegalArgumentException("Receive context, identity, destination and listener required");
        }
        context = applicationContext.getApplicationContext();
        this.identity = identity;
        this.destination = destination;
        this.preferHighSpeed = preferHighSpeed;
        this.avatar = avatar;
        this.listener = listener;
        transfers = transferListener;
        // Drawn once, so every server bound during this controller's life checks the same token.
        token = LocalHotspotReceiveController.randomHex(32);
    }

    /**
     * Used by begin before any platform call. It is static, so it needs no controller instance.
     */
    public static boolean hasNearbyPermission(Context context) {
        // Android 13 grants Wi-Fi Direct through the nearby-devices permission; earlier releases
        // through fine location.
        String permission = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.NEARBY_WIFI_DEVICES
                : Manifest.permission.ACCESS_FINE_LOCATION;
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** A 5 GHz group can be asked for: API 29 (the group band setting) and a 5 GHz radio. */
    public static boolean supportsHighSpeed(Context context) {
        // Below API 29 a group band cannot be set, so no 5 GHz group can be asked for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // A platform exception while asking is treated as no 5 GHz support.
        try {
            return wifi != null && wifi.is5GHzBandSupported();
        } catch (RuntimeException unavailable) {
            return false;
        }
    }

    /** The errno of the first ErrnoException within 8 causes, or 0 when there is none. */
    static int errnoOf(IOException error) {
        // Walks the cause chain. An IOException whose cause is an ErrnoException returns that
        // errno at depth 1; a chain of more than eight links with no ErrnoException returns 0. The
        // cap also bounds cyclic chains.
        Throwable cause = error;
        for (int depth = 0; cause != null && depth < 8; depth++, cause = cause.getCause()) {
            if (cause instanceof ErrnoException) return ((ErrnoException) cause).errno;
        }
        return 0;
    }

    @Override
    public void start() {
        // May be called from any thread; begin itself always runs on the main thread.
        onMain(this::begin);
    }

    private void begin() {
        // A second start, or a start after a failure or close, does nothing.
        if (started || terminal || closed) return;
        started = true;
        // For example, generation 0 becomes 1 and is stored in attempt and receiveToken. A later
        // terminate moves it to 2, so every callback holding 1 is ignored.
        int receiveToken = attempt = ++generation;
        listener.onPreparing();
        if (!isActive(receiveToken)) return;
        // The deadline covers every step up to publishReady.
        main.postDelayed(startTimeout, START_TIMEOUT_MS);
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            fail(Failure.UNSUPPORTED);
            return;
        }
        if (!hasNearbyPermission(context)) {
            fail(Failure.PERMISSION);
            return;
        }
        // Reads as (not a directory and mkdirs fails) or not writable. A missing directory that
        // mkdirs creates still has to pass canWrite.
        if (!destination.isDirectory() && !destination.mkdirs() || !destination.canWrite()) {
            fail(Failure.STORAGE);
            return;
        }
        try {
            // Checks run cheapest first: feature, permission, storage, Wi-Fi, location, manager.
            // Each failure reports once and returns.
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifi == null || !wifi.isWifiEnabled()) {
                fail(Failure.WIFI_DISABLED);
                return;
            }
            LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Below API 33 Wi-Fi Direct also needs location services on.
            if (Build.VERSION.SDK_INT < 33 && (location == null || !location.isLocationEnabled())) {
                fail(Failure.LOCATION_DISABLED);
                return;
            }
            manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
            if (manager == null) {
                fail(Failure.UNSUPPORTED);
                return;
            }
            // High speed needs both the caller's preference and device support; it decides which
            // createGroup call is made.
            highSpeed = preferHighSpeed && supportsHighSpeed(context);
            // The disconnect callback captures this attempt's token so it can tell a live attempt
            // from cleanup.
            channel = manager.initialize(context, Looper.getMainLooper(),
                    () -> onChannelDisconnected(receiveToken));
            if (channel == null) {
                fail(Failure.CREATE);
                return;
            }
            // The receiver is registered before the startup snapshot so Wi-Fi Direct being
            // switched off during setup fails the attempt.
            registerReceiver(receiveToken);
            inspectStartupGroup(receiveToken);
        } catch (SecurityException denied) {
            fail(Failure.PERMISSION);
        } catch (RuntimeException | LinkageError platform) {
            fail(Failure.CREATE);
        }
    }

    private void registerReceiver(int receiveToken) {
        // Runs on the main thread, like other registered receivers, and drops broadcasts once its
        // attempt is no longer active.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ignored, Intent intent) {
                if (!isActive(receiveToken)) return;
                if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    // A missing extra reads as -1, which is not DISABLED, so only an explicit
                    // disable fails the attempt.
                    if (intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                            == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                        fail(Failure.WIFI_DISABLED);
                    }
                    return;
                }
                NetworkInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // A disconnect counts only while a ready group is monitored; otherwise the group
                // is read again.
                if (info != null && !info.isConnected() && groupLoss.disconnected(receiveToken,
                        SystemClock.elapsedRealtime()) == ReceiveGroupLossPolicy.Action.LOST) {
                    fail(Failure.GROUP_LOST);
                } else if (readyPublished) {
                    requestReadyInfo();
                }
            }
        };
        IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * A group that exists before this attempt creates one belongs to someone else, so the radio is
     * busy; only a group created after an absent snapshot may later be removed here.
     */
    private void inspectStartupGroup(int receiveToken) {
        // A null group means none exists; only that case goes on to create.
        manager.requestGroupInfo(channel, group -> {
            if (!isActive(receiveToken)) return;
            if (group != null) {
                fail(Failure.BUSY);
                return;
            }
            startupSnapshotAbsent = true;
            createGroup(receiveToken);
        });
    }

    private void createGroup(int receiveToken) {
        WifiP2pManager.ActionListener created = new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // Clearing createPending lets continueCleanup proceed, and createAccepted tells
                // settleGroup there may be a group to remove.
                createPending = false;
                createAccepted = true;
                // An accepted create after close still owns a group, which cleanup removes.
                if (terminal) continueCleanup();
                else if (isActive(receiveToken)) queryFormation();
            }

            @Override
            public void onFailure(int reason) {
                createPending = false;
                // A rejected create during cleanup leaves nothing to remove, so cleanup simply
                // continues.
                if (terminal) continueCleanup();
                else fail(reason == WifiP2pManager.BUSY ? Failure.BUSY
                        : reason == WifiP2pManager.P2P_UNSUPPORTED ? Failure.UNSUPPORTED
                        : Failure.CREATE);
            }
        };
        // Set before the call so a close that arrives while create is in flight waits for its
        // result.
        createPending = true;
        if (highSpeed) {
            // A 5 GHz band can only be asked for with an explicit name and passphrase.
            WifiP2pConfig config = new WifiP2pConfig.Builder()
                    .setNetworkName("DIRECT-" + randomAlphanumeric(2) + "-ShareLite")
                    .setPassphrase(randomAlphanumeric(12))
                    .setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_5GHZ)
                    .enablePersistentMode(false)
                    .build();
            manager.createGroup(channel, config, created);
        } else {
            manager.createGroup(channel, created);
        }
    }

    /** Polls until this device owns a formed group whose owner address is on its interface. */
    private void queryFormation() {
        // Reads attempt rather than taking a token, so the same Runnable can be reposted.
        int receiveToken = attempt;
        // Polling stops once a server exists; after that, formation is not queried again.
        if (!isActive(receiveToken) || server != null) return;
        queryGroup(receiveToken, (info, group) -> {
            GroupFingerprint fingerprint = info != null && info.groupFormed && info.isGroupOwner
                    ? GroupFingerprint.of(group) : null;
            if (fingerprint != null) {
                // Recorded even when no IPv4 address is present yet, so cleanup knows a group
                // owned here was seen.
                groupSnapshotted = true;
                InetAddress address = ReceiveGroupAddress.resolve(group.getInterface(),
                        info.groupOwnerAddress);
                // Only an IPv4 address leads to binding. Any other result, including a timed-out
                // query with null replies, polls again after 250 ms until startTimeout fails the
                // attempt.
                if (address instanceof Inet4Address) {
                    ownedFingerprint = fingerprint;
                    confirmedAddress = address;
                    interfaceName = group.getInterface();
                    linkConfirmed = true;
                    bindListener(receiveToken, fingerprint, address, group);
                    return;
                }
            }
            main.postDelayed(formationPoll, POLL_INTERVAL_MS);
        });
    }

    /**
     * Connection info, then group info, as one query; a newer query or the timeout makes the
     * replies stale.
     */
    private void queryGroup(int receiveToken, GroupReply reply) {
        // While a query is outstanding or the channel is gone it returns without calling reply, so
        // a caller gets no callback.
        if (infoQueryPending || channel == null) return;
        infoQueryPending = true;
        int queryId = ++infoQueryId;
        // The channel is captured so the nested query uses the one this query started on.
        WifiP2pManager.Channel queried = channel;
        // The timeout clears the pending flag and replies with nulls, unless a reply or a newer
        // query already made it stale.
        Runnable timeout = () -> {
            if (!currentQuery(receiveToken, queryId)) return;
            infoQueryPending = false;
            reply.onGroup(null, null);
        };
        main.postDelayed(timeout, QUERY_TIMEOUT_MS);
        try {
            // Connection info comes first, then group info; both must still be current before the
            // reply runs, and the timeout is removed only after both.
            manager.requestConnectionInfo(queried, info -> {
                if (!currentQuery(receiveToken, queryId)) return;
                manager.requestGroupInfo(queried, group -> {
                    if (!currentQuery(receiveToken, queryId)) return;
                    infoQueryPending = false;
                    main.removeCallbacks(timeout);
                    reply.onGroup(info, group);
                });
            });
        } catch (SecurityException denied) {
            fail(Failure.PERMISSION);
        } catch (RuntimeException platform) {
            fail(readyPublished ? Failure.GROUP_LOST : Failure.CREATE);
        }
    }

    /**
     * A reply is stale after terminate, after a newer query, or after the timeout has already
     * replied.
     */
    private boolean currentQuery(int receiveToken, int queryId) {
        return isActive(receiveToken) && infoQueryPending && infoQueryId == queryId;
    }

    private void bindListener(int receiveToken, GroupFingerprint fingerprint, InetAddress address,
                              WifiP2pGroup group) {
        // Read on the main thread before the worker task, so the worker does not touch the group
        // object.
        String networkName = group.getNetworkName();
        String passphrase = group.getPassphrase();
        try {
            worker.execute(() -> {
                TransferServer candidate = null;
                try {
                    // A constructor failure leaves candidate null, so the catch only reports
                    // LISTEN.
                    candidate = new TransferServer(identity, token, destination,
                            new ReceiveServerListener(this, receiveToken, fingerprint, address));
                    synchronized (serverLock) {
                        // Registered before binding, so a release that starts mid-bind closes it.
                        if (!isActive(receiveToken) || server != null) {
                            candidate.close();
                            return;
                        }
                        server = candidate;
                    }
                    // Port 0 lets the system choose a free port.
                    candidate.start(address, 0);
                    TransferServer bound = candidate;
                    // The port the system chose, read after start returns.
                    int port = candidate.getPort();
                    // Publication goes back to the main thread; publishReady rechecks the token
                    // and that this server is still the current one.
                    main.post(() -> publishReady(receiveToken, bound, address, port, networkName,
                            passphrase));
                } catch (IOException | RuntimeException failed) {
                    if (candidate != null) candidate.close();
                    main.post(() -> {
                        if (isActive(receiveToken)) fail(Failure.LISTEN);
                    });
                }
            });
        } catch (RejectedExecutionException rejected) {
            // The worker already shut down, which happens only during cleanup; fail then returns
            // at once because terminal is set.
            fail(Failure.LISTEN);
        }
    }

    private void publishReady(int receiveToken, TransferServer bound, InetAddress address, int port,
                              String networkName, String passphrase) {
        // A bind that finished after close, or that another server replaced, is ignored;
        // beginCleanup closes that server.
        if (!isActive(receiveToken) || server != bound) return;
        try {
            // The constructor may reject the values with IllegalArgumentException, which fails the
            // attempt as CREATE.
            descriptor = new ConnectionDescriptor(address.getHostAddress(), port, token,
                    networkName, passphrase, identity.getId(), identity.getDisplayName(),
                    highSpeed, ConnectionDescriptor.Mode.WIFI_DIRECT);
        } catch (IllegalArgumentException invalid) {
            fail(Failure.CREATE);
            return;
        }
        // From here on startTimeout no longer applies and group loss is monitored instead.
        readyPublished = true;
        main.removeCallbacks(startTimeout);
        // Starts the loss policy's clock for this attempt.
        groupLoss.ready(receiveToken, SystemClock.elapsedRealtime());
        synchronized (serverLock) {
            advertisement = new ReceiverAdvertisement(context, manager, channel, descriptor, avatar);
            // Advertising stays off if a session was admitted before this point.
            advertisement.setAdvertising(admittedSession.get() == null);
        }
        Log.i(TAG, "receive_ready high_speed=" + highSpeed);
        // The cast holds because queryFormation binds only Inet4Address values.
        listener.onReady(descriptor, (Inet4Address) address, interfaceName);
        // The first sample comes one second after ready.
        main.postDelayed(infoPoll, MONITOR_INTERVAL_MS);
    }

    /**
     * Samples the ready group. Nothing is sampled while a session runs; ReceiveServerListener
     * calls this again when the session closes or a sender is refused.
     */
    void requestReadyInfo() {
        int receiveToken = attempt;
        // Cancels any queued sample so that only one sampling chain runs.
        main.removeCallbacks(infoPoll);
        if (!isActive(receiveToken) || !readyPublished || admittedSession.get() != null) return;
        queryGroup(receiveToken, (info, group) -> observeReady(receiveToken, info, group));
    }

    private void observeReady(int receiveToken, WifiP2pInfo info, WifiP2pGroup group) {
        long now = SystemClock.elapsedRealtime();
        // ownedFingerprint was set before the server was bound, so it is non-null once ready.
        boolean groupMatches = info != null && info.groupFormed && info.isGroupOwner
                && ownedFingerprint.matches(group);
        if (!groupMatches) {
            linkConfirmed = false;
            // The policy chooses among LOST (fail now), CONFIRM (sample again soon under a
            // deadline) or another action (keep the normal pace).
            ReceiveGroupLossPolicy.Action action = groupLoss.observe(receiveToken, false, now);
            if (action == ReceiveGroupLossPolicy.Action.LOST) {
                fail(Failure.GROUP_LOST);
            } else if (action == ReceiveGroupLossPolicy.Action.CONFIRM) {
                // Rearms the deadline so only the most recent confirmation window counts.
                main.removeCallbacks(lossDeadline);
                main.postDelayed(lossDeadline, ReceiveGroupLossPolicy.MAX_CONFIRM_MS);
                main.postDelayed(infoPoll, ReceiveGroupLossPolicy.CONFIRM_DELAY_MS);
            } else {
                main.postDelayed(infoPoll, MONITOR_INTERVAL_MS);
            }
            return;
        }
        // A match can still end the attempt if the policy decides so.
        if (groupLoss.observe(receiveToken, true, now) == ReceiveGroupLossPolicy.Action.LOST) {
            fail(Failure.GROUP_LOST);
            return;
        }
        main.removeCallbacks(lossDeadline);
        // The group is still ours; its owner address must still be on the interface.
        if (!confirmedAddress.equals(ReceiveGroupAddress.resolve(interfaceName, confirmedAddress))) {
            linkConfirmed = false;
            // The link monitor decides whether a missing address ends the attempt or only pauses
            // entry.
            if (linkMonitor.unavailable(admittedSession.get() != null)
                    == ReceiveLinkMonitor.Action.TERMINATE) {
                fail(Failure.GROUP_LOST);
                return;
            }
            // Advertising stops and onUnavailable fires only on the first missing sample; later
            // ones just poll every 250 ms.
            if (!entryUnavailable) {
                entryUnavailable = true;
                setAdvertising(false);
                listener.onUnavailable();
            }
            main.postDelayed(infoPoll, POLL_INTERVAL_MS);
            return;
        }
        // A confirmed address resets the link monitor's count of unavailable samples.
        linkMonitor.observed();
        linkConfirmed = true;
        // Ends an unavailable spell with a fresh onReady carrying the same descriptor.
        if (entryUnavailable) {
            entryUnavailable = false;
            listener.onReady(descriptor, (Inet4Address) confirmedAddress, interfaceName);
        }
        // Advertising follows the slot: on while no session is admitted.
        setAdvertising(admittedSession.get() == null);
        main.postDelayed(infoPoll, MONITOR_INTERVAL_MS);
    }

    private void onLossDeadline() {
        // Runs when the confirmation window from observeReady expires without a matching sample;
        // the policy decides whether that is a loss.
        if (groupLoss.deadline(attempt, SystemClock.elapsedRealtime())
                == ReceiveGroupLossPolicy.Action.LOST) {
            fail(Failure.GROUP_LOST);
        }
    }

    private void onChannelDisconnected(int receiveToken) {
        channelDisconnected = true;
        // After termination a lost channel ends cleanup unconfirmed.
        if (terminal) {
            // During cleanup a lost channel ends cleanup unconfirmed, because the group can no
            // longer be checked.
            if (cleanupStarted) finishCleanup(false);
        } else if (isActive(receiveToken)) {
            // Before ready a lost channel reports CREATE; after ready, GROUP_LOST.
            fail(readyPublished ? Failure.GROUP_LOST : Failure.CREATE);
        }
    }

    /** Called on the main thread once the current server closed by itself. */
    void listenerUnavailable(TransferServer closedServer) {
        Log.w(TAG, "receive_listener_closed confirmed=" + linkConfirmed);
        // Reports LISTEN whatever the link state; the log only records whether the link was
        // confirmed.
        fail(Failure.LISTEN);
    }

    /** A session took the slot: its confirmation is no longer kept current. */
    void clearConfirmation() {
        linkConfirmed = false;
        // The monitor starts counting afresh once sampling resumes after the session.
        linkMonitor.reset();
    }

    boolean isActive(int receiveToken) {
        // Every callback and server thread checks its token here; after terminate nothing matches,
        // because generation has moved on.
        return !terminal && !closed && generation == receiveToken;
    }

    boolean isLiveServer(int receiveToken, TransferServer candidate) {
        // A server counts as live only while it is the current server and still listening.
        return isActive(receiveToken) && server == candidate
                && candidate.getState() == TransferServer.State.LISTENING;
    }

    @Override
    public boolean isListening() {
        TransferServer current = server;
        return !terminal && !closed && readyPublished && current != null
                && current.getState() == TransferServer.State.LISTENING;
    }

    private void setAdvertising(boolean active) {
        // Under the lock so it does not race with beginCleanup detaching the advertisement.
        synchronized (serverLock) {
            if (advertisement != null) advertisement.setAdvertising(active);
        }
    }

    /** The first failure or close wins. */
    private void fail(Failure failure) {
        if (terminal || closed) return;
        Log.w(TAG, "receive_failed failure=" + failure + " ready=" + readyPublished);
        // Terminate runs first, so the listener sees the controller already shut down and cleanup
        // started.
        terminate();
        listener.onFailure(failure);
    }

    @Override
    public void close() {
        close(null);
    }

    @Override
    public void close(Runnable onCleanupComplete) {
        // Runs on the main thread so it is ordered with every other state change. A close after
        // cleanup finished runs its completion at once.
        onMain(() -> {
            // Completions queue up and run once cleanup finishes; if it already finished, they run
            // immediately.
            if (onCleanupComplete != null) closeCompletions.add(onCleanupComplete);
            closed = true;
            // A close after a failure finds terminal set, so terminate does nothing and only the
            // completion is handled.
            terminate();
            dispatchCloseCompletions();
        });
    }

    @Override
    public boolean isCleanupConfirmed() {
        // False until cleanup has finished.
        return cleanupDone && cleanupConfirmed;
    }

    private void terminate() {
        if (terminal) return;
        terminal = true;
        // Invalidates every token handed out so far, including the one in attempt.
        generation++;
        groupLoss.invalidate(attempt);
        // Drops any outstanding query so that its replies and timeout are ignored.
        infoQueryPending = false;
        infoQueryId++;
        main.removeCallbacks(startTimeout);
        main.removeCallbacks(formationPoll);
        main.removeCallbacks(infoPoll);
        main.removeCallbacks(lossDeadline);
        beginCleanup();
    }

    /**
     * Runs once from terminate, with cleanupStarted as a second guard.
     */
    private void beginCleanup() {
        if (cleanupStarted) return;
        cleanupStarted = true;
        if (receiver != null) {
            // Unregistering a receiver that is already gone throws; that case is ignored.
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException | SecurityException ignored) {
            }
            receiver = null;
        }
        TransferServer closingServer;
        ReceiverAdvertisement closingAdvertisement;
        // Detached under the lock, so ReceiveServerListener sees the server is no longer live.
        synchronized (serverLock) {
            closingServer = server;
            closingAdvertisement = advertisement;
            server = null;
            advertisement = null;
        }
        // The advertisement closes first, on the main thread, before the socket close is queued.
        if (closingAdvertisement != null) closingAdvertisement.close();
        // Bounds the whole cleanup; if it fires, cleanup finishes unconfirmed.
        main.postDelayed(cleanupTimeout, CLEANUP_TIMEOUT_MS);
        try {
            // The socket closes on the worker; settlement is posted back to the main thread.
            worker.execute(() -> {
                if (closingServer != null) closingServer.close();
                main.post(() -> {
                    socketsClosed = true;
                    continueCleanup();
                });
            });
        } catch (RejectedExecutionException rejected) {
            if (closingServer != null) closingServer.close();
            socketsClosed = true;
        }
        // Tasks already queued, including the close above, still run after shutdown.
        worker.shutdown();
        // May finish at once when no group was created and the socket already closed.
        continueCleanup();
    }

    /** Waits for a pending create, settles the group, then finishes once the socket closed. */
    private void continueCleanup() {
        // Each guard waits for an event that calls back here: the create result, the group check,
        // or the socket close.
        if (!cleanupStarted || cleanupDone || createPending || groupCheckPending) return;
        if (!groupSettled) {
            settleGroup();
            return;
        }
        if (socketsClosed) finishCleanup(groupConfirmed);
    }

    private void settleGroup() {
        // Nothing was created, so nothing is left on the radio.
        if (!createAccepted) {
            groupSettled(true);
            return;
        }
        // Without a channel the group cannot be checked, so cleanup settles unconfirmed.
        if (channel == null || channelDisconnected) {
            groupSettled(false);
            return;
        }
        // Blocks re-entry into settleGroup until the check replies.
        groupCheckPending = true;
        try {
            manager.requestGroupInfo(channel, group -> {
                // After a timeout or a disconnect finished cleanup, late replies are ignored.
                if (cleanupDone) return;
                if (group == null) {
                    groupSettled(true);
                } else if (cleanupPolicy.authorizeRemoval(startupSnapshotAbsent, createAccepted,
                        groupSnapshotted, ownedFingerprint != null && ownedFingerprint.matches(group))) {
                    removeGroup();
                } else {
                    // A group this attempt cannot show it created is left alone, and the radio
                    // may still be busy.
                    groupSettled(false);
                }
            });
        } catch (RuntimeException platform) {
            groupSettled(false);
        }
    }

    private void removeGroup() {
        try {
            // Success confirms the group is gone; any failure leaves cleanup unconfirmed.
            manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    if (!cleanupDone) groupSettled(true);
                }

                @Override
                public void onFailure(int reason) {
                    if (!cleanupDone) groupSettled(false);
                }
            });
        } catch (RuntimeException platform) {
            groupSettled(false);
        }
    }

    private void groupSettled(boolean confirmed) {
        // Clearing the pending flag before continueCleanup lets it reach the socket check.
        groupCheckPending = false;
        groupSettled = true;
        groupConfirmed = confirmed;
        continueCleanup();
    }

    private void finishCleanup(boolean confirmed) {
        // Runs once, whether reached by settlement, timeout or channel loss.
        if (cleanupDone) return;
        cleanupDone = true;
        main.removeCallbacks(cleanupTimeout);
        WifiP2pManager.Channel closing = channel;
        // Cleared before closing so that no later call uses a closed channel.
        channel = null;
        // Channel.close exists from API 27; below that the channel is only dropped. A close that
        // throws marks cleanup unconfirmed.
        if (closing != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            try {
                closing.close();
            } catch (RuntimeException failed) {
                confirmed = false;
            }
        }
        cleanupConfirmed = confirmed;
        Log.i(TAG, "receive_cleanup confirmed=" + confirmed);
        // Runs any completions queued by close calls made before cleanup finished.
        dispatchCloseCompletions();
    }

    private void dispatchCloseCompletions() {
        if (!cleanupDone || closeCompletions.isEmpty()) return;
        // Copied and cleared before running, so a completion that calls close again adds to a
        // fresh list instead of the one being iterated.
        List<Runnable> completions = new ArrayList<>(closeCompletions);
        closeCompletions.clear();
        for (Runnable completion : completions) completion.run();
    }

    private void onMain(Runnable action) {
        // On the main thread the action runs inline; elsewhere it is posted, so its order relative
        // to other main-thread work follows the queue.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    private static String randomAlphanumeric(int length) {
        // 62 symbols; each character is drawn independently from SecureRandom.
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder value = new StringBuilder(length);
        for (int index = 0; index < length; index++) {
            value.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return value.toString();
    }
}
