package com.share.anyshare.it.invite.hotspot;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Public face of the hotspot owners for web share. It wraps the owner HotspotOwnerFactory picks
 * for this release and delivers its callbacks on the main thread, with the reasons of
 * HotspotOwner: 1 FAILED, 2 MANUAL_REQUIRED, 3 FAILED_IN_USE.
 */
public final class NativeHotspotOwner {
    public interface Listener {
        void onStarted();

        void onFailed(int reason);

        void onStopped();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final HotspotOwner owner;

    public NativeHotspotOwner(Context context, Listener listener) {
        owner = HotspotOwnerFactory.create(context.getApplicationContext(), new HotspotOwner.Listener() {
            @Override
            public void onStarted() {
                onMain(listener::onStarted);
            }

            @Override
            public void onFailed(int reason) {
                onMain(() -> listener.onFailed(reason));
            }

            @Override
            public void onStopped() {
                onMain(listener::onStopped);
            }
        });
    }

    public void start() {
        owner.start();
    }

    public boolean isStarted() {
        return owner.isStarted();
    }

    public String ssid() {
        return owner.ssid();
    }

    public String passphrase() {
        return owner.passphrase();
    }

    /**
     * Takes over a hotspot the user turned on in Settings. True when this owner now holds a
     * started hotspot.
     */
    public boolean adoptManualHotspot() {
        return owner.isStarted() || owner.adoptExisting();
    }

    public void close() {
        owner.close();
    }

    public static boolean existingHotspotEnabled(Context context) {
        return HotspotOwnerFactory.existingHotspotEnabled(context);
    }

    /** The IPv4 address browsers on the hotspot reach this device at, or null. */
    public static String address(Context context) {
        return HotspotAddressResolver.resolve(context);
    }

    private void onMain(Runnable callback) {
        // Owner callbacks already on the main thread run inline, so a synchronous start reports
        // before it returns.
        if (Looper.myLooper() == Looper.getMainLooper()) callback.run();
        else main.post(callback);
    }
}
