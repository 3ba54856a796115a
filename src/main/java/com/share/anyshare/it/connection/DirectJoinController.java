package com.share.anyshare.it.connection;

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
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.net.SocketFactory;

/**
 * Implements Closeable, but close only starts teardown; the teardown finishes asynchronously, and
 * close(Runnable) is how a caller learns when it is done.
 */
public final class DirectJoinController implements Closeable {
    /**
     * Callbacks for start(descriptor). onAvailable fires at most once. onFailure carries the cause
     * even if the link was already available. onLost reports a loss after availability. At most
     * one of onFailure and onLost is delivered.
     */
    public interface Listener {
        void onAvailable(SocketFactory socketFactory);
        void onFailure(JoinController.Failure reason);
        void onLost();
    }

    /**
     * Callbacks for startSelectedGroup. onGroupLink returns false to veto a link: before
     * availability polling continues, after it the link is reported lost. onFailure means failure
     * before availability and onLost means failure or loss after it.
     */
    public interface GroupListener {
        boolean onGroupLink(InetAddress groupOwnerAddress, String networkInterface);
        void onFailure();
        void onLost();
    }

    private static final String TAG = "ShareInDirectJoin";
    /**
     * Deadline from channel creation to the first accepted link; it is cleared on availability and
     * by terminate.
     */
    private static final long JOIN_TIMEOUT_MS = 30_000L;
    /**
     * Delay between connection checks while the link is available.
     */
    private static final long MONITOR_INTERVAL_MS = 1_000L;
    /**
     * Retry delay while waiting for a group to form, settle or disappear, used both in joining and
     * in cleanup.
     */
    private static final long POLL_INTERVAL_MS = 250L;
    /**
     * Deadline for one framework reply (info query, cancel or remove). Replies that arrive later
     * are ignored through the query ids.
     */
    private static final long QUERY_TIMEOUT_MS = 3_000L;
    /**
     * Cap on the whole cleanup phase; when it expires, cleanup ends unconfirmed.
     */
    private static final long CLEANUP_TIMEOUT_MS = 15_000L;
    /**
     * Limit on removeGroup calls per cleanup; one more attempt ends cleanup unconfirmed.
     */
    private static final int MAX_REMOVE_ATTEMPTS = 3;

    private final Context context;
    private final Listener listener;
    private final GroupListener groupListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Completions passed to close(Runnable); they are held until cleanupDone and then each is
     * posted once.
     */
    private final List<Runnable> closeCompletions = new ArrayList<>();
    /**
     * Posted work is kept in fields so the same instance can later be cancelled with
     * removeCallbacks.
     */
    private final Runnable infoPoll = this::queryLink;
    private final Runnable cleanupPoll = this::queryCleanupGroup;
    private final Runnable joinTimeout = () -> fail(JoinController.Failure.TIMEOUT);
    private final Runnable cleanupTimeout = () -> finishCleanup(false);

    /**
     * Incremented by begin and by terminate. Callbacks capture the value and act only while it
     * still matches, so nothing from before terminate can affect the join.
     */
    private int generation;
    private boolean started;
    /**
     * Set only by terminate and never cleared. fail and unavailableLink return when it is set,
     * which limits listeners to one terminal callback.
     */
    private boolean terminal;
    private volatile boolean closeRequested;
    private boolean available;
    /**
     * Allows only one connection-info query at a time. infoQueryId tags that query so a reply or
     * timeout from an older one is ignored.
     */
    private boolean infoPending;
    private int infoQueryId;
    private Runnable infoTimeout;
    private String networkName;
    private String passphrase;
    private InetAddress targetAddress;
    private String confirmedInterface;
    private DirectJoinPolicy.Identity confirmedIdentity;
    /**
     * Created during the initial inspection and consulted during cleanup about what may be
     * cancelled or removed.
     */
    private DirectJoinPolicy.Ownership ownership;
    /**
     * connectIssued means connect was called, connectPending means its callback has not arrived
     * yet, and connectAccepted means the framework reported success. queryLink waits while a
     * connect is issued but not yet accepted.
     */
    private boolean connectIssued;
    private boolean connectAccepted;
    private boolean connectPending;
    private boolean initialInspected;
    private boolean channelDisconnected;
    /**
     * groupSeen means a formed group was observed, so a later absence counts as a change.
     * groupReplaced makes cleanup of a selected-group join finish without touching the group.
     */
    private boolean groupSeen;
    private boolean groupReplaced;
    private boolean cleanupStarted;
    private volatile boolean cleanupDone;
    private volatile boolean cleanupConfirmed;
    private boolean cancelIssued;
    private boolean cancelPending;
    private boolean cancelAccepted;
    private boolean cleanupQueryPending;
    private int cleanupQueryId;
    private Runnable cleanupQueryTimeout;
    /**
     * Counts consecutive settled samples in which no group was found during cleanup. It is reset
     * whenever a connect, cancel or query outcome changes the situation.
     */
    private int absentSamples;
    private boolean removePending;
    private int removeQueryId;
    private int removeAttempts;
    private Runnable removeTimeout;
    private Runnable cancelTimeout;
    private WifiP2pManager.Channel channel;
    private WifiP2pManager manager;
    private BroadcastReceiver receiver;
    private boolean receiverRegistered;

    /**
     * Keeps the application context, which is also the context the receiver is registered on and
     * unregistered from.
     */
    public DirectJoinController(Context context, Listener listener) {
        if (context == null || listener == null)
            throw new IllegalArgumentException("Direct join context and listener required");
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.groupListener = null;
    }

    /**
     * Reached only through forSelectedGroup, which rejects a null listener.
     */
    private DirectJoinController(Context context, GroupListener listener) {
        this.context = context.getApplicationContext();
        this.listener = null;
        this.groupListener = listener;
    }

    public static DirectJoinController forSelectedGroup(Context context, GroupListener listener) {
        return new DirectJoinController(context, Objects.requireNonNull(listener));
    }

    /**
     * Requires the descriptor constructor. A null descriptor or a non-WIFI_DIRECT mode passes a
     * null network name, so begin reports INVALID_DESCRIPTOR through the listener instead of
     * throwing here.
     */
    public void start(ConnectionDescriptor descriptor) {
        if (listener == null) throw new IllegalStateException("Descriptor listener required");
        boolean selected = descriptor != null
                && descriptor.mode == ConnectionDescriptor.Mode.WIFI_DIRECT;
        onMain(() -> begin(selected ? descriptor.networkName : null,
                selected ? descriptor.passphrase : null,
                selected ? descriptor.host : null));
    }

    /**
     * No owner host is given, so matching relies on the owner address reported by the framework,
     * and acceptLink adopts that address.
     */
    public void startSelectedGroup(String networkName, String passphrase) {
        if (groupListener == null) throw new IllegalStateException("Group listener required");
        onMain(() -> begin(networkName, passphrase, null));
    }

    /**
     * Runs at most once, because started blocks a second call and closeRequested blocks a start
     * after close. Each unmet precondition goes through fail, which also starts cleanup of
     * anything created so far. An unknown host or an IllegalArgumentException maps to
     * INVALID_DESCRIPTOR, a SecurityException to PERMISSION, and any other runtime error to
     * REQUEST.
     */
    private void begin(String networkName, String passphrase, String ownerAddress) {
        if (started || terminal || closeRequested) return;
        started = true;
        // The generation of this attempt; the channel and receiver callbacks compare against it.
        int id = ++generation;
        if (networkName == null) {
            fail(JoinController.Failure.INVALID_DESCRIPTOR);
            return;
        }
        // Android 10 is required because the WifiP2pConfig.Builder used in connect exists only
        // from that API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            fail(JoinController.Failure.UNSUPPORTED);
            return;
        }
        if (!hasPermissions()) {
            fail(JoinController.Failure.PERMISSION);
            return;
        }
        WifiP2pManager.Channel createdChannel = null;
        try {
            ConnectionDescriptor.validateNetworkCredentials(networkName, passphrase);
            targetAddress = ownerAddress == null ? null : InetAddress.getByName(ownerAddress);
            this.networkName = networkName;
            this.passphrase = passphrase;
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifi == null || !wifi.isWifiEnabled()) {
                fail(JoinController.Failure.WIFI_DISABLED);
                return;
            }
            LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Below API 33 location services must be on; from API 33 hasPermissions checks
            // NEARBY_WIFI_DEVICES instead.
            if (Build.VERSION.SDK_INT < 33 && (location == null || !location.isLocationEnabled())) {
                fail(JoinController.Failure.LOCATION_DISABLED);
                return;
            }
            manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
            if (manager == null) {
                fail(JoinController.Failure.UNSUPPORTED);
                return;
            }
            // The disconnect callback runs on the main looper. During teardown it ends cleanup
            // unconfirmed; during a live attempt it fails with REQUEST. In both cases
            // channelDisconnected makes later cleanup give up at once.
            createdChannel = manager.initialize(context, Looper.getMainLooper(), () -> {
                channelDisconnected = true;
                if (terminal) finishCleanup(false);
                else if (active(id)) fail(JoinController.Failure.REQUEST);
            });
            // A close or restart may have happened while the channel was being created.
            if (!active(id)) {
                // This channel was never stored in channel, so finishCleanup would not close it.
                if (createdChannel != null) createdChannel.close();
                return;
            }
            channel = createdChannel;
            if (channel == null) {
                fail(JoinController.Failure.REQUEST);
                return;
            }
            // Broadcasts that arrive before the initial inspection finishes are dropped by
            // queryLink, because initialInspected is still false.
            registerReceiver(id);
            main.postDelayed(joinTimeout, JOIN_TIMEOUT_MS);
            inspectInitialGroup(id, channel);
        } catch (SecurityException security) {
            fail(JoinController.Failure.PERMISSION);
        } catch (UnknownHostException | IllegalArgumentException invalid) {
            fail(JoinController.Failure.INVALID_DESCRIPTOR);
        } catch (RuntimeException error) {
            fail(JoinController.Failure.REQUEST);
        }
    }

    /**
     * Descriptor joins use JoinController's check. Selected-group joins need only
     * NEARBY_WIFI_DEVICES on API 33 and above, or ACCESS_FINE_LOCATION below that.
     */
    private boolean hasPermissions() {
        if (groupListener == null) return JoinController.hasRequiredPermissions(context);
        String permission = Build.VERSION.SDK_INT >= 33
                ? android.Manifest.permission.NEARBY_WIFI_DEVICES
                : android.Manifest.permission.ACCESS_FINE_LOCATION;
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The receiver is bound to this generation, so it ignores broadcasts after terminate or close
     * even before it is unregistered. A disabled P2P state fails with WIFI_DISABLED. For
     * descriptor joins, a disconnected NetworkInfo after a group was seen counts as a loss at
     * once. Every other connection change, including all changes on selected-group joins, triggers
     * a fresh query.
     */
    private void registerReceiver(int id) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ignored, Intent intent) {
                if (!active(id)) return;
                if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    if (intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                            == WifiP2pManager.WIFI_P2P_STATE_DISABLED)
                        fail(JoinController.Failure.WIFI_DISABLED);
                } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
                        .equals(intent.getAction())) {
                    NetworkInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                    if (groupListener == null && info != null && !info.isConnected() && groupSeen) {
                        unavailableLink();
                    } else {
                        queryLink();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        ContextCompat.registerReceiver(context, receiver, filter,
                ContextCompat.RECEIVER_EXPORTED);
        receiverRegistered = true;
    }

    /**
     * Decides how to join based on the group that exists now. With no group, the controller
     * connects itself. If the device is already a client of a group with the target name, that
     * group is adopted without connecting, so connectIssued stays false and cleanup leaves it
     * alone. Any other group, including one this device owns, fails with UNAVAILABLE.
     */
    private void inspectInitialGroup(int id, WifiP2pManager.Channel separatelyCapturedChannel) {
        manager.requestGroupInfo(separatelyCapturedChannel, group -> {
            if (!current(id, separatelyCapturedChannel)) return;
            initialInspected = true;
            // The flag is true only when no group existed before this join.
            ownership = new DirectJoinPolicy.Ownership(group == null);
            if (group == null) {
                connect(id, separatelyCapturedChannel);
            } else if (!group.isGroupOwner() && networkName.equals(group.getNetworkName())) {
                queryLink();
            } else {
                fail(JoinController.Failure.UNAVAILABLE);
            }
        });
    }

    /**
     * Issues one connect with the stored credentials; connectIssued blocks a second call. The
     * callbacks check the captured channel but not the generation, so a connect that completes
     * after terminate is still handled. A success is then cancelled and followed by a cleanup
     * poll, and a failure only triggers the poll.
     */
    private void connect(int id, WifiP2pManager.Channel separatelyCapturedChannel) {
        if (!current(id, separatelyCapturedChannel) || connectIssued) return;
        try {
            WifiP2pConfig config = new WifiP2pConfig.Builder()
                    .setNetworkName(networkName)
                    .setPassphrase(passphrase)
                    .enablePersistentMode(false)
                    .build();
            connectIssued = true;
            connectPending = true;
            manager.connect(separatelyCapturedChannel, config, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    if (channel != separatelyCapturedChannel || cleanupDone) return;
                    connectPending = false;
                    connectAccepted = true;
                    // The connect outcome changes whether an absent group counts as settled, so
                    // the absent count starts over.
                    absentSamples = 0;
                    if (terminal) {
                        cancelAcceptedConnect();
                        scheduleCleanupPoll(0L);
                    } else if (current(id, separatelyCapturedChannel)) queryLink();
                }

                @Override
                public void onFailure(int reason) {
                    if (channel != separatelyCapturedChannel || cleanupDone) return;
                    connectPending = false;
                    absentSamples = 0;
                    if (terminal) scheduleCleanupPoll(0L);
                    else if (current(id, separatelyCapturedChannel)) {
                        Log.w(TAG, "connect_rejected reason=" + reason);
                        // P2P_UNSUPPORTED maps to UNSUPPORTED; every other reason maps to
                        // UNAVAILABLE.
                        fail(reason == WifiP2pManager.P2P_UNSUPPORTED
                                ? JoinController.Failure.UNSUPPORTED
                                : JoinController.Failure.UNAVAILABLE);
                    }
                }
            });
        } catch (SecurityException security) {
            // No callback was registered, so nothing will clear the pending flag that cleanup
            // checks.
            connectPending = false;
            fail(JoinController.Failure.PERMISSION);
        } catch (RuntimeException error) {
            connectPending = false;
            fail(JoinController.Failure.REQUEST);
        }
    }

    /**
     * Polls in two steps: requestConnectionInfo, then requestGroupInfo if a group has formed, and
     * acceptLink judges both results. It runs only for the current generation and channel, after
     * the initial inspection, with no other query outstanding, and not while its own connect still
     * awaits a reply. Each query gets a new id and a QUERY_TIMEOUT_MS timer. A timeout before
     * availability retries after POLL_INTERVAL_MS, and a timeout after availability fails with
     * REQUEST.
     */
    private void queryLink() {
        // Captured at call time so the replies can tell that a later channel or generation has
        // taken over.
        WifiP2pManager.Channel separatelyCapturedChannel = channel;
        int id = generation;
        if (!current(id, separatelyCapturedChannel) || !initialInspected || infoPending
                || (connectIssued && !connectAccepted)) return;
        if (!hasPermissions()) {
            fail(JoinController.Failure.PERMISSION);
            return;
        }
        // Any queued poll is dropped; the outcome of this query schedules the next one.
        main.removeCallbacks(infoPoll);
        infoPending = true;
        // A one-element array lets the lambdas below read the id given to this query.
        final int[] queryId = new int[1];
        queryId[0] = ++infoQueryId;
        infoTimeout = () -> {
            if (!currentInfo(id, separatelyCapturedChannel, queryId[0])) return;
            infoPending = false;
            if (available) fail(JoinController.Failure.REQUEST);
            else scheduleInfoPoll(POLL_INTERVAL_MS);
        };
        main.postDelayed(infoTimeout, QUERY_TIMEOUT_MS);
        try {
            manager.requestConnectionInfo(separatelyCapturedChannel, info -> {
                if (!currentInfo(id, separatelyCapturedChannel, queryId[0])) return;
                // With no formed group, polling continues if no group was seen yet; if one was
                // seen earlier, its absence is treated as a group change.
                if (info == null || !info.groupFormed) {
                    finishInfoQuery();
                    if (groupSeen) groupChanged();
                    else scheduleInfoPoll(POLL_INTERVAL_MS);
                    return;
                }
                // Set before the group lookup so that a later missing group counts as a change.
                groupSeen = true;
                try {
                    manager.requestGroupInfo(separatelyCapturedChannel, group -> {
                        if (!currentInfo(id, separatelyCapturedChannel, queryId[0])) return;
                        finishInfoQuery();
                        acceptLink(info, group);
                    });
                } catch (SecurityException security) {
                    fail(JoinController.Failure.PERMISSION);
                } catch (RuntimeException error) {
                    fail(JoinController.Failure.REQUEST);
                }
            });
        } catch (SecurityException security) {
            fail(JoinController.Failure.PERMISSION);
        } catch (RuntimeException error) {
            fail(JoinController.Failure.REQUEST);
        }
    }

    /**
     * A link is accepted only if the group and a specific owner address are present, the group
     * matches the target, an identity is known (or, for selected groups, a non-empty interface),
     * and any earlier confirmed identity and interface still match. Missing data retries before
     * availability and reports a loss after it. A target or identity mismatch counts as a group
     * change, which before availability is a failure. The first acceptance clears the join
     * deadline and reports availability, and every acceptance schedules the next check in 1000 ms.
     */
    private void acceptLink(WifiP2pInfo info, WifiP2pGroup group) {
        if (group == null || info.groupOwnerAddress == null
                || info.groupOwnerAddress.isAnyLocalAddress()) {
            if (available && group == null) groupChanged();
            else if (available) unavailableLink();
            else scheduleInfoPoll(POLL_INTERVAL_MS);
            return;
        }
        if (!matchesTarget(info, group)) {
            groupChanged();
            return;
        }
        DirectJoinPolicy.Identity identity = identityOf(group);
        String networkInterface = group.getInterface();
        // Descriptor joins need an identity; selected-group joins can go on with only an interface
        // name.
        if (identity == null && (groupListener == null || networkInterface == null
                || networkInterface.isEmpty())) {
            if (available) unavailableLink();
            else scheduleInfoPoll(POLL_INTERVAL_MS);
            return;
        }
        // Once confirmed, the link must keep the same group identity and interface.
        if (confirmedIdentity != null && !confirmedIdentity.matches(identity)
                || confirmedInterface != null && !confirmedInterface.equals(networkInterface)) {
            groupChanged();
            return;
        }
        confirmedIdentity = identity;
        // Selected-group joins adopt the reported owner address and interface, so the first
        // accepted link fixes the interface that later checks must match.
        if (groupListener != null) {
            targetAddress = info.groupOwnerAddress;
            confirmedInterface = networkInterface;
        }
        // Descriptor joins always confirm ownership; selected groups confirm it only when the
        // owner has a usable device address.
        if (groupListener == null || identifiableOwner(group))
            ownership.confirmJoined(identity, connectAccepted);
        // A veto before availability keeps polling until the join deadline expires.
        if (groupListener != null
                && !groupListener.onGroupLink(targetAddress, networkInterface)) {
            if (available) unavailableLink();
            else scheduleInfoPoll(POLL_INTERVAL_MS);
            return;
        }
        // onGroupLink may have called close, so the state is checked again before availability is
        // reported.
        if (terminal || closeRequested) return;
        if (!available) {
            available = true;
            main.removeCallbacks(joinTimeout);
            Log.i(TAG, "direct_client_ready owned=" + ownership.hasOwnedGroup());
            // Passes the platform default socket factory; no network binding happens here.
            if (listener != null) listener.onAvailable(SocketFactory.getDefault());
        }
        scheduleInfoPoll(MONITOR_INTERVAL_MS);
    }

    /**
     * When a selected-group join has no target address yet, the reported owner address is also
     * passed as the expected address. Otherwise the resolved descriptor host, or the address
     * adopted in acceptLink, is used.
     */
    private boolean matchesTarget(WifiP2pInfo info, WifiP2pGroup group) {
        if (info == null || group == null) return false;
        return DirectJoinPolicy.isTarget(networkName,
                targetAddress == null && groupListener != null
                        ? info.groupOwnerAddress : targetAddress,
                group.getNetworkName(), group.isGroupOwner(),
                info.groupFormed, info.isGroupOwner, info.groupOwnerAddress);
    }

    /**
     * True only for a non-null owner device address that is neither of the two fixed values
     * checked below.
     */
    private static boolean identifiableOwner(WifiP2pGroup group) {
        WifiP2pDevice owner = group.getOwner();
        return owner != null && owner.deviceAddress != null
                && !"02:00:00:00:00:00".equals(owner.deviceAddress)
                && !"00:00:00:00:00:00".equals(owner.deviceAddress);
    }

    /**
     * Below API 30, getNetworkId does not exist, so Integer.MIN_VALUE is passed in its place.
     */
    private static DirectJoinPolicy.Identity identityOf(WifiP2pGroup group) {
        if (group == null) return null;
        WifiP2pDevice owner = group.getOwner();
        return DirectJoinPolicy.Identity.client(group.getNetworkName(), group.getInterface(),
                owner == null ? null : owner.deviceAddress,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? group.getNetworkId() : Integer.MIN_VALUE,
                group.isGroupOwner());
    }

    /**
     * True while the attempt with this generation is live: not closed, not terminal and not
     * replaced by a later one.
     */
    private boolean active(int id) {
        return !closeRequested && !terminal && generation == id;
    }

    /**
     * Also requires the callback's channel to still be the controller's channel, which
     * finishCleanup sets to null.
     */
    private boolean current(
            int id, WifiP2pManager.Channel separatelyCapturedChannel) {
        return separatelyCapturedChannel != null
                && channel == separatelyCapturedChannel && active(id);
    }

    /**
     * Also requires that this exact info query is still the outstanding one.
     */
    private boolean currentInfo(
            int id, WifiP2pManager.Channel separatelyCapturedChannel, int queryId) {
        return current(id, separatelyCapturedChannel)
                && infoPending && infoQueryId == queryId;
    }

    private void finishInfoQuery() {
        infoPending = false;
        if (infoTimeout != null) main.removeCallbacks(infoTimeout);
        infoTimeout = null;
    }

    /**
     * Replaces any queued poll so at most one infoPoll is pending; it does nothing after terminate
     * or close.
     */
    private void scheduleInfoPoll(long delay) {
        if (!terminal && !closeRequested) {
            main.removeCallbacks(infoPoll);
            main.postDelayed(infoPoll, delay);
        }
    }

    /**
     * Before availability, a loss is reported as the join failure UNAVAILABLE. After availability,
     * terminate runs first, so cleanup has already started when onLost is called.
     */
    private void unavailableLink() {
        if (terminal || closeRequested) return;
        if (!available) {
            fail(JoinController.Failure.UNAVAILABLE);
            return;
        }
        terminate();
        if (groupListener != null) groupListener.onLost();
        else listener.onLost();
    }

    /**
     * Marking a selected group as replaced makes cleanup leave that group alone.
     */
    private void groupChanged() {
        if (groupListener != null) groupReplaced = true;
        unavailableLink();
    }

    /**
     * Logs, terminates, then reports. Listener always gets onFailure with the cause, even after
     * availability. GroupListener gets onLost if the link was available and onFailure otherwise.
     * wasReady is read first because terminate clears available.
     */
    private void fail(JoinController.Failure cause) {
        if (terminal || closeRequested) return;
        Log.w(TAG, "direct_join_failed category=" + cause + " ready=" + available);
        boolean wasReady = available;
        terminate();
        if (groupListener == null) {
            listener.onFailure(cause);
        } else if (wasReady) {
            groupListener.onLost();
        } else {
            groupListener.onFailure();
        }
    }

    /**
     * Does nothing if already terminal. Incrementing generation invalidates every pending join
     * callback, and bumping infoQueryId does the same for an in-flight info reply. It then removes
     * queued join work, unregisters the receiver and starts cleanup. Unregister errors are
     * swallowed so that teardown continues.
     */
    private void terminate() {
        if (terminal) return;
        terminal = true;
        ++generation;
        available = false;
        if (ownership != null) ownership.terminate();
        finishInfoQuery();
        ++infoQueryId;
        main.removeCallbacks(infoPoll);
        main.removeCallbacks(joinTimeout);
        if (receiverRegistered) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException | SecurityException ignored) {
            }
            receiverRegistered = false;
        }
        receiver = null;
        beginCleanup();
    }

    /**
     * With no connect issued by this controller, or a replaced selected group, there is nothing to
     * undo and cleanup ends confirmed. Without a usable channel it ends unconfirmed. Otherwise it
     * arms the 15 s cleanup deadline, cancels an accepted connect if the policy allows, and starts
     * polling.
     */
    private void beginCleanup() {
        if (cleanupStarted) return;
        cleanupStarted = true;
        if (!connectIssued || groupReplaced) {
            finishCleanup(true);
            return;
        }
        if (manager == null || channel == null || channelDisconnected) {
            finishCleanup(false);
            return;
        }
        main.postDelayed(cleanupTimeout, CLEANUP_TIMEOUT_MS);
        cancelAcceptedConnect();
        scheduleCleanupPoll(0L);
    }

    /**
     * Skipped for selected groups once a group was seen. For a selected group it only schedules a
     * poll, and queryCleanupGroup issues the cancel once no group is found. Descriptor joins
     * cancel directly.
     */
    private void cancelAcceptedConnect() {
        if (groupListener != null && groupSeen || cleanupDone || channel == null) return;
        if (!DirectJoinPolicy.shouldCancelConnect(
                connectAccepted, ownership.hasOwnedGroup(), cancelIssued)) return;
        if (groupListener != null) {
            scheduleCleanupPoll(0L);
            return;
        }
        cancelOwnConnect(channel);
    }

    /**
     * Records that a cancel was issued so the policy does not ask for it again. Success and
     * failure both resume polling, and cancelAccepted records which one occurred. If no reply
     * comes within QUERY_TIMEOUT_MS, cleanup ends unconfirmed.
     */
    private void cancelOwnConnect(WifiP2pManager.Channel separatelyCapturedChannel) {
        cancelIssued = true;
        cancelPending = true;
        cancelTimeout = () -> {
            if (!cleanupDone && channel == separatelyCapturedChannel && cancelPending)
                finishCleanup(false);
        };
        main.postDelayed(cancelTimeout, QUERY_TIMEOUT_MS);
        try {
            manager.cancelConnect(separatelyCapturedChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    settled(true);
                }

                @Override
                public void onFailure(int ignored) {
                    settled(false);
                }

                private void settled(boolean success) {
                    if (cleanupDone || channel != separatelyCapturedChannel || !cancelPending)
                        return;
                    cancelPending = false;
                    cancelAccepted = success;
                    absentSamples = 0;
                    main.removeCallbacks(cancelTimeout);
                    cancelTimeout = null;
                    scheduleCleanupPoll(0L);
                }
            });
        } catch (RuntimeException error) {
            finishCleanup(false);
        }
    }

    /**
     * Replaces any queued cleanup poll; it does nothing before cleanup starts or after it ends.
     */
    private void scheduleCleanupPoll(long delay) {
        if (!cleanupStarted || cleanupDone) return;
        main.removeCallbacks(cleanupPoll);
        main.postDelayed(cleanupPoll, delay);
    }

    /**
     * Takes one cleanup sample. With no group, it either issues the deferred selected-group cancel
     * or counts toward the absent threshold. A group the ownership policy may not remove is waited
     * on for descriptor joins or while the connect is pending; otherwise cleanup ends confirmed. A
     * removable group is removed only if it also matches the target, and is polled again if not. A
     * query timeout resets the absent count and retries.
     */
    private void queryCleanupGroup() {
        if (!cleanupStarted || cleanupDone || cleanupQueryPending || removePending) return;
        if (channel == null || channelDisconnected) {
            finishCleanup(false);
            return;
        }
        WifiP2pManager.Channel separatelyCapturedChannel = channel;
        cleanupQueryPending = true;
        final int[] queryId = new int[1];
        queryId[0] = ++cleanupQueryId;
        cleanupQueryTimeout = () -> {
            if (!currentCleanupQuery(separatelyCapturedChannel, queryId[0])) return;
            cleanupQueryPending = false;
            absentSamples = 0;
            scheduleCleanupPoll(POLL_INTERVAL_MS);
        };
        main.postDelayed(cleanupQueryTimeout, QUERY_TIMEOUT_MS);
        try {
            manager.requestGroupInfo(separatelyCapturedChannel, group -> {
                if (!currentCleanupQuery(separatelyCapturedChannel, queryId[0])) return;
                if (group == null) {
                    finishCleanupQuery();
                    if (groupListener != null && !groupSeen
                            && DirectJoinPolicy.shouldCancelConnect(
                            connectAccepted, ownership.hasOwnedGroup(), cancelIssued)) {
                        cancelOwnConnect(separatelyCapturedChannel);
                        return;
                    }
                    // The group counts as gone only after two consecutive settled absent samples.
                    absentSamples = DirectJoinPolicy.formationSettled(
                            connectPending, connectAccepted, cancelPending, cancelAccepted,
                            ownership.hasOwnedGroup()) ? absentSamples + 1 : 0;
                    // Example: a settled absent sample sets the count to 1, and another 250 ms
                    // later sets it to 2 and ends cleanup confirmed; an unsettled sample in
                    // between resets it to 0.
                    if (absentSamples >= 2) finishCleanup(true);
                    else scheduleCleanupPoll(POLL_INTERVAL_MS);
                    return;
                }
                absentSamples = 0;
                if (!ownership.mayRemove(identityOf(group))) {
                    finishCleanupQuery();
                    if (groupListener == null || connectPending)
                        scheduleCleanupPoll(POLL_INTERVAL_MS);
                    else finishCleanup(true);
                    return;
                }
                try {
                    manager.requestConnectionInfo(
                            separatelyCapturedChannel,
                            info -> {
                                if (!currentCleanupQuery(
                                        separatelyCapturedChannel, queryId[0])) return;
                                finishCleanupQuery();
                                // Connection info is checked as well, so only a group matching the
                                // target is removed.
                                if (matchesTarget(info, group)) {
                                    removeOwnGroup(separatelyCapturedChannel);
                                } else {
                                    scheduleCleanupPoll(POLL_INTERVAL_MS);
                                }
                            });
                } catch (RuntimeException error) {
                    finishCleanup(false);
                }
            });
        } catch (RuntimeException error) {
            finishCleanup(false);
        }
    }

    private boolean currentCleanupQuery(
            WifiP2pManager.Channel separatelyCapturedChannel, int queryId) {
        return !cleanupDone && channel == separatelyCapturedChannel
                && cleanupQueryPending && cleanupQueryId == queryId;
    }

    private void finishCleanupQuery() {
        cleanupQueryPending = false;
        if (cleanupQueryTimeout != null) main.removeCallbacks(cleanupQueryTimeout);
        cleanupQueryTimeout = null;
    }

    /**
     * Every call counts as an attempt, so after three removes with the group still present, the
     * fourth call ends cleanup unconfirmed. Success and failure are treated alike, and the next
     * poll decides whether the group is really gone. A reply that misses QUERY_TIMEOUT_MS ends
     * cleanup unconfirmed.
     */
    private void removeOwnGroup(WifiP2pManager.Channel separatelyCapturedChannel) {
        if (cleanupDone || channel != separatelyCapturedChannel || removePending) return;
        if (removeAttempts >= MAX_REMOVE_ATTEMPTS) {
            finishCleanup(false);
            return;
        }
        removePending = true;
        ++removeAttempts;
        final int[] queryId = new int[1];
        queryId[0] = ++removeQueryId;
        removeTimeout = () -> {
            if (!cleanupDone && channel == separatelyCapturedChannel
                    && removePending && removeQueryId == queryId[0]) finishCleanup(false);
        };
        main.postDelayed(removeTimeout, QUERY_TIMEOUT_MS);
        try {
            manager.removeGroup(separatelyCapturedChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    settled();
                }

                @Override
                public void onFailure(int reason) {
                    settled();
                }

                private void settled() {
                    if (cleanupDone || channel != separatelyCapturedChannel
                            || !removePending || removeQueryId != queryId[0]) return;
                    removePending = false;
                    main.removeCallbacks(removeTimeout);
                    removeTimeout = null;
                    scheduleCleanupPoll(POLL_INTERVAL_MS);
                }
            });
        } catch (RuntimeException error) {
            finishCleanup(false);
        }
    }

    /**
     * Runs once. It invalidates pending cleanup queries, cancels and removes by clearing their
     * flags and bumping their ids, removes every cleanup timer, closes the channel and records the
     * outcome. A failure to close the channel downgrades the outcome to unconfirmed. Close
     * completions are posted last.
     */
    private void finishCleanup(boolean confirmed) {
        if (cleanupDone) return;
        cleanupDone = true;
        finishCleanupQuery();
        ++cleanupQueryId;
        removePending = false;
        ++removeQueryId;
        cancelPending = false;
        main.removeCallbacks(cleanupPoll);
        main.removeCallbacks(cleanupTimeout);
        if (cancelTimeout != null) main.removeCallbacks(cancelTimeout);
        if (removeTimeout != null) main.removeCallbacks(removeTimeout);
        cancelTimeout = null;
        removeTimeout = null;
        WifiP2pManager.Channel channelToClose = channel;
        // Cleared before close so that callbacks comparing against channel are ignored from here
        // on.
        channel = null;
        if (channelToClose != null) {
            try {
                channelToClose.close();
            } catch (RuntimeException error) {
                confirmed = false;
            }
        }
        cleanupConfirmed = confirmed;
        Log.i(TAG, "direct_cleanup confirmed=" + cleanupConfirmed);
        dispatchCloseCompletions();
    }

    /**
     * False until cleanup has finished. After that it is true only if there was nothing to undo or
     * the group was seen gone, and the channel closed without error.
     */
    public boolean isCleanupConfirmed() {
        return cleanupDone && cleanupConfirmed;
    }

    @Override
    public void close() {
        close(null);
    }

    /**
     * closeRequested is set at once on the calling thread, so a begin queued on the main thread
     * does nothing, and fail and unavailableLink stop reporting. The rest runs on the main thread.
     * Called before start, terminate finds no connect, so cleanup ends confirmed and the
     * completion is posted right away.
     */
    public void close(Runnable completion) {
        closeRequested = true;
        onMain(() -> {
            if (completion != null) closeCompletions.add(completion);
            terminate();
            dispatchCloseCompletions();
        });
    }

    /**
     * The list is copied and cleared before posting, so each completion is posted only once even
     * if close is called again.
     */
    private void dispatchCloseCompletions() {
        if (cleanupDone && !closeCompletions.isEmpty()) {
            List<Runnable> completions = new ArrayList<>(closeCompletions);
            closeCompletions.clear();
            for (Runnable completion : completions) main.post(completion);
        }
    }

    /**
     * Runs the operation inline on the main thread; otherwise it is posted to the main looper.
     */
    private void onMain(Runnable operation) {
        if (Looper.myLooper() == Looper.getMainLooper()) operation.run();
        else main.post(operation);
    }
}
