/*
 * Obtains a local-only hotspot through the Android 8.0+ WifiManager API and exposes its SSID and
 * passphrase. start builds an Api26 delegate that requests the hotspot. The framework callback,
 * delivered on the main looper, stores the reservation and credentials and then notifies the
 * listener. A single stateLock guards the fields of both the owner and the delegate, so close,
 * which releases the reservation, cannot interleave with a reservation arriving. Credentials come
 * from SoftApConfiguration on Android 11+ and from the older WifiConfiguration below that.
 */
package com.share.anyshare.it.invite.hotspot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

final class LocalOnlyHotspotOwner implements HotspotOwner {
    /**
     * This indirection means the API-26-only class is referenced only after the SDK check in
     * start.
     */
    private interface Delegate {
        void start();
        void close();
    }

    private final WifiManager wifi;
    private final Listener listener;
    private final Object stateLock = new Object();
    private Delegate delegate;
    private boolean started;
    private boolean closed;
    private String ssid;
    private String passphrase;

    LocalOnlyHotspotOwner(Context context, Listener listener) {
        this.wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        this.listener = listener;
    }

    @Override
    public void start() {
        // A delegate that is already set means start has run before, so later calls do nothing.
        synchronized (stateLock) { if (closed || delegate != null) return; }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || wifi == null) {
            fail();
            return;
        }
        final Delegate value;
        try {
            value = new Api26();
        } catch (RuntimeException | LinkageError failure) {
            fail();
            return;
        }
        // If close ran meanwhile, the delegate is closed immediately instead of being stored.
        synchronized (stateLock) {
            if (closed) {
                value.close();
                return;
            }
            delegate = value;
        }
        try {
            value.start();
        } catch (RuntimeException | LinkageError failure) {
            fail();
        }
    }

    @Override
    public boolean isStarted() {
        synchronized (stateLock) { return !closed && started; }
    }

    @Override
    public String ssid() {
        synchronized (stateLock) { return closed || !started ? null : ssid; }
    }

    @Override
    public String passphrase() {
        synchronized (stateLock) { return closed || !started ? null : passphrase; }
    }

    @Override
    public void close() {
        final Delegate closing;
        synchronized (stateLock) {
            if (closed) return;
            closed = true;
            started = false;
            ssid = null;
            passphrase = null;
            closing = delegate;
            delegate = null;
        }
        if (closing != null) closing.close();
    }

    private void fail() { fail(1); }

    private void fail(int reason) {
        // Failures after close are dropped. The listener call itself is made outside the lock.
        synchronized (stateLock) { if (closed) return; }
        listener.onFailed(reason);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private final class Api26 implements Delegate {
        private WifiManager.LocalOnlyHotspotReservation reservation;
        private boolean reportedStarted;
        /**
         * This flag is separate from the owner's closed flag. Callbacks check both, so late events
         * are ignored after either one is set.
         */
        private boolean closed;

        @SuppressLint("MissingPermission")
        @Override
        public void start() {
            final WifiManager.LocalOnlyHotspotCallback callback =
                    new WifiManager.LocalOnlyHotspotCallback() {
                        @Override public void onStarted(
                                @Nullable WifiManager.LocalOnlyHotspotReservation value) {
                            receiveReservation(value);
                        }

                        @Override public void onFailed(int reason) {
                            synchronized (stateLock) {
                                // Failures after a successful start are ignored. A refusal caused
                                // by an incompatible active mode maps to FAILURE_EXISTING_HOTSPOT,
                                // and any other reason maps to 1.
                                if (LocalOnlyHotspotOwner.this.closed || Api26.this.closed || reportedStarted) return;
                            }
                            fail(reason == WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE
                                    ? InviteHotspotSession.FAILURE_EXISTING_HOTSPOT
                                    : 1);
                        }

                        @Override public void onStopped() {
                            synchronized (stateLock) {
                                // Only the stop of a reservation actually held counts.
                                // listener.onStopped is called while stateLock is held.
                                if (LocalOnlyHotspotOwner.this.closed || Api26.this.closed || reservation == null) return;
                                reservation = null;
                                reportedStarted = false;
                                started = false;
                                ssid = null;
                                passphrase = null;
                                listener.onStopped();
                            }
                        }
                    };
            boolean failed;
            // The hotspot is requested under the lock, so a concurrent close happens either wholly
            // before or wholly after the request. Here, closed is the delegate's own flag, which
            // shadows the owner's.
            synchronized (stateLock) {
                if (closed) return;
                try {
                    // Callbacks are delivered on the main looper.
                    wifi.startLocalOnlyHotspot(callback, new Handler(Looper.getMainLooper()));
                    failed = false;
                } catch (RuntimeException | LinkageError failure) {
                    failed = true;
                }
            }
            if (failed) fail();
        }

        private void receiveReservation(
                @Nullable WifiManager.LocalOnlyHotspotReservation value) {
            // A null reservation counts as a generic failure.
            if (value == null) {
                fail();
                return;
            }
            final boolean rejected;
            final boolean invalidCredentials;
            synchronized (stateLock) {
                // A reservation that arrives after close, or after a first one was already
                // accepted, is released without being stored.
                rejected = LocalOnlyHotspotOwner.this.closed || Api26.this.closed || reportedStarted;
                if (rejected) {
                    invalidCredentials = false;
                } else {
                    // Credentials are read under the lock. If they come back null, the reservation
                    // is released and a generic failure is reported.
                    final InviteHotspotCredentials credentials = credentials(value);
                    invalidCredentials = credentials == null;
                    if (!invalidCredentials) {
                        reservation = value;
                        reportedStarted = true;
                        ssid = credentials.ssid;
                        passphrase = credentials.passphrase;
                        started = true;
                    }
                }
            }
            if (rejected) {
                value.close();
                return;
            }
            if (invalidCredentials) {
                value.close();
                fail();
                return;
            }
            synchronized (stateLock) {
                // The listener is notified only if nothing closed in between. As above, the bare
                // closed refers to the delegate's flag.
                if (!LocalOnlyHotspotOwner.this.closed && !closed && reportedStarted) {
                    listener.onStarted();
                }
            }
        }

        @Override
        public void close() {
            final WifiManager.LocalOnlyHotspotReservation value;
            synchronized (stateLock) {
                // The delegate is marked closed before the reservation is released, so a
                // reservation arriving later is rejected and closed in receiveReservation.
                closed = true;
                value = reservation;
                reservation = null;
                reportedStarted = false;
            }
            if (value != null) value.close();
        }

        private InviteHotspotCredentials credentials(
                WifiManager.LocalOnlyHotspotReservation value) {
            try {
                // Android 11+ reads SoftApConfiguration. Older releases use the deprecated
                // WifiConfiguration, which may be null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return Api30.credentials(value);
                }
                @SuppressWarnings("deprecation")
                final WifiConfiguration configuration = value.getWifiConfiguration();
                return configuration == null ? null : InviteHotspotCredentials.fromLegacy(
                        configuration.SSID, configuration.preSharedKey);
            } catch (RuntimeException | LinkageError failure) {
                return null;
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private static final class Api30 {
        static InviteHotspotCredentials credentials(WifiManager.LocalOnlyHotspotReservation value) {
            final SoftApConfiguration configuration = value.getSoftApConfiguration();
            if (configuration == null) return null;
            // A null result from InviteHotspotCredentials is treated by receiveReservation as
            // invalid credentials.
            return InviteHotspotCredentials.fromSoftAp(configuration.getSecurityType(),
                    configuration.getSsid(), configuration.getPassphrase());
        }
    }
}
