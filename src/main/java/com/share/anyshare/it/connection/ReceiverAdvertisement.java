/*
 * Builds and drives the receiver's Wi-Fi Direct DNS-SD advertisement of the _sharein._tcp service,
 * with the descriptor and avatar seed encoded as TXT data. On API 27 and later it initializes a
 * dedicated P2P channel and hands add, remove and channel-close operations to a
 * ReceiverAdvertisementChannel. Below 27 it reuses the group channel through LegacyLifecycle,
 * which never closes that channel and only logs when a removal stays unconfirmed. Manager calls go
 * through the main-looper handler, and close deadlines are delayed posts of CLOSE_TIMEOUT_MS on
 * it. When creation fails the lifecycle is null, a failure is recorded to analytics, and start,
 * setAdvertising and close do nothing.
 */
package com.share.anyshare.it.connection;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.share.anyshare.it.analytics.TransferAnalytics;

/** Owns one app-domain Wi-Fi Direct receive-advertising lifecycle. */
final class ReceiverAdvertisement implements AutoCloseable {
    private static final String TAG = "ShareInAdvertisement";
    /**
     * Passed as the transport-mode argument of every analytics record made here.
     */
    private static final String TRANSPORT_MODE = "app_wifi_direct";
    /**
     * Delay in milliseconds before a close deadline fires; both Deadline implementations post with
     * it on the main handler.
     */
    private static final long CLOSE_TIMEOUT_MS = 500;
    /**
     * Null when creation failed, which every public method treats as a silent no-op.
     */
    private final ReceiveAdvertisement lifecycle;

    /**
     * All channel setup and service-info building happens here, so a setup failure is recorded to
     * analytics when the object is constructed, not when start is called.
     */
    ReceiverAdvertisement(
            Context context,
            WifiP2pManager manager,
            WifiP2pManager.Channel groupChannel,
            ConnectionDescriptor descriptor,
            int avatarSeed) {
        lifecycle = create(
                context,
                manager,
                groupChannel,
                descriptor,
                avatarSeed);
    }

    /**
     * Turns advertising on; setAdvertising(false) pauses it and close ends it.
     */
    void start() {
        setAdvertising(true);
    }

    void setAdvertising(boolean advertising) {
        if (lifecycle != null) {
            lifecycle.setAdvertising(advertising);
        }
    }

    /**
     * Hands closing to the lifecycle, which decides whether removal must settle before the
     * dedicated channel is released.
     */
    @Override
    public void close() {
        if (lifecycle != null) {
            lifecycle.close();
        }
    }

    /**
     * Picks the legacy path by SDK level and otherwise builds a dedicated channel. It returns null
     * after recording analytics on each failure path it catches, so the constructor does not throw
     * from these setup errors.
     */
    private static ReceiveAdvertisement create(
            Context context,
            WifiP2pManager manager,
            WifiP2pManager.Channel groupChannel,
            ConnectionDescriptor descriptor,
            int avatarSeed) {
        // Without a manager there is no channel to create, so setup stops with its own detail
        // string.
        if (manager == null) {
            TransferAnalytics.record(
                    context,
                    TransferAnalytics.Event.RECEIVE_ADVERTISEMENT,
                    "failed",
                    "create_manager_unavailable",
                    TRANSPORT_MODE);
            return null;
        }
        // Manager calls and deadline runnables are sent through this main-looper handler, so they
        // run on the main thread.
        Handler main = new Handler(Looper.getMainLooper());
        // Channel.close exists only from API 27, so older devices cannot own a separate channel
        // and fall back to the shared group channel.
        if (Build.VERSION.SDK_INT < 27) {
            return createLegacy(
                    context,
                    manager,
                    groupChannel,
                    descriptor,
                    avatarSeed,
                    main);
        }
        // One-slot arrays let the disconnect listener, which may fire before the wrapper exists,
        // reach the wrapper and leave a flag behind; a lambda may only capture effectively final
        // locals.
        ReceiverAdvertisementChannel[] ownedChannel =
                new ReceiverAdvertisementChannel[1];
        boolean[] unavailable = new boolean[1];
        WifiP2pManager.Channel advertisementChannel;
        try {
            // The third argument is the channel-disconnected listener: it closes the wrapper if
            // one is already published, and otherwise sets the flag so the wrapper is closed right
            // after construction.
            advertisementChannel = manager.initialize(
                    context,
                    Looper.getMainLooper(),
                    () -> {
                        Log.w(
                                TAG,
                                "direct_advertisement channel=disconnected");
                        unavailable[0] = true;
                        ReceiverAdvertisementChannel channel =
                                ownedChannel[0];
                        if (channel != null) {
                            channel.close();
                        }
                    });
        } catch (RuntimeException | LinkageError error) {
            logFailure("initialize", error);
            recordException(context, error);
            return null;
        }
        // initialize can return null; nothing was opened in that case, so there is nothing to
        // close.
        if (advertisementChannel == null) {
            Log.w(TAG, "direct_advertisement unavailable=initialize");
            recordState(
                    context,
                    "failed",
                    "create_channel_unavailable");
            return null;
        }
        try {
            // One instance is shared by add and remove, so removeLocalService targets exactly the
            // service that was added.
            WifiP2pDnsSdServiceInfo serviceInfo =
                    WifiP2pDnsSdServiceInfo.newInstance(
                            "ShareIn",
                            "_sharein._tcp",
                            DiscoveredReceiver.toTxt(
                                    descriptor,
                                    avatarSeed));
            // The backend turns lifecycle add and remove requests into addLocalService and
            // removeLocalService on the dedicated channel, and closeChannel releases that channel.
            ReceiverAdvertisementChannel channel =
                    new ReceiverAdvertisementChannel(
                    new ReceiverAdvertisementChannel.Backend() {
                @Override
                public void add(
                        AdvertisementLifecycle.Completion completion) {
                    mutate(true, completion);
                }

                @Override
                public void remove(
                        AdvertisementLifecycle.Completion completion) {
                    mutate(false, completion);
                }

                private void mutate(
                        boolean add,
                        AdvertisementLifecycle.Completion completion) {
                    // Posting from other threads keeps every manager call on the main thread; on
                    // main it runs inline, so the completion may fire before mutate returns.
                    onMain(main, () -> {
                        try {
                            WifiP2pManager.ActionListener listener =
                                    new WifiP2pManager.ActionListener() {
                                @Override
                                public void onSuccess() {
                                    Log.i(
                                            TAG,
                                            "direct_advertisement "
                                                    + "operation="
                                                    + (add
                                                    ? "add"
                                                    : "remove")
                                                    + " result=success");
                                    // Only a successful add is recorded as active; remove outcomes
                                    // go only to the log.
                                    if (add) {
                                        recordState(
                                                context,
                                                "active",
                                                null);
                                    }
                                    completion.complete(true);
                                }

                                @Override
                                public void onFailure(int reason) {
                                    Log.w(
                                            TAG,
                                            "direct_advertisement "
                                                    + "operation="
                                                    + (add
                                                    ? "add"
                                                    : "remove")
                                                    + " reason="
                                                    + reason);
                                    // A failed add records the framework reason as a detail; for
                                    // example reason 2 gives reason_2.
                                    if (add) {
                                        recordState(
                                                context,
                                                "failed",
                                                "reason_" + reason);
                                    }
                                    completion.complete(false);
                                }
                            };
                            if (add) {
                                manager.addLocalService(
                                        advertisementChannel,
                                        serviceInfo,
                                        listener);
                            } else {
                                manager.removeLocalService(
                                        advertisementChannel,
                                        serviceInfo,
                                        listener);
                            }
                        } catch (RuntimeException
                                 | LinkageError error) {
                            logFailure(
                                    add ? "add" : "remove",
                                    error);
                            if (add) {
                                recordException(context, error);
                            }
                            completion.complete(false);
                        }
                    });
                }

                // Closes the dedicated channel through onMain, like the mutations.
                @Override
                public void closeChannel() {
                    onMain(main, () ->
                            closeOwnedChannel(advertisementChannel));
                }
            }, new ReceiverAdvertisementChannel.Deadline() {
                // Holds the last scheduled runnable so cancel can remove it; a second schedule
                // cancels the first, so at most one deadline stays queued.
                private Runnable pending;
                @Override public void schedule(Runnable deadline) {
                    cancel();
                    pending = deadline;
                    main.postDelayed(deadline, CLOSE_TIMEOUT_MS);
                }
                @Override public void cancel() {
                    if (pending != null) {
                        main.removeCallbacks(pending);
                    }
                    pending = null;
                }
            });
            // Published before the flag check, so a disconnect from here on closes the wrapper
            // through the listener instead.
            ownedChannel[0] = channel;
            // The channel disconnected during setup, so the new wrapper is closed at once and
            // ignores later setAdvertising calls.
            if (unavailable[0]) {
                channel.close();
            }
            return channel;
        } catch (RuntimeException | LinkageError error) {
            logFailure("create", error);
            recordException(context, error);
            closeOwnedChannel(advertisementChannel);
            return null;
        }
    }

    /**
     * Used below API 27: advertises on the caller's group channel, which this class does not own
     * and therefore never closes.
     */
    private static ReceiveAdvertisement createLegacy(
            Context context,
            WifiP2pManager manager,
            WifiP2pManager.Channel groupChannel,
            ConnectionDescriptor descriptor,
            int avatarSeed,
            Handler main) {
        // With no group channel there is nothing to advertise on; recorded with the same detail as
        // a failed dedicated channel.
        if (groupChannel == null) {
            recordState(
                    context,
                    "failed",
                    "create_channel_unavailable");
            return null;
        }
        try {
            WifiP2pDnsSdServiceInfo serviceInfo =
                    WifiP2pDnsSdServiceInfo.newInstance(
                            "ShareIn",
                            "_sharein._tcp",
                            DiscoveredReceiver.toTxt(
                                    descriptor,
                                    avatarSeed));
            // The backend mirrors the dedicated one but targets groupChannel and logs with legacy_
            // operation names.
            return new LegacyLifecycle(new AdvertisementLifecycle.Backend() {
                @Override
                public void add(AdvertisementLifecycle.Completion completion) {
                    mutate(true, completion);
                }

                @Override
                public void remove(AdvertisementLifecycle.Completion completion) {
                    mutate(false, completion);
                }

                private void mutate(boolean add,
                        AdvertisementLifecycle.Completion completion) {
                    onMain(main, () -> {
                        try {
                            WifiP2pManager.ActionListener listener =
                                    new WifiP2pManager.ActionListener() {
                                @Override public void onSuccess() {
                                    Log.i(
                                            TAG,
                                            "direct_advertisement "
                                                    + "legacy_operation="
                                                    + (add ? "add"
                                                    : "remove")
                                                    + " result=success");
                                    if (add) {
                                        recordState(
                                                context,
                                                "active",
                                                null);
                                    }
                                    completion.complete(true);
                                }
                                @Override public void onFailure(int reason) {
                                    Log.w(
                                            TAG,
                                            "direct_advertisement "
                                                    + "legacy_operation="
                                                    + (add ? "add"
                                                    : "remove")
                                                    + " reason="
                                                    + reason);
                                    if (add) {
                                        recordState(
                                                context,
                                                "failed",
                                                "reason_" + reason);
                                    }
                                    completion.complete(false);
                                }
                            };
                            if (add) {
                                manager.addLocalService(groupChannel,
                                        serviceInfo, listener);
                            } else {
                                manager.removeLocalService(groupChannel,
                                        serviceInfo, listener);
                            }
                        } catch (RuntimeException | LinkageError error) {
                            logFailure(add ? "legacy_add"
                                    : "legacy_remove", error);
                            if (add) {
                                recordException(context, error);
                            }
                            completion.complete(false);
                        }
                    });
                }
            }, new ReceiverAdvertisementChannel.Deadline() {
                private Runnable pending;
                @Override public void schedule(Runnable deadline) {
                    cancel(); pending = deadline;
                    main.postDelayed(deadline, CLOSE_TIMEOUT_MS);
                }
                @Override public void cancel() {
                    if (pending != null) main.removeCallbacks(pending);
                    pending = null;
                }
            }, () -> Log.w(TAG,
                    "direct_advertisement cleanup=unconfirmed "
                            + "legacy_channel=true"));
        } catch (RuntimeException | LinkageError error) {
            logFailure("legacy_create", error);
            recordException(context, error);
            return null;
        }
    }

    /**
     * Every analytics call goes through here with the RECEIVE_ADVERTISEMENT event and this
     * transport mode; detail may be null, as for the active state.
     */
    private static void recordState(
            Context context, String state, String detail) {
        TransferAnalytics.record(
                context,
                TransferAnalytics.Event.RECEIVE_ADVERTISEMENT,
                state,
                detail,
                TRANSPORT_MODE);
    }

    /**
     * The detail names only the simple class, for example an IllegalStateException becomes
     * exception_IllegalStateException.
     */
    private static void recordException(
            Context context, Throwable error) {
        recordState(
                context,
                "failed",
                "exception_" + error.getClass().getSimpleName());
    }

    /**
     * Runs inline when already on the main looper, otherwise posts, so actions posted from one
     * thread keep their order.
     */
    private static void onMain(Handler main, Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            main.post(action);
        }
    }

    /**
     * Closes a channel this class initialized. It does nothing below API 27, where only the legacy
     * path is used. A throw is logged and swallowed because closing is best effort.
     */
    private static void closeOwnedChannel(
            WifiP2pManager.Channel channel) {
        if (Build.VERSION.SDK_INT < 27) {
            return;
        }
        try {
            channel.close();
            Log.i(TAG, "direct_advertisement channel=closed");
        } catch (RuntimeException | LinkageError error) {
            logFailure("close", error);
        }
    }

    /**
     * Logs only the exception's class name, not its message or stack.
     */
    private static void logFailure(String operation, Throwable error) {
        Log.w(
                TAG,
                "direct_advertisement operation="
                        + operation
                        + " exception="
                        + error.getClass().getSimpleName());
    }

    /**
     * Wraps an AdvertisementLifecycle for the shared group channel and tracks whether the service
     * may still be registered, since that channel is never closed to drop it. addPending marks an
     * add whose result has not arrived. removalConfirmed is true only when the results seen so far
     * show nothing registered. removal numbers the remove calls so only the latest result counts.
     * On close a deadline checks these flags and runs the unconfirmed callback if the service may
     * remain.
     */
    static final class LegacyLifecycle implements ReceiveAdvertisement {
        private final AdvertisementLifecycle lifecycle;
        private final AdvertisementLifecycle.Backend backend;
        private final ReceiverAdvertisementChannel.Deadline deadline;
        private final Runnable unconfirmed;
        private boolean closed;
        private boolean addPending;
        /**
         * True at start because nothing has been added yet.
         */
        private boolean removalConfirmed = true;
        private long removal;

        LegacyLifecycle(AdvertisementLifecycle.Backend backend,
                ReceiverAdvertisementChannel.Deadline deadline,
                Runnable unconfirmed) {
            this.backend = backend;
            this.deadline = deadline;
            this.unconfirmed = unconfirmed;
            lifecycle = new AdvertisementLifecycle(
                    new AdvertisementLifecycle.Backend() {
                @Override public void add(
                        AdvertisementLifecycle.Completion completion) {
                    // Set before calling the backend, whose completion may run inline and reset
                    // them.
                    addPending = true;
                    removalConfirmed = false;
                    try {
                        backend.add(success -> {
                            synchronized (LegacyLifecycle.this) {
                                addPending = false;
                                // A failed add leaves nothing to remove, so it counts as
                                // confirmed; a successful one needs a later remove.
                                removalConfirmed = !success;
                                completion.complete(success);
                            }
                        });
                    } catch (RuntimeException error) {
                        addPending = false;
                        throw error;
                    }
                }
                @Override public void remove(
                        AdvertisementLifecycle.Completion completion) {
                    // Lifecycle removals share the removal counter with the one issued by close,
                    // so the newest result wins.
                    removeOwned(completion);
                }
            });
        }

        /**
         * Ignored after close, so no new add can start on the shared channel.
         */
        @Override public synchronized void setAdvertising(boolean value) {
            if (!closed) lifecycle.setAdvertising(value);
        }

        @Override public synchronized void close() {
            if (closed) return;
            closed = true;
            lifecycle.close();
            // An add still in flight may succeed after the lifecycle closes, so a remove is sent
            // straight to the backend; its completion is ignored and only removalConfirmed records
            // the outcome.
            if (addPending) removeOwned(success -> {});
            try {
                // After CLOSE_TIMEOUT_MS the check runs under the lock. Example: an add is pending
                // at close, and the direct remove succeeds after 100 ms. If the add then reports
                // success, removalConfirmed turns false again, so the warning runs at 500 ms.
                deadline.schedule(() -> {
                    synchronized (this) {
                        if (addPending || !removalConfirmed) unconfirmed.run();
                    }
                });
            } catch (RuntimeException ignored) {
                unconfirmed.run();
            }
        }

        private void removeOwned(
                AdvertisementLifecycle.Completion completion) {
            removalConfirmed = false;
            // Each removal gets a fresh number, so an older removal that finishes late cannot
            // overwrite the flag set for a newer one.
            long operation = ++removal;
            try {
                backend.remove(success -> {
                    synchronized (this) {
                        if (operation == removal) removalConfirmed = success;
                        completion.complete(success);
                    }
                });
            } catch (RuntimeException error) {
                completion.complete(false);
            }
        }
    }
}
