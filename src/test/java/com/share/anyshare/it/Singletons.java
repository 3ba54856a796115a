package com.share.anyshare.it;

import com.share.anyshare.it.history.TransferHistoryStore;
import com.share.anyshare.it.webshare.WebSharePreparationSession;

/**
 * Test support: ConnectionRuntime, TransferHistoryStore, WebSharePreparationSession and FileProvider's path cache are
 * process-wide, while Robolectric gives each test a fresh app with new data folders.
 */
public final class Singletons {
    private Singletons() {}

    public static void reset() throws ReflectiveOperationException {
        for (Class<?> singleton : new Class<?>[] {ConnectionRuntime.class, TransferHistoryStore.class,
                WebSharePreparationSession.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }
}
