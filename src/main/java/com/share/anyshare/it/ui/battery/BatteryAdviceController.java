/*
 * Offers the battery-optimization exemption in a dialog only while a TransferSession is connected,
 * the ConnectionRuntime is connected and owns that same session, and the app is not already
 * exempt. A static map, guarded by one lock and keyed weakly by activity, holds one offer per
 * activity; a request for a new session replaces the old offer. A shown controller listens to
 * connection changes and application-wide activity callbacks and dismisses itself when eligibility
 * lapses or its activity stops or is destroyed. Every dismissal ends in release, which removes
 * both registrations. The action button opens the first battery settings screen that resolves.
 */
package com.share.anyshare.it.ui.battery;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.share.anyshare.it.ConnectionRuntime;
import com.share.anyshare.it.R;
import com.share.anyshare.it.connection.ConnectionDescriptor;
import com.share.anyshare.it.connection.ReceiveController;
import com.share.anyshare.it.transfer.TransferSession;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Offers the system battery-optimization exemption while a connection is established.
 */
public final class BatteryAdviceController
        implements ConnectionRuntime.Observer, Application.ActivityLifecycleCallbacks {

    private static final String TAG = "BatteryAdviceController";
    /**
     * Guards every read and write of OFFERS in showIfEligible and dismiss.
     */
    private static final Object LOCK = new Object();
    /**
     * Entries leave the map only when a show attempt fails, or when the weak activity key is
     * collected. A dismissed offer therefore still blocks a repeat for the same session.
     */
    private static final Map<Activity, Offer> OFFERS = new WeakHashMap<>();

    /**
     * Weak, so the controller does not by itself keep the activity alive; every use goes through
     * isEligible, which rejects a cleared (null) reference.
     */
    private final WeakReference<Activity> activity;
    private final TransferSession session;
    private final ConnectionRuntime runtime;
    private final Application application;
    private AlertDialog dialog;
    /**
     * Set once by release; after that the controller is inert and isShowing reports false.
     */
    private boolean released;

    private BatteryAdviceController(Activity activity, TransferSession session) {
        this.activity = new WeakReference<>(activity);
        this.session = session;
        // The runtime and application are captured up front so release can unregister even after
        // the activity reference has been cleared.
        runtime = ConnectionRuntime.get(activity);
        application = activity.getApplication();
    }

    /** Shows the advice once per activity and session, only while the same connection remains active. */
    public static boolean showIfEligible(Activity activity, TransferSession session) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread the call is reposted to the UI thread and reports false at once,
            // even if the reposted call later shows the dialog.
            activity.runOnUiThread(() -> showIfEligible(activity, session));
            return false;
        }
        if (!isEligible(activity, session)) return false;
        synchronized (LOCK) {
            Offer existing = OFFERS.get(activity);
            // The same activity and session reach this branch again after dismissal, and get false
            // because the offer is released, so the advice shows once per pair.
            if (existing != null && existing.session == session) {
                return existing.controller.isShowing();
            }
            // A different session for the same activity dismisses the previous dialog before the
            // new offer replaces it.
            if (existing != null) existing.controller.dismissNow();
            BatteryAdviceController controller =
                    new BatteryAdviceController(activity, session);
            Offer offer = new Offer(session, controller);
            OFFERS.put(activity, offer);
            boolean shown = controller.show();
            // The entry is removed only if it is still this offer, so a failed attempt never drops
            // an entry stored by someone else.
            if (!shown && OFFERS.get(activity) == offer) OFFERS.remove(activity);
            return shown;
        }
    }

    public static void dismiss(Activity activity) {
        synchronized (LOCK) {
            Offer offer = OFFERS.get(activity);
            if (offer != null) offer.controller.dismissNow();
        }
    }

    public static boolean isBatteryOptimizationIgnored(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    private static boolean isEligible(Activity activity, TransferSession session) {
        if (activity == null || session == null || activity.isFinishing() ||
                activity.isDestroyed() || activity.isChangingConfigurations()) {
            return false;
        }
        ConnectionRuntime runtime = ConnectionRuntime.get(activity);
        return isEligibleForDisplay(
                session.getState() == TransferSession.State.CONNECTED,
                runtime.state() == ConnectionRuntime.State.CONNECTED,
                runtime.session() == session && runtime.connectionSession() == session,
                isBatteryOptimizationIgnored(activity));
    }

    /**
     * Builds the dialog and wires its buttons, then registers the lifecycle and connection
     * callbacks, then rechecks eligibility, and only then shows the dialog.
     */
    private boolean show() {
        Activity current = activity.get();
        if (!isEligible(current, session)) return false;
        LayoutInflater inflater = LayoutInflater.from(current);
        // No parent is passed; the dialog supplies its own container when setView attaches the
        // layout.
        View view = inflater.inflate(R.layout.battery_tip_dialog, null, false);
        ((TextView) view.findViewById(R.id.battery_tip_message)).setText(
                current.getString(R.string.battery_tip_message,
                        current.getString(R.string.app_name)));
        dialog = new AlertDialog.Builder(current)
                .setView(view)
                .create();
        // Dismissal from a button, a back press or dismissNow always ends in release.
        dialog.setOnDismissListener(ignored -> release());
        view.findViewById(R.id.battery_tip_later).setOnClickListener(ignored -> dismissNow());
        view.findViewById(R.id.battery_tip_action).setOnClickListener(ignored -> {
            // Eligibility is rechecked at click time because the connection may have changed since
            // the dialog appeared; the dialog closes either way.
            if (!isEligible(activity.get(), session)) {
                dismissNow();
                return;
            }
            dismissNow();
            openBatteryOptimizationSettings(current);
        });
        // Registering before the final check means a state change between the check and show is
        // still observed. If the recheck fails, dismissNow sees no showing dialog and calls
        // release, undoing both registrations.
        application.registerActivityLifecycleCallbacks(this);
        runtime.addObserver(this);
        if (released || !isEligible(current, session)) {
            dismissNow();
            return false;
        }
        try {
            dialog.show();
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to show battery advice", e);
            release();
            return false;
        }
    }

    private boolean isShowing() {
        return !released && dialog != null && dialog.isShowing();
    }

    /**
     * A showing dialog reaches release through its dismiss listener; otherwise release runs
     * directly, so both paths unregister.
     */
    private void dismissNow() {
        AlertDialog current = dialog;
        if (current != null && current.isShowing()) current.dismiss();
        else release();
    }

    private void release() {
        // The released flag makes repeat calls no-ops, so the observer and the callbacks are
        // removed at most once.
        if (released) return;
        released = true;
        runtime.removeObserver(this);
        try {
            application.unregisterActivityLifecycleCallbacks(this);
        } catch (IllegalArgumentException ignored) {
        }
        // Clearing the dialog makes isShowing false from now on.
        dialog = null;
    }

    /**
     * Tries the per-app exemption request first, then the optimized-apps list, then the app's
     * details page. It stops at the first screen that starts and does nothing if none does.
     */
    private static void openBatteryOptimizationSettings(Activity activity) {
        if (isBatteryOptimizationIgnored(activity)) return;
        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
        Intent exemption = new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri);
        if (startIfResolved(activity, exemption)) return;
        Intent batteryList = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        if (startIfResolved(activity, batteryList)) return;
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        startIfResolved(activity, details);
    }

    private static boolean startIfResolved(Activity activity, Intent intent) {
        // resolveActivity returns null when no activity handles the intent; the catch covers
        // screens that resolve but still refuse to start.
        if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "Battery settings route unavailable", e);
            return false;
        }
    }

    @Override
    public void onConnectionChanged(ConnectionRuntime.State state,
            ConnectionDescriptor descriptor, ReceiveController.Failure failure) {
        // Any connection change re-evaluates the offer, so a dropped connection or a different
        // runtime session dismisses the dialog.
        if (!isEligible(activity.get(), session)) dismissNow();
    }

    @Override public void onActivityCreated(Activity savedActivity, Bundle state) {}

    @Override public void onActivityStarted(Activity savedActivity) {}

    @Override public void onActivityResumed(Activity savedActivity) {}

    @Override public void onActivityPaused(Activity savedActivity) {}

    @Override public void onActivityStopped(Activity savedActivity) {
        // The callbacks fire for every activity in the application, so only this controller's own
        // activity is acted on.
        if (savedActivity == activity.get()) dismissNow();
    }

    @Override public void onActivitySaveInstanceState(Activity savedActivity, Bundle state) {}

    @Override public void onActivityDestroyed(Activity savedActivity) {
        if (savedActivity == activity.get()) dismissNow();
    }

    /**
     * Pure decision over plain booleans: (true, true, true, false) allows display, while an
     * already exempt app, for example (true, true, true, true), gives false.
     */
    static boolean isEligibleForDisplay(boolean sessionConnected,
            boolean runtimeConnected, boolean runtimeOwnsSession,
            boolean alreadyIgnoringBatteryOptimization) {
        return sessionConnected && runtimeConnected && runtimeOwnsSession &&
                !alreadyIgnoringBatteryOptimization;
    }

    /**
     * Pairs a controller with the session it was created for, so showIfEligible can tell a repeat
     * request from a new session.
     */
    private static final class Offer {
        final TransferSession session;
        final BatteryAdviceController controller;

        Offer(TransferSession session, BatteryAdviceController controller) {
            this.session = session;
            this.controller = controller;
        }
    }
}
