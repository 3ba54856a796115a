/*
 * Drives the hotspot on Android 7.0 and 7.1 through hidden WifiManager methods called by
 * reflection. On 7.0, start enables an open hotspot itself and marks it as owned. On 7.1, start
 * only presets an open configuration and reports FAILURE_MANUAL_REQUIRED, after which
 * adoptExisting can pick up a hotspot the user turned on. Every other SDK level fails. close turns
 * the hotspot off only if this object enabled it, and closing is final.
 */
package com.share.anyshare.it.invite.hotspot;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Method;

final class LegacyHotspotOwner implements HotspotOwner {
    static final String SSID = "Share Lite";

    /**
     * How a hotspot can be obtained on a given SDK level; see pathForSdk.
     */
    enum Path {
        REFLECTIVE_ENABLE,
        MANUAL_CONFIGURATION,
        UNSUPPORTED
    }

    private final WifiManager wifi;
    private final Listener listener;
    private boolean started;
    /**
     * owned means this object enabled the hotspot and must therefore disable it on close. An
     * adopted hotspot is started but not owned.
     */
    private boolean owned;
    private boolean closed;
    private String activeSsid;
    private String activePassphrase;

    LegacyHotspotOwner(Context context, Listener listener) {
        this.wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.listener = listener;
    }

    @Override
    public void start() {
        if (closed || started) return;
        final Path path = pathForSdk(Build.VERSION.SDK_INT);
        if (path == Path.MANUAL_CONFIGURATION) {
            configureForManualStart();
            if (!closed) {
                // Reported as a failure so the session can ask the user to turn the hotspot on.
                // closed is rechecked after the preset call.
                listener.onFailed(InviteHotspotSession.FAILURE_MANUAL_REQUIRED);
            }
            return;
        }
        if (path != Path.REFLECTIVE_ENABLE || wifi == null) {
            fail();
            return;
        }
        try {
            final WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = SSID;
            // No key management means the network is open, which is why activePassphrase is null
            // below.
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            final Object result = wifi.getClass()
                    .getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                    .invoke(wifi, configuration, true);
            // The hidden method returns a Boolean, and either null or false counts as failure.
            if (!Boolean.TRUE.equals(result)) {
                fail();
                return;
            }
            started = true;
            owned = true;
            activeSsid = SSID;
            activePassphrase = null;
            listener.onStarted();
        } catch (ReflectiveOperationException | RuntimeException failure) {
            fail();
        }
    }

    @Override
    public boolean isStarted() {
        return !closed && started;
    }

    @Override
    public String ssid() {
        return isStarted() ? activeSsid : null;
    }

    @Override
    public String passphrase() {
        return isStarted() ? activePassphrase : null;
    }

    @Override
    public boolean adoptExisting() {
        final int sdk = Build.VERSION.SDK_INT;
        // Adoption applies only on 7.1 and only before any start. An owner that is closed or
        // already started returns false.
        if (closed || started || pathForSdk(sdk) != Path.MANUAL_CONFIGURATION || wifi == null) return false;
        try {
            // getDeclaredMethod together with setAccessible reaches hidden methods declared on the
            // manager's own class.
            final Method enabledMethod = wifi.getClass().getDeclaredMethod("isWifiApEnabled");
            enabledMethod.setAccessible(true);
            final boolean enabled = Boolean.TRUE.equals(enabledMethod.invoke(wifi));
            final Method configurationMethod = wifi.getClass()
                    .getDeclaredMethod("getWifiApConfiguration");
            configurationMethod.setAccessible(true);
            final WifiConfiguration configuration =
                    (WifiConfiguration) configurationMethod.invoke(wifi);
            if (configuration == null
                    || !adoptedConfigurationUsable(sdk, enabled, configuration.SSID)) {
                return false;
            }
            // Adopts whatever the user configured, so the SSID and key may differ from the preset.
            // owned stays false so that close leaves this hotspot on.
            activeSsid = configuration.SSID;
            activePassphrase = configuration.preSharedKey;
            started = true;
            owned = false;
            listener.onStarted();
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // This decision is taken before the fields are cleared, because clearing resets started
        // and owned.
        final boolean touch = shouldCloseOwned(started, owned) && wifi != null;
        started = false;
        owned = false;
        activeSsid = null;
        activePassphrase = null;
        if (touch) {
            try {
                // A null configuration combined with false asks the manager to disable the
                // hotspot.
                wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                        .invoke(wifi, (WifiConfiguration) null, false);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Cleanup is best effort.
            }
        }
    }

    /**
     * Only N (API 24) enables the hotspot directly, and only N_MR1 (API 25) needs a manual start.
     * Any other level, for example 26, returns UNSUPPORTED.
     */
    static Path pathForSdk(int sdk) {
        if (sdk == Build.VERSION_CODES.N) return Path.REFLECTIVE_ENABLE;
        if (sdk == Build.VERSION_CODES.N_MR1) return Path.MANUAL_CONFIGURATION;
        return Path.UNSUPPORTED;
    }

    static boolean adoptedConfigurationUsable(int sdkInt, boolean enabled, String ssid) {
        return pathForSdk(sdkInt) == Path.MANUAL_CONFIGURATION
                && enabled && ssid != null && !ssid.isEmpty();
    }

    /**
     * A best-effort preset of an open network with the fixed SSID, so the hotspot settings hold it
     * when the user turns the hotspot on.
     */
    private void configureForManualStart() {
        if (wifi == null) return;
        try {
            final WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = SSID;
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            final Method setter = wifi.getClass()
                    .getDeclaredMethod("setWifiApConfiguration", WifiConfiguration.class);
            setter.setAccessible(true);
            setter.invoke(wifi, configuration);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Pre-configuring the hotspot is best effort.
        }
    }

    private void fail() {
        if (!closed) listener.onFailed(1);
    }

    static boolean shouldCloseOwned(boolean started, boolean owned) {
        return started && owned;
    }
}
