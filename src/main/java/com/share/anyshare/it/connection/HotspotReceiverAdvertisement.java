/*
 * Builds the handle that advertises this receiver as a _sharein._tcp DNS-SD service over Wi-Fi
 * Direct, or returns null after recording an analytics failure. create() checks API level,
 * permission, Wi-Fi Direct support, Wi-Fi state and the P2P manager in that order, then opens a
 * channel. It wraps the channel in a ReceiverAdvertisementChannel whose backend adds or removes
 * the local service on the main thread and reports each result through a completion. A channel
 * disconnect closes the handle, and the deadline it is given posts each scheduled task three
 * seconds later on the same main Handler.
 */
package com.share.anyshare.it.connection;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.share.anyshare.it.analytics.TransferAnalytics;

/** Publishes the receiver's DNS-SD record over Wi-Fi Direct for the app-created hotspot mode. */
final class HotspotReceiverAdvertisement {

    private static final String TAG = "ShareInAdvertisement";
    /**
     * Sent with every analytics record from this class.
     */
    private static final String TRANSPORT_MODE = "app_hotspot";
    /**
     * Delay applied to every task scheduled on the Deadline.
     */
    private static final long CLOSE_TIMEOUT_MS = 3_000L;

    private HotspotReceiverAdvertisement() {}

    static ReceiveAdvertisement create(Context context, ConnectionDescriptor descriptor,
            int avatar) {
        // Each failed prerequisite records its own error code and returns null, so callers must
        // handle having no advertisement.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            Log.i(TAG, "hotspot_advertisement unavailable=prerequisite");
            recordState(context, "failed",
                    "create_api_unsupported");
            return null;
        }
        if (!ReceiveController.hasNearbyPermission(context)) {
            Log.i(TAG, "hotspot_advertisement unavailable=prerequisite");
            recordState(context, "failed",
                    "create_permission");
            return null;
        }
        if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_WIFI_DIRECT)) {
            Log.i(TAG, "hotspot_advertisement unavailable=prerequisite");
            recordState(context, "failed",
                    "create_unsupported");
            return null;
        }
        // Unlike the checks above, this failure and the two after it are recorded without a log
        // line.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi == null || !wifi.isWifiEnabled()) {
            recordState(context, "failed",
                    "create_wifi_unavailable");
            return null;
        }
        WifiP2pManager manager = (WifiP2pManager) context.getSystemService(
                Context.WIFI_P2P_SERVICE);
        if (manager == null) {
            recordState(context, "failed",
                    "create_manager_unavailable");
            return null;
        }
        Handler main = new Handler(Looper.getMainLooper());
        // One-element holders let the disconnect lambda, created before the handle exists, reach
        // the handle and leave a flag for later.
        ReceiverAdvertisementChannel[] handles =
                new ReceiverAdvertisementChannel[1];
        boolean[] disconnected = new boolean[1];
        // If the channel is lost after the handle exists, the handle is closed at once; if it is
        // lost earlier, the flag is checked once the handle is built.
        WifiP2pManager.Channel channel = manager.initialize(context,
                Looper.getMainLooper(), () -> {
            Log.w(TAG, "hotspot_advertisement channel=disconnected");
            disconnected[0] = true;
            ReceiverAdvertisementChannel handle = handles[0];
            if (handle != null) handle.close();
        });
        if (channel == null) {
            recordState(context, "failed",
                    "create_channel_unavailable");
            return null;
        }
        try {
            // The TXT map comes from DiscoveredReceiver.toTxt, the class whose parseTxt reads such
            // records on the discovery side.
            WifiP2pDnsSdServiceInfo service = WifiP2pDnsSdServiceInfo.newInstance(
                    "ShareIn",
                    "_sharein._tcp",
                    DiscoveredReceiver.toTxt(descriptor, avatar));
            ReceiverAdvertisementChannel handle = new ReceiverAdvertisementChannel(
                    new ReceiverAdvertisementChannel.Backend() {
                @Override public void add(AdvertisementLifecycle
                        .Completion completion) {
                    mutate(true, completion);
                }

                @Override public void remove(AdvertisementLifecycle
                        .Completion completion) {
                    mutate(false, completion);
                }

                // Always runs on the main looper; an exception from the framework call becomes a
                // failed completion, and only add results are recorded in analytics.
                private void mutate(boolean add,
                        AdvertisementLifecycle.Completion completion) {
                    onMain(main, () -> {
                        try {
                            WifiP2pManager.ActionListener listener =
                                    new WifiP2pManager.ActionListener() {
                                @Override public void onSuccess() {
                                    Log.i(TAG, "hotspot_advertisement operation="
                                            + (add ? "add" : "remove")
                                            + " result=success");
                                    // Only a successful add marks the advertisement active; a
                                    // successful removal is only logged.
                                    if (add) {
                                        recordState(context,
                                                "active", null);
                                    }
                                    completion.complete(true);
                                }

                                @Override public void onFailure(int reason) {
                                    Log.w(TAG, "hotspot_advertisement operation="
                                            + (add ? "add" : "remove")
                                            + " reason=" + reason);
                                    if (add) {
                                        recordState(context,
                                                "failed",
                                                "reason_" + reason);
                                    }
                                    completion.complete(false);
                                }
                            };
                            if (add) {
                                manager.addLocalService(channel, service, listener);
                            } else {
                                manager.removeLocalService(channel, service, listener);
                            }
                        } catch (RuntimeException | LinkageError e) {
                            Log.w(TAG, "hotspot_advertisement operation="
                                    + (add ? "add" : "remove") + " exception="
                                    + e.getClass().getSimpleName());
                            if (add) recordException(context, e);
                            completion.complete(false);
                        }
                    });
                }

                // Closing the channel is also routed to the main looper.
                @Override public void closeChannel() {
                    onMain(main, () -> close(channel));
                }
            }, new ReceiverAdvertisementChannel.Deadline() {
                // At most one task is pending; scheduling again cancels the previous one first.
                private Runnable pending;

                @Override public void schedule(Runnable task) {
                    cancel();
                    pending = task;
                    main.postDelayed(task, CLOSE_TIMEOUT_MS);
                }

                @Override public void cancel() {
                    if (pending != null) main.removeCallbacks(pending);
                    pending = null;
                }
            });
            handles[0] = handle;
            // Covers a disconnect that arrived while the handle was being built.
            if (disconnected[0]) handle.close();
            return handle;
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "hotspot_advertisement operation=create exception="
                    + e.getClass().getSimpleName());
            recordException(context, e);
            close(channel);
            return null;
        }
    }

    private static void recordState(Context context, String state,
            String errorCode) {
        TransferAnalytics.record(context,
                TransferAnalytics.Event.RECEIVE_ADVERTISEMENT, state, errorCode,
                TRANSPORT_MODE);
    }

    private static void recordException(Context context, Throwable error) {
        recordState(context, "failed",
                "exception_" + error.getClass().getSimpleName());
    }

    /**
     * Runs at once when already on the main looper, otherwise posts, so a call from the main
     * thread finishes before returning.
     */
    private static void onMain(Handler main, Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    /**
     * Errors from closing are swallowed so teardown never throws; the version check matches the
     * minimum create() requires.
     */
    private static void close(WifiP2pManager.Channel channel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            try { channel.close(); }
            catch (RuntimeException | LinkageError ignored) {}
        }
    }
}
