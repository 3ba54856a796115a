/*
 * Keeps the CPU awake during a transfer by holding a partial wake lock, and works as a
 * try-with-resources resource: acquire() starts holding the lock and close() releases it. Platform
 * failures are swallowed, so when no PowerManager or lock is available both calls do nothing.
 */
package com.share.anyshare.it.connection;

import android.content.Context;
import android.os.PowerManager;

public final class TransferPower implements AutoCloseable {

    private final PowerManager.WakeLock wakeLock;

    public TransferPower(Context context) {
        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = null;
        if (powerManager != null) {
            try {
                lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ShareIn:TransferSession");
                // The lock is not reference counted, so one release ends the hold no matter how
                // many times acquire() ran.
                lock.setReferenceCounted(false);
            } catch (RuntimeException ignored) {
            }
        }
        wakeLock = lock;
    }

    public void acquire() {
        if (wakeLock != null) try {
            if (!wakeLock.isHeld()) wakeLock.acquire();
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void close() {
        if (wakeLock != null) try {
            if (wakeLock.isHeld()) wakeLock.release();
        } catch (RuntimeException ignored) {
        }
    }
}
