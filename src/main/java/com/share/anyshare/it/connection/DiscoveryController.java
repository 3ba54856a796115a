/*
 * Runs one Wi-Fi Direct DNS-SD search at a time and reports its state and the receivers it finds
 * to a Listener. start() checks prerequisites, opens a channel, registers PTR and TXT response
 * listeners, adds a service request and then calls discoverServices. Accepted TXT records go into
 * a receiver directory, and the listener gets snapshots of it. Every asynchronous callback
 * captures the generation number set by start() and does nothing once generation has moved on;
 * stop(), close(), fail() and the no-results timeout all move it before releasing the channel. The
 * start guard, no-results window, periodic rediscovery and once-a-second expiry all run on one
 * main-looper Handler, and releaseRequest() removes them together.
 */
package com.share.anyshare.it.connection;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.Closeable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

/** Android-specific Wi-Fi Direct DNS-SD discovery lifecycle. */
public final class DiscoveryController implements Closeable {

    /**
     * SEARCHING and PEERS_FOUND are the only states in which the expiry loop keeps running; CLOSED
     * is set only by close() and is never sent to the listener.
     */
    public enum State { IDLE, PREPARING, SEARCHING, PEERS_FOUND, NO_RESULTS, FAILED, CLOSED }

    /**
     * The reason passed with FAILED; REQUEST covers a lost or missing channel, the start guard
     * expiring, any framework reason code other than unsupported or busy, and unexpected runtime
     * exceptions.
     */
    public enum Failure { PERMISSION, WIFI_DISABLED, LOCATION_DISABLED, UNSUPPORTED, BUSY, REQUEST }

    /**
     * Called synchronously from inside this controller, so an implementation may call stop(),
     * start() or close() from a callback; the code rechecks the generation after the state updates
     * that are followed by more work.
     */
    public interface Listener {
        void onDiscoveryChanged(State state, Failure failure);
        default void onReceiversChanged(List<DiscoveredReceiver> receivers) {}
    }

    /**
     * Counts for the latest start(): PTR responses, TXT responses, accepted TXT records, and
     * rejected TXT records split by reject reason, copied when summary() is called and fixed
     * afterwards.
     */
    public static final class Summary {
        public final int ptrCount;
        public final int txtCount;
        public final int acceptedCount;
        public final int rejectedDomainCount;
        public final int rejectedAddressCount;
        public final int rejectedSizeCount;
        public final int rejectedAppCount;
        public final int rejectedSchemaCount;
        public final int rejectedSelfCount;
        public final int rejectedEndpointCount;
        public final int rejectedTokenCount;
        public final int rejectedNetworkCount;
        public final int rejectedPeerCount;
        public final int rejectedFieldCount;
        public final int rejectedOtherCount;

        /**
         * A reason with no recorded rejection reads as 0 through rejected().
         */
        private Summary(DiscoveryController owner) {
            ptrCount = owner.ptrResponses;
            txtCount = owner.txtResponses;
            acceptedCount = owner.acceptedResponses;
            rejectedDomainCount = owner.rejected(DiscoveredReceiver.RejectReason.DOMAIN);
            rejectedAddressCount = owner.rejected(DiscoveredReceiver.RejectReason.ADDRESS);
            rejectedSizeCount = owner.rejected(DiscoveredReceiver.RejectReason.SIZE);
            rejectedAppCount = owner.rejected(DiscoveredReceiver.RejectReason.APP);
            rejectedSchemaCount = owner.rejected(DiscoveredReceiver.RejectReason.SCHEMA);
            rejectedSelfCount = owner.rejected(DiscoveredReceiver.RejectReason.SELF);
            rejectedEndpointCount = owner.rejected(DiscoveredReceiver.RejectReason.ENDPOINT);
            rejectedTokenCount = owner.rejected(DiscoveredReceiver.RejectReason.TOKEN);
            rejectedNetworkCount = owner.rejected(DiscoveredReceiver.RejectReason.NETWORK);
            rejectedPeerCount = owner.rejected(DiscoveredReceiver.RejectReason.PEER);
            rejectedFieldCount = owner.rejected(DiscoveredReceiver.RejectReason.FIELD);
            rejectedOtherCount = owner.rejected(DiscoveredReceiver.RejectReason.OTHER);
        }
    }

    private static final String TAG = "ShareInDiscovery";
    /**
     * Period of the rediscovery loop, and also the deadline for addServiceRequest and
     * discoverServices to both succeed after start().
     */
    private static final long REFRESH_INTERVAL_MS = 10_000L;
    /**
     * How long a search may run with no visible receiver before it ends in NO_RESULTS; the window
     * restarts whenever the visible list empties while in PEERS_FOUND.
     */
    private static final long SEARCH_WINDOW_MS = 20_000L;
    /**
     * Longest wait for removeServiceRequest to answer before the old channel is released anyway.
     */
    private static final long CHANNEL_RELEASE_TIMEOUT_MS = 2_000L;

    private final Context context;
    private final Listener listener;
    private final String localPeerId;
    /**
     * Holds accepted receivers; the elapsed-realtime value passed to accept, snapshot and get is
     * the only clock it is given.
     */
    private final DiscoveredReceiver.Directory receivers = new DiscoveredReceiver.Directory();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Stored once so the same Runnable instance can be posted and later removed with
     * removeCallbacks.
     */
    private final Runnable expireReceivers = this::expireReceivers;
    /**
     * Size of the last list sent through onReceiversChanged; expireReceivers() compares against it
     * to skip republishing an unchanged size.
     */
    private int publishedReceivers;
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private WifiP2pDnsSdServiceRequest request;
    private Runnable refresh;
    /**
     * Only one guard is posted at a time: first the 10-second start failure, then the 20-second
     * no-results check.
     */
    private Runnable timeout;
    /**
     * Bumped by start, stop, close, fail and the no-results timeout; callbacks compare it with the
     * value they captured to drop results from an earlier search.
     */
    private long generation;
    private boolean closed;
    private State state = State.IDLE;
    /**
     * Reset only by start(), so these counters survive stop(), close() and failures until the next
     * start.
     */
    private int ptrResponses;
    private int txtResponses;
    private int acceptedResponses;
    private final EnumMap<DiscoveredReceiver.RejectReason, Integer> rejectedResponses =
            new EnumMap<>(DiscoveredReceiver.RejectReason.class);

    public DiscoveryController(Context context, Listener listener) {
        this(context, null, listener);
    }

    /**
     * localPeerId goes to DiscoveredReceiver.parseTxt with every TXT record and is null when the
     * two-argument constructor is used; only the application context is kept.
     */
    public DiscoveryController(Context context, String localPeerId, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.localPeerId = localPeerId;
    }

    public State getState() { return state; }

    /**
     * Starts from scratch: any earlier search is invalidated and released, and receivers and
     * counters are cleared before preflight, so two calls in a row leave only the second attempt
     * live.
     */
    public void start() {
        if (closed) return;
        // Captured by every callback below; e.g. if generation was 4 this search is 5, and a later
        // stop() moves it to 6 so pending callbacks from search 5 return early.
        long active = ++generation;
        releaseRequest();
        clearReceivers();
        ptrResponses = 0;
        txtResponses = 0;
        acceptedResponses = 0;
        rejectedResponses.clear();
        Failure preflight = preflight();
        if (preflight != null) { fail(active, preflight); return; }
        update(State.PREPARING, null);
        // update() calls the listener, which may already have stopped or restarted discovery.
        if (!current(active)) return;
        try {
            manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
            if (manager == null) { fail(active, Failure.UNSUPPORTED); return; }
            // The channel-lost callback ends the search as a REQUEST failure.
            channel = manager.initialize(context, Looper.getMainLooper(), () -> {
                if (current(active)) fail(active, Failure.REQUEST);
            });
            if (channel == null) { fail(active, Failure.REQUEST); return; }
            // Response listeners are registered before the request is added, so TXT records can
            // arrive before discoverServices reports success.
            manager.setDnsSdResponseListeners(channel, (instance, type, device) -> {
                if (current(active)) ++ptrResponses;
            }, (domain, record, device) -> {
                if (!current(active)) return;
                ++txtResponses;
                // A record without a device is counted as a TXT response but is neither parsed nor
                // counted as rejected.
                if (device == null) return;
                DiscoveredReceiver.ParseResult parsed = DiscoveredReceiver.parseTxt(
                        domain, device.deviceAddress, record, localPeerId, SystemClock.elapsedRealtime());
                if (!parsed.accepted()) {
                    // Adds 1 to the count for that reason, starting it at 1 when absent.
                    rejectedResponses.merge(parsed.reason, 1, Integer::sum);
                    return;
                }
                DiscoveredReceiver receiver = parsed.receiver;
                ++acceptedResponses;
                Log.i(TAG, "receiver_record accepted");
                receivers.accept(receiver, SystemClock.elapsedRealtime());
                // A fresh snapshot is sent rather than the single accepted record, so the listener
                // always gets the full visible list.
                List<DiscoveredReceiver> visible = receivers.snapshot(SystemClock.elapsedRealtime());
                publishedReceivers = visible.size();
                listener.onReceiversChanged(visible);
                // Rechecked because onReceiversChanged may have ended this search; skipped when
                // already PEERS_FOUND so repeated records do not repeat the state event.
                if (current(active) && state != State.PEERS_FOUND) update(State.PEERS_FOUND, null);
            });
            request = WifiP2pDnsSdServiceRequest.newInstance();
            // Start guard: unless both addServiceRequest and discoverServices succeed within 10
            // seconds, the search fails with REQUEST.
            timeout = () -> fail(active, Failure.REQUEST);
            main.postDelayed(timeout, REFRESH_INTERVAL_MS);
            manager.addServiceRequest(channel, request, new WifiP2pManager.ActionListener() {
                @Override public void onSuccess() {
                    if (!current(active)) return;
                    try {
                        manager.discoverServices(channel, new WifiP2pManager.ActionListener() {
                            @Override public void onSuccess() {
                                if (!current(active)) return;
                                // Discovery is running, so the start guard gives way to the
                                // no-results window scheduled below.
                                cancelTimeout();
                                Log.i(TAG, "discovery operation=discover result=success");
                                // Records that arrived before this success make the list
                                // non-empty, so the search goes straight to PEERS_FOUND.
                                update(receivers.snapshot(SystemClock.elapsedRealtime()).isEmpty() ?
                                        State.SEARCHING : State.PEERS_FOUND, null);
                                if (current(active)) {
                                    scheduleNoResults(active);
                                    scheduleRefresh(active);
                                    main.postDelayed(expireReceivers, 1_000L);
                                }
                            }
                            @Override public void onFailure(int reason) {
                                if (!current(active)) return;
                                Log.w(TAG, "discovery operation=discover reason=" + reason);
                                fail(active, mapFailure(reason));
                            }
                        });
                    } catch (SecurityException e) { fail(active, Failure.PERMISSION); }
                    catch (RuntimeException ignored) { fail(active, Failure.REQUEST); }
                }
                @Override public void onFailure(int reason) {
                    if (!current(active)) return;
                    Log.w(TAG, "discovery operation=add_request reason=" + reason);
                    fail(active, mapFailure(reason));
                }
            });
        } catch (SecurityException e) { fail(active, Failure.PERMISSION); }
        catch (RuntimeException e) { fail(active, Failure.REQUEST); }
    }

    public void stop() {
        if (closed) return;
        ++generation;
        releaseRequest();
        clearReceivers();
        update(State.IDLE, null);
    }

    /**
     * After this, start() and stop() return at once; the listener still gets an empty receiver
     * list, but no state event is sent for CLOSED.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        ++generation;
        releaseRequest();
        clearReceivers();
        state = State.CLOSED;
    }

    public DiscoveredReceiver receiver(String endpointId) {
        return receivers.get(endpointId, SystemClock.elapsedRealtime());
    }

    public Summary summary() { return new Summary(this); }

    /**
     * Reposts itself before each rediscovery, so a thrown exception or a failed refresh does not
     * break the 10-second cycle; refresh failures are only logged, except a SecurityException,
     * which fails the search.
     */
    private void scheduleRefresh(long active) {
        if (refresh != null) main.removeCallbacks(refresh);
        refresh = () -> {
            if (!current(active)) return;
            scheduleRefresh(active);
            try {
                manager.discoverServices(channel, new WifiP2pManager.ActionListener() {
                    @Override public void onSuccess() {}
                    @Override public void onFailure(int reason) {
                        if (!current(active)) return;
                        Log.w(TAG, "discovery operation=refresh reason=" + reason);
                    }
                });
            } catch (SecurityException ignored) { fail(active, Failure.PERMISSION); }
            catch (RuntimeException ignored) {
                // Keep the visible receiver records and the current state.
                if (current(active)) Log.w(TAG, "discovery operation=refresh unavailable");
            }
        };
        main.postDelayed(refresh, REFRESH_INTERVAL_MS);
    }

    /**
     * Replaces whatever guard is pending with a 20-second check; if receivers are visible when it
     * fires, nothing happens and the search continues with no new window.
     */
    private void scheduleNoResults(long active) {
        cancelTimeout();
        timeout = () -> {
            if (current(active)
                    && receivers.snapshot(SystemClock.elapsedRealtime()).isEmpty()) {
                // Bumped before releasing so any remaining callbacks from this search are ignored,
                // as fail() does.
                ++generation;
                releaseRequest();
                clearReceivers();
                update(State.NO_RESULTS, null);
            }
        };
        main.postDelayed(timeout, SEARCH_WINDOW_MS);
    }

    /**
     * Runs each second during SEARCHING or PEERS_FOUND, publishing the snapshot only when its size
     * differs from the last one published; e.g. when the one visible receiver expires the size
     * goes 1 to 0, the listener gets an empty list, and the state drops to SEARCHING with a fresh
     * 20-second window.
     */
    private void expireReceivers() {
        if (closed || (state != State.SEARCHING && state != State.PEERS_FOUND))
            return;
        List<DiscoveredReceiver> visible =
                receivers.snapshot(SystemClock.elapsedRealtime());
        if (visible.size() != publishedReceivers) {
            publishedReceivers = visible.size();
            listener.onReceiversChanged(visible);
        }
        // Rechecked because onReceiversChanged may have stopped, failed or closed the controller.
        if (closed || (state != State.SEARCHING && state != State.PEERS_FOUND))
            return;
        if (visible.isEmpty() && state == State.PEERS_FOUND) {
            long active = generation;
            update(State.SEARCHING, null);
            // Checked again because onDiscoveryChanged may have stopped, restarted or closed the
            // controller.
            if (!current(active)) return;
            scheduleNoResults(active);
        }
        // Reposted only while still searching, so the loop ends once the state leaves SEARCHING
        // and PEERS_FOUND.
        main.postDelayed(expireReceivers, 1_000L);
    }

    /**
     * Always sends the listener an empty list, even when nothing was visible.
     */
    private void clearReceivers() {
        receivers.clear();
        publishedReceivers = 0;
        listener.onReceiversChanged(Collections.emptyList());
    }

    /**
     * Returns the first unmet prerequisite in the order permission, Wi-Fi Direct feature, system
     * services, Wi-Fi on, location on; returns null when all hold.
     */
    private Failure preflight() {
        // API 33 and later check NEARBY_WIFI_DEVICES; earlier releases check fine location.
        String permission = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.NEARBY_WIFI_DEVICES
                : Manifest.permission.ACCESS_FINE_LOCATION;
        if (ContextCompat.checkSelfPermission(context, permission)
                != PackageManager.PERMISSION_GRANTED) return Failure.PERMISSION;
        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT))
            return Failure.UNSUPPORTED;
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (wifi == null || location == null) return Failure.UNSUPPORTED;
            if (!wifi.isWifiEnabled()) return Failure.WIFI_DISABLED;
            // Before API 28, location counts as on when either the GPS or the network provider is
            // enabled.
            boolean enabled = Build.VERSION.SDK_INT >= 28
                    ? location.isLocationEnabled()
                    : location.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || location.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!enabled) return Failure.LOCATION_DISABLED;
        } catch (SecurityException e) { return Failure.PERMISSION; }
        catch (RuntimeException e) { return Failure.REQUEST; }
        return null;
    }

    /**
     * True only for the search started with this generation, and only before close().
     */
    private boolean current(long active) { return !closed && generation == active; }

    /**
     * The state is set before notifying, so the listener sees the new value through getState().
     */
    private void update(State nextState, Failure failure) {
        state = nextState;
        Log.i(TAG, "scan state=" + nextState + " failure=" + failure);
        listener.onDiscoveryChanged(nextState, failure);
    }

    /**
     * Stale failures are dropped, so each search reports at most one failure; bumping generation
     * then silences that search's other pending callbacks.
     */
    private void fail(long active, Failure failure) {
        if (!current(active)) return;
        ++generation;
        releaseRequest();
        clearReceivers();
        update(State.FAILED, failure);
    }

    /**
     * Unsupported and busy keep their meaning; every other framework code becomes REQUEST.
     */
    private static Failure mapFailure(int reason) {
        if (reason == WifiP2pManager.P2P_UNSUPPORTED) return Failure.UNSUPPORTED;
        if (reason == WifiP2pManager.BUSY) return Failure.BUSY;
        return Failure.REQUEST;
    }

    private int rejected(DiscoveredReceiver.RejectReason reason) {
        Integer count = rejectedResponses.get(reason);
        return count == null ? 0 : count;
    }

    private void cancelTimeout() {
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = null;
    }

    /**
     * Removes all three timers, then detaches manager, channel and request before any asynchronous
     * work so later code sees nulls. The old channel is closed when removeServiceRequest answers
     * or throws, or when the 2-second armed delay passes; with no request to remove, it is closed
     * at once.
     */
    private void releaseRequest() {
        cancelTimeout();
        if (refresh != null) main.removeCallbacks(refresh);
        refresh = null;
        main.removeCallbacks(expireReceivers);

        WifiP2pManager managerToClear = manager;
        WifiP2pManager.Channel channelToClose = channel;
        WifiP2pDnsSdServiceRequest requestToRemove = request;
        manager = null;
        channel = null;
        request = null;
        if (channelToClose == null) return;
        Log.i(TAG, "discovery operation=release ptr_count=" + ptrResponses
                + " txt_count=" + txtResponses
                + " accepted_count=" + acceptedResponses);
        // Closing a channel needs API 27, so on older releases this step closes nothing.
        ChannelRelease release = new ChannelRelease(() -> {
            if (Build.VERSION.SDK_INT >= 27) channelToClose.close();
        });
        if (managerToClear == null || requestToRemove == null) {
            release.run();
            return;
        }
        // Fallback so the channel is still released if removeServiceRequest never calls back.
        release.arm(main::postDelayed, CHANNEL_RELEASE_TIMEOUT_MS);
        try {
            managerToClear.removeServiceRequest(channelToClose, requestToRemove,
                    new WifiP2pManager.ActionListener() {
                @Override public void onSuccess() { release.run(); }
                @Override public void onFailure(int reason) { release.run(); }
            });
        } catch (RuntimeException ignored) {
            release.run();
        }
    }
}
