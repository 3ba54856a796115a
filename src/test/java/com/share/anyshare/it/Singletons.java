package com.share.anyshare.it;

import com.share.anyshare.it.history.TransferHistoryStore;

/** Test support: ConnectionRuntime and TransferHistoryStore are process-wide, each test starts a fresh app. */
public final class Singletons {
    private Singletons() {}

    public static void reset() throws ReflectiveOperationException {
        for (Class<?> singleton : new Class<?>[] {ConnectionRuntime.class, TransferHistoryStore.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
