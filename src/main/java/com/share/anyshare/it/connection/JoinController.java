/*
 * Joins the Wi-Fi network named by a ConnectionDescriptor and gives the listener a socket factory
 * bound to that network. start bumps a generation number, and begin then runs on the main thread.
 * begin releases whatever the previous attempt held, and only if that release is confirmed does
 * beginLocked check the descriptor, permissions, Wi-Fi and location. beginLocked then takes one of
 * three paths: below API 29 it adopts an already connected matching network, on 29+ in WIFI_DIRECT
 * mode it delegates to DirectJoinController, and otherwise it issues a WifiNetworkSpecifier
 * request. Each callback compares its attempt number and callback identity against shared state
 * guarded by the lifecycle lock, so results from superseded or closed attempts are dropped. close
 * runs releaseRequests once and then fires every queued completion.
 */
package com.share.anyshare.it.connection;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.net.SocketFactory;

public final class JoinController implements Closeable {
    /**
     * Armed only by the specifier path in request: if onAvailable has not arrived 60000 ms after
     * the request while still PREPARING, the attempt fails with TIMEOUT.
     */
    private static final long JOIN_TIMEOUT_MS = 60_000L;

    /**
     * Local mapping: missing permission or SecurityException gives PERMISSION, a null descriptor
     * or IllegalArgumentException gives INVALID_DESCRIPTOR, other runtime exceptions give REQUEST,
     * no adoptable pre-API-29 network gives NETWORK_REQUIRED, and an unconfirmed earlier release
     * or the platform's onUnavailable gives UNAVAILABLE; the direct controller may report any
     * value.
     */
    public enum Failure {
        PERMISSION, WIFI_DISABLED, LOCATION_DISABLED, UNSUPPORTED,
        INVALID_DESCRIPTOR, NETWORK_REQUIRED, UNAVAILABLE, TIMEOUT, REQUEST
    }

    /**
     * PREPARING is set by begin, AVAILABLE by publishAvailable, FAILED by fail or a network loss;
     * getState reports CLOSED as soon as the closed flag is set, whatever this field holds.
     */
    public enum State { IDLE, PREPARING, AVAILABLE, FAILED, CLOSED }

    /**
     * Every one of these callbacks is invoked while the lifecycle lock is held. The SocketFactory
     * passed to onAvailable is closed, together with its sockets, when the attempt is released.
     */
    public interface Listener {
        void onPreparing();
        void onAvailable(SocketFactory sockets);
        void onFailure(Failure reason);
        void onLost();
    }

    private final Context context;
    private final Listener listener;
    /**
     * Carries the join timeout and the requestNetwork callbacks, and receives work that onMain
     * posts from other threads.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Incremented by each start and once by the first close; an attempt stays current only while
     * its number equals this value and closed is false, so any later start or close silently
     * invalidates older callbacks.
     */
    private final AtomicLong generation = new AtomicLong();
    private final Object lifecycle = new Object();
    /**
     * Volatile because getState and the timeout runnable read it without taking the lock.
     */
    private volatile State state = State.IDLE;
    /**
     * Touched only inside close's main-thread block and dispatchClosed.
     */
    private final List<Runnable> closeCompletions = new ArrayList<>();
    private boolean cleanupStarted;
    /**
     * Volatile so isCleanupConfirmed can be read from any thread.
     */
    private volatile boolean cleanupDone;
    private volatile boolean cleanupConfirmed;
    /**
     * Result of the most recent direct-controller release, reported by releaseRequests whenever no
     * direct controller is pending. It starts true so the first begin can proceed; once false,
     * begin fails with UNAVAILABLE until a later direct release reports confirmed.
     */
    private boolean lastReleaseConfirmed = true;

    private ConnectivityManager connectivity;
    /**
     * The callback currently registered or requested; owns compares against it by identity, and
     * releaseRequests clears it.
     */
    private ConnectivityManager.NetworkCallback callback;
    private Runnable timeout;
    private Network selectedNetwork;
    private JoinSocketFactory sockets;
    private DirectJoinController direct;
    /**
     * Holds a direct controller whose close has started but not completed, so a release that
     * begins meanwhile closes it again with its own completion instead of reporting at once.
     */
    private DirectJoinController closingDirect;

    public JoinController(Context context, Listener listener) {
        if (context == null || listener == null) {
            throw new IllegalArgumentException("Application context and join listener required");
        }
        // Stores the application context rather than the caller's, and a null context or listener
        // is rejected before that.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Runtime permissions a caller should request; API 33+ adds NEARBY_WIFI_DEVICES to the two
     * location permissions.
     */
    public static String[] requiredRuntimePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.NEARBY_WIFI_DEVICES};
        }
        return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Returns false at the first missing grant. Coarse location is not checked here, and
     * NEARBY_WIFI_DEVICES is required only on API 33+.
     */
    public static boolean hasRequiredPermissions(Context context) {
        String[] normal = {
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION
        };
        for (String permission : normal) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES)
                        == PackageManager.PERMISSION_GRANTED;
    }

    public State getState() {
        return closed.get() ? State.CLOSED : state;
    }

    /**
     * True only when both hold. For example, (28, WIFI_DIRECT) gives false, and beginLocked sends
     * that case down the legacy path anyway because it tests the API 29 bound first.
     */
    static boolean usesDirectP2p(int sdkInt, ConnectionDescriptor.Mode mode) {
        return sdkInt >= Build.VERSION_CODES.Q &&
                mode == ConnectionDescriptor.Mode.WIFI_DIRECT;
    }

    /**
     * Under the lock, start only claims a new attempt number; after close it returns without
     * effect. If start is called twice before the main thread runs, the first begin finds its
     * number stale and returns.
     */
    public void start(ConnectionDescriptor descriptor) {
        final long attempt;
        synchronized (lifecycle) {
            if (closed.get()) return;
            attempt = generation.incrementAndGet();
        }
        onMain(() -> begin(descriptor, attempt));
    }

    /**
     * Sets PREPARING before releasing so that a FAILED state left by the previous attempt does not
     * make fail skip this one. The release completion may run at once or later, after a direct
     * controller finishes closing, so it rechecks the attempt.
     */
    private void begin(ConnectionDescriptor descriptor, long attempt) {
        synchronized (lifecycle) {
            if (!current(attempt)) return;
            state = State.PREPARING;
            releaseRequests(confirmed -> {
                synchronized (lifecycle) {
                    if (!current(attempt)) return;
                    if (!confirmed) fail(attempt, Failure.UNAVAILABLE);
                    else beginLocked(descriptor, attempt);
                }
            });
        }
    }

    /**
     * The caller holds the lifecycle lock. The recheck after onPreparing catches a listener that
     * called start or close from inside the callback.
     */
    private void beginLocked(ConnectionDescriptor descriptor, long attempt) {
        if (!current(attempt)) return;
        state = State.PREPARING;
        listener.onPreparing();
        if (!current(attempt)) return;
        if (descriptor == null) { fail(attempt, Failure.INVALID_DESCRIPTOR); return; }
        if (!hasRequiredPermissions(context)) { fail(attempt, Failure.PERMISSION); return; }
        try {
            // Any IllegalArgumentException raised here is reported as INVALID_DESCRIPTOR by the
            // catch below.
            descriptor.validateNetworkCredentials();
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
                fail(attempt, Failure.UNSUPPORTED); return;
            }
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Kept in a field because findLegacyNetwork, request and releaseRequests all use it
            // later.
            connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (wifi == null || location == null || connectivity == null) {
                fail(attempt, Failure.UNSUPPORTED); return;
            }
            if (!wifi.isWifiEnabled()) { fail(attempt, Failure.WIFI_DISABLED); return; }
            // On API 28+ a single system switch is checked; older releases count location as on if
            // either the GPS or the network provider is enabled.
            boolean locationEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                    location.isLocationEnabled() :
                    (location.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                            location.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            if (!locationEnabled) { fail(attempt, Failure.LOCATION_DISABLED); return; }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                observeLegacyNetwork(wifi, descriptor.networkName, attempt);
            } else if (usesDirectP2p(Build.VERSION.SDK_INT, descriptor.mode)) {
                requestDirect(descriptor, attempt);
            } else {
                request(descriptor, attempt);
            }
        } catch (SecurityException permissionRace) {
            fail(attempt, Failure.PERMISSION);
        } catch (IllegalArgumentException invalidDescriptor) {
            fail(attempt, Failure.INVALID_DESCRIPTOR);
        } catch (RuntimeException unavailableWifi) {
            fail(attempt, Failure.REQUEST);
        }
    }

    /**
     * Results go through the same guards as the other paths: onAvailable is accepted only while
     * PREPARING, onLost only after AVAILABLE, and onFailure through fail. The field is set before
     * start so a release that runs during start can still close the controller.
     */
    private void requestDirect(ConnectionDescriptor descriptor, long attempt) {
        direct = new DirectJoinController(context, new DirectJoinController.Listener() {
            @Override
            public void onAvailable(SocketFactory factory) {
                synchronized (lifecycle) {
                    if (!current(attempt) || state != State.PREPARING) return;
                    publishAvailable(factory);
                }
            }

            @Override
            public void onFailure(Failure reason) { fail(attempt, reason); }

            @Override
            public void onLost() {
                synchronized (lifecycle) {
                    if (!current(attempt) || state != State.AVAILABLE) return;
                    state = State.FAILED;
                    releaseRequests(confirmed -> { });
                    if (current(attempt)) listener.onLost();
                }
            }
        });
        direct.start(descriptor);
    }

    /**
     * Before API 29 no specific network is requested, so the device must already be on the named
     * network. That network is published immediately, and the callback only watches for it being
     * lost or changing.
     */
    private void observeLegacyNetwork(WifiManager wifi, String name, long attempt) {
        Network network = findLegacyNetwork(wifi, name);
        if (network == null) { fail(attempt, Failure.NETWORK_REQUIRED); return; }
        // Registered without a handler, so these callbacks may arrive off the main thread; each
        // moves its work there through onMain.
        callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onLost(Network lost) { handleLost(lost); }

            @Override
            public void onCapabilitiesChanged(Network changed, NetworkCapabilities caps) {
                // Treat the selected network as lost once it is no longer the named Wi-Fi network.
                onMain(() -> {
                    synchronized (lifecycle) {
                        if (!owns(attempt, this) || state != State.AVAILABLE ||
                                !changed.equals(selectedNetwork)) return;
                        // A capability change is treated as a loss unless the network is still
                        // Wi-Fi and findLegacyNetwork still resolves to it; an exception during
                        // that check also counts as lost.
                        boolean still = false;
                        try {
                            still = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                                    changed.equals(findLegacyNetwork(wifi, name));
                        } catch (RuntimeException ignored) { }
                        if (!still) {
                            handleLost(changed);
                        }
                    }
                });
            }

            private void handleLost(Network lost) {
                onMain(() -> {
                    synchronized (lifecycle) {
                        if (!owns(attempt, this) || state != State.AVAILABLE ||
                                !lost.equals(selectedNetwork)) return;
                        state = State.FAILED;
                        releaseRequests(confirmed -> { });
                        if (current(attempt)) listener.onLost();
                    }
                });
            }
        };
        // No INTERNET capability is required, so a local-only hotspot still matches.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        connectivity.registerNetworkCallback(request, callback);
        selectedNetwork = network;
        publishAvailable(network.getSocketFactory());
    }

    /**
     * The connected SSID must match first. Then, among connected Wi-Fi networks, one whose extra
     * info names the network wins. Failing that, a sole Wi-Fi network with an unknown name is
     * accepted. For example, one network reporting "<unknown ssid>" gives wifiNetworks=1 and is
     * returned; two unknown networks, or one with a different known name, give null.
     */
    private Network findLegacyNetwork(WifiManager wifi, String name) {
        WifiInfo info = wifi.getConnectionInfo();
        if (info == null || !NetworkName.matches(info.getSSID(), name)) return null;
        Network named = null;
        int wifiNetworks = 0;
        for (Network candidate : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(candidate);
            NetworkInfo networkInfo = connectivity.getNetworkInfo(candidate);
            if (capabilities == null ||
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkInfo == null || !networkInfo.isConnected()) continue;
            wifiNetworks++;
            if (NetworkName.matches(networkInfo.getExtraInfo(), name)) return candidate;
            if (!NetworkName.isKnown(networkInfo.getExtraInfo())) named = candidate;
        }
        // Fall back to the only connected Wi-Fi network when its name is not reported.
        if (wifiNetworks == 1) return named;
        return null;
    }

    /**
     * Asks the platform for the named WPA2 network. The timeout and the request callbacks both run
     * on the main handler, and onAvailable cancels the timeout before publishing.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void request(ConnectionDescriptor descriptor, long attempt) {
        descriptor.validateNetworkCredentials();
        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                .setSsid(descriptor.networkName)
                .setWpa2Passphrase(descriptor.passphrase)
                .build();
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();
        ConnectivityManager.NetworkCallback requested = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                synchronized (lifecycle) {
                    if (!owns(attempt, this) || state != State.PREPARING) return;
                    selectedNetwork = network;
                    cancelTimeout();
                    publishAvailable(network.getSocketFactory());
                }
            }

            @Override public void onUnavailable() {
                if (owns(attempt, this)) fail(attempt, Failure.UNAVAILABLE);
            }

            @Override public void onLost(Network lost) {
                synchronized (lifecycle) {
                    if (!owns(attempt, this) || state != State.AVAILABLE ||
                            selectedNetwork == null || !selectedNetwork.equals(lost)) return;
                    state = State.FAILED;
                    releaseRequests(confirmed -> { });
                    if (current(attempt)) listener.onLost();
                }
            }
        };
        callback = requested;
        // Ignores a request that has already been released, replaced or answered, because owns and
        // the PREPARING check fail in those cases.
        timeout = () -> {
            if (!owns(attempt, requested) || state != State.PREPARING) return;
            fail(attempt, Failure.TIMEOUT);
        };
        main.postDelayed(timeout, JOIN_TIMEOUT_MS);
        connectivity.requestNetwork(request, requested, main);
    }

    private boolean current(long attempt) {
        return !closed.get() && generation.get() == attempt;
    }

    /**
     * Besides the attempt being current, the stored callback must be this exact instance. That way
     * a released request's late callbacks are ignored even within the same attempt.
     */
    private boolean owns(long attempt, ConnectivityManager.NetworkCallback active) {
        return current(attempt) && callback == active &&
                (state == State.PREPARING || state == State.AVAILABLE);
    }

    /**
     * Reports only the first failure of an attempt, because FAILED and CLOSED return early.
     * Resources are released before the listener is told.
     */
    private void fail(long attempt, Failure reason) {
        synchronized (lifecycle) {
            if (!current(attempt) || state == State.FAILED || state == State.CLOSED) return;
            state = State.FAILED;
            releaseRequests(confirmed -> { });
            if (current(attempt)) listener.onFailure(reason);
        }
    }

    private void cancelTimeout() {
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = null;
    }

    /**
     * The caller holds the lock. Wrapping lets releaseRequests close every socket handed out over
     * this route.
     */
    private void publishAvailable(SocketFactory route) {
        sockets = new JoinSocketFactory(route);
        state = State.AVAILABLE;
        listener.onAvailable(sockets);
    }

    /**
     * Tears down in order: the timeout, then the socket factory with its sockets, then the network
     * callback, then any direct controller. The completion receives whether cleanup is confirmed:
     * lastReleaseConfirmed when no direct controller is involved, false below API 29, otherwise
     * the asynchronous result from releaseDirect.
     */
    private void releaseRequests(Consumer<Boolean> completion) {
        cancelTimeout();
        JoinSocketFactory active = sockets;
        sockets = null;
        if (active != null) active.close();
        ConnectivityManager.NetworkCallback registered = callback;
        callback = null;
        selectedNetwork = null;
        if (registered != null && connectivity != null) {
            // Unregistration failures are absorbed, so local cleanup continues.
            releaseCallback(() -> connectivity.unregisterNetworkCallback(registered));
        }
        DirectJoinController activeDirect = direct != null ? direct : closingDirect;
        direct = null;
        if (activeDirect == null) {
            completion.accept(lastReleaseConfirmed);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            closingDirect = null;
            lastReleaseConfirmed = false;
            completion.accept(false);
            return;
        }
        releaseDirect(activeDirect, completion);
    }

    /**
     * The completion clears closingDirect only if it still refers to this controller, and records
     * the controller's own confirmation as lastReleaseConfirmed.
     */
    private void releaseDirect(DirectJoinController activeDirect,
                               Consumer<Boolean> completion) {
        closingDirect = activeDirect;
        activeDirect.close(() -> {
            if (closingDirect == activeDirect) closingDirect = null;
            lastReleaseConfirmed = activeDirect.isCleanupConfirmed();
            completion.accept(lastReleaseConfirmed);
        });
    }

    /** Unregistration step whose argument and permission failures are ignored. */
    interface CallbackRelease { void release(); }

    /**
     * Only IllegalArgumentException and SecurityException are swallowed; any other exception
     * propagates to the caller.
     */
    static void releaseCallback(CallbackRelease release) {
        try {
            release.release();
        } catch (IllegalArgumentException ignored) {
            // Already unregistered.
        } catch (SecurityException ignored) {
            // A cleanup denial must not prevent local socket/session reclamation.
        }
    }

    /**
     * Runs inline when already on the main thread, so the action may complete before onMain
     * returns.
     */
    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    @Override
    public void close() {
        close(null);
    }

    /** Begin terminal close and run each completion once cleanup has finished. */
    public void close(Runnable onTerminalCleanupComplete) {
        // Only the first close bumps the generation, which makes every pending attempt callback
        // stale; state becomes CLOSED on every call.
        synchronized (lifecycle) {
            if (closed.compareAndSet(false, true)) generation.incrementAndGet();
            state = State.CLOSED;
        }
        // Cleanup is started only once. A close arriving while it is in progress just queues its
        // completion, and one arriving after it has finished runs its completion at once. For
        // example, close(a) and close(b) during a slow direct release both run when it ends, while
        // a later close(c) runs immediately.
        onMain(() -> {
            if (onTerminalCleanupComplete != null) closeCompletions.add(onTerminalCleanupComplete);
            if (cleanupDone) {
                dispatchClosed();
                return;
            }
            if (cleanupStarted) return;
            cleanupStarted = true;
            releaseRequests(confirmed -> {
                cleanupConfirmed = confirmed;
                cleanupDone = true;
                dispatchClosed();
            });
        });
    }

    /**
     * False until cleanup finishes, and then whether the terminal release reported confirmed.
     */
    public boolean isCleanupConfirmed() {
        return cleanupDone && cleanupConfirmed;
    }

    /**
     * Copies and clears before running, so a completion that calls close again re-enters from the
     * main thread without changing the list during iteration, and each queued runnable runs once.
     */
    private void dispatchClosed() {
        List<Runnable> completions = new ArrayList<>(closeCompletions);
        closeCompletions.clear();
        for (Runnable completion : completions) completion.run();
    }
}
