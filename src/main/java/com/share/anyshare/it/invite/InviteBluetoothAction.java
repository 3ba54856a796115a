/*
 * Sends the app's own installed APK file to a Bluetooth share activity. showRationale explains the
 * step in a dialog, and its OK button runs prepareAndLaunch. prepareAndLaunch reads the APK path,
 * queries SEND handlers and passes plain values to prepare. prepare picks a target through
 * selectBluetooth, or a fallback share package, and fixes the launch details in a Preparation.
 * createIntent turns that into a SEND intent with a content or file URI, and every failure ends in
 * a log line rather than an exception.
 */
package com.share.anyshare.it.invite;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.share.anyshare.it.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InviteBluetoothAction {

    /**
     * The same action and wildcard MIME type are used both to probe for handlers and to build the
     * final intent, so the chosen activity is one that matched the probe.
     */
    static final String ACTION_SEND =
            "android.intent.action.SEND";

    static final String MIME_TYPE =
            "*/*";

    /**
     * Process names that selectBluetooth matches exactly to rank the preferred targets.
     */
    static final String ANDROID_BLUETOOTH_PROCESS =
            "com.android.bluetooth";

    static final String MEDIATEK_BLUETOOTH_PROCESS =
            "com.mediatek.bluetooth";

    static final String MEIZU_SHARE_PACKAGE =
            "com.meizu.share";

    /**
     * Appended to the package name to form the FileProvider authority. It must match the declared
     * provider authority, or getUriForFile throws IllegalArgumentException, which prepareAndLaunch
     * catches and logs.
     */
    static final String PROVIDER_SUFFIX =
            ".share";

    static final int FILE_PROVIDER_API = 24;

    private InviteBluetoothAction() {
    }

    public static void showRationale(
            @NonNull FragmentActivity activity
    ) {
        // Skips the dialog while the activity is finishing or destroyed, since showing a dialog on
        // such an activity can fail.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.enable_blue_des)
                .setPositiveButton(
                        R.string.invite_bluetooth_ok,
                        (dialog, which) ->
                                prepareAndLaunch(activity)
                )
                .show();
    }

    private static void prepareAndLaunch(
            @NonNull Context context
    ) {
        // Only the base APK at sourceDir is sent; the split paths only feed a flag that records
        // whether splits exist.
        ApplicationInfo appInfo =
                context.getApplicationInfo();
        String[] splitPaths =
                appInfo.splitSourceDirs;
        Preparation preparation = prepare(
                appInfo.sourceDir,
                splitPaths != null
                        && splitPaths.length > 0,
                context.getPackageName()
                        + PROVIDER_SUFFIX,
                Build.VERSION.SDK_INT,
                Build.MANUFACTURER,
                querySendActivities(context)
        );
        // A null result covers both an empty APK path and the case where there is neither a
        // Bluetooth target nor a fallback package.
        if (preparation == null) {
            Log.e(
                    "InviteBluetoothAction",
                    "No Bluetooth send target"
            );
            return;
        }
        // The caught types cover three cases: no activity that handles the intent, a denied
        // component, and a path or authority that getUriForFile rejects.
        try {
            context.startActivity(
                    createIntent(context, preparation)
            );
        } catch (
                ActivityNotFoundException
                        | SecurityException
                        | IllegalArgumentException exception
        ) {
            Log.e(
                    "InviteBluetoothAction",
                    "Unable to launch Bluetooth preparation",
                    exception
            );
        }
    }

    /**
     * Takes only plain values, so the result depends on its arguments alone. With no Bluetooth
     * candidates, a manufacturer that isMeizu matches (in any letter case) still yields a
     * Preparation with a null component and the fallback package. The same input on any other
     * manufacturer yields null.
     */
    @Nullable
    static Preparation prepare(
            @Nullable String sourcePath,
            boolean splitSourcesPresent,
            @NonNull String providerAuthority,
            int sdkInt,
            @Nullable String manufacturer,
            @Nullable List<Candidate> candidates
    ) {
        if (sourcePath == null || sourcePath.isEmpty()) {
            return null;
        }
        Candidate selection = selectBluetooth(candidates);
        String componentPackage =
                selection == null
                        ? null
                        : selection.packageName;
        String componentClass =
                selection == null
                        ? null
                        : selection.className;
        // The fallback is only considered when nothing was selected, so exactly one of
        // componentPackage and fallbackPackage is non-null in any Preparation returned.
        String fallbackPackage =
                selection == null
                        && isMeizu(manufacturer)
                        ? MEIZU_SHARE_PACKAGE
                        : null;
        if (
                selection == null
                        && fallbackPackage == null
        ) {
            return null;
        }
        return new Preparation(
                sourcePath,
                splitSourcesPresent,
                sdkInt >= FILE_PROVIDER_API,
                providerAuthority,
                componentPackage,
                componentClass,
                fallbackPackage
        );
    }

    @NonNull
    private static List<Candidate> querySendActivities(
            @NonNull Context context
    ) {
        // With flags 0 the query is not limited to activities in the default category.
        Intent probe = new Intent(ACTION_SEND)
                .setType(MIME_TYPE);
        List<ResolveInfo> matches =
                context.getPackageManager()
                        .queryIntentActivities(probe, 0);
        if (matches == null || matches.isEmpty()) {
            return Collections.emptyList();
        }
        List<Candidate> candidates =
                new ArrayList<>();
        for (ResolveInfo info : matches) {
            // Entries without activity or application info are dropped, because the process name
            // comes from the application info.
            if (
                    info == null
                            || info.activityInfo == null
                            || info.activityInfo.applicationInfo == null
            ) {
                continue;
            }
            candidates.add(
                    new Candidate(
                            info.activityInfo.applicationInfo.processName,
                            info.activityInfo.packageName,
                            info.activityInfo.name
                    )
            );
        }
        return candidates;
    }

    // Prefers the stock Bluetooth process, then MediaTek's, then the first Bluetooth process found.
    @Nullable
    static Candidate selectBluetooth(
            @Nullable List<Candidate> candidates
    ) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        // A LinkedHashMap keyed by process name keeps the first candidate of each process in query
        // order, which makes the final pick of the first entry follow that order.
        Map<String, Candidate> bluetoothCandidates =
                new LinkedHashMap<>();
        for (Candidate candidate : candidates) {
            // A candidate needs all three names and a process name containing lowercase
            // "bluetooth"; contains is case-sensitive, so "Bluetooth" alone does not match.
            if (
                    candidate == null
                            || candidate.processName == null
                            || candidate.packageName == null
                            || candidate.className == null
                            || !candidate.processName.contains("bluetooth")
                            || bluetoothCandidates.containsKey(candidate.processName)
            ) {
                continue;
            }
            bluetoothCandidates.put(
                    candidate.processName,
                    candidate
            );
        }
        // Exact names beat query order. With processes "x.bluetooth" and then
        // "com.android.bluetooth", the second one wins; with only "x.bluetooth", the last step
        // below picks it.
        Candidate selected =
                bluetoothCandidates.get(
                        ANDROID_BLUETOOTH_PROCESS
                );
        if (selected == null) {
            selected =
                    bluetoothCandidates.get(
                            MEDIATEK_BLUETOOTH_PROCESS
                    );
        }
        if (
                selected == null
                        && !bluetoothCandidates.isEmpty()
        ) {
            selected =
                    bluetoothCandidates.values()
                            .iterator()
                            .next();
        }
        return selected;
    }

    /**
     * equalsIgnoreCase returns false for null, so an unknown manufacturer just disables the
     * fallback.
     */
    private static boolean isMeizu(
            @Nullable String manufacturer
    ) {
        return "Meizu".equalsIgnoreCase(
                manufacturer
        );
    }

    @NonNull
    static Intent createIntent(
            @NonNull Context context,
            @NonNull Preparation preparation
    ) {
        File source =
                new File(preparation.sourcePath);
        Uri stream;
        if (preparation.fileProvider) {
            stream = FileProvider.getUriForFile(
                    context,
                    preparation.providerAuthority,
                    source
            );
        } else {
            stream = Uri.fromFile(source);
        }
        Intent intent = new Intent(
                preparation.action
        ).setType(preparation.mimeType);
        intent.putExtra(
                Intent.EXTRA_STREAM,
                stream
        );
        // The read grant flag applies to URIs in the ClipData, so putting the stream there as well
        // lets the receiver open it; the clip label is the APK file name.
        intent.setClipData(
                ClipData.newRawUri(
                        source.getName(),
                        stream
                )
        );
        // Both flags are always true in a Preparation. NEW_TASK lets startActivity work even when
        // the Context passed in is not an Activity.
        int flags = 0;
        if (preparation.readUriGranted) {
            flags |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
        }
        if (preparation.newTask) {
            flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
        }
        intent.addFlags(flags);
        // A non-null componentPackage comes with a non-null componentClass, because
        // selectBluetooth drops candidates without one. Otherwise only the package is fixed, and
        // the system resolves the activity inside it.
        if (preparation.componentPackage != null) {
            intent.setComponent(
                    new ComponentName(
                            preparation.componentPackage,
                            preparation.componentClass
                    )
            );
        } else {
            intent.setPackage(
                    preparation.fallbackPackage
            );
        }
        return intent;
    }

    /**
     * One SEND handler reduced to the three names that selection needs; any of them may be null,
     * and selectBluetooth skips such entries.
     */
    static final class Candidate {

        final String processName;
        final String packageName;
        final String className;

        Candidate(
                String processName,
                String packageName,
                String className
        ) {
            this.processName = processName;
            this.packageName = packageName;
            this.className = className;
        }
    }

    /**
     * Immutable launch plan. The MIME type, action and both flags are fixed, while the path,
     * authority and target come from prepare.
     */
    static final class Preparation {

        final String sourcePath;
        final boolean splitSourcesPresent;
        final boolean fileProvider;
        final String providerAuthority;
        final String mimeType = MIME_TYPE;
        final boolean readUriGranted = true;
        final boolean newTask = true;
        final String action = ACTION_SEND;
        final String componentPackage;
        final String componentClass;
        final String fallbackPackage;

        Preparation(
                String sourcePath,
                boolean splitSourcesPresent,
                boolean fileProvider,
                String providerAuthority,
                String componentPackage,
                String componentClass,
                String fallbackPackage
        ) {
            this.sourcePath = sourcePath;
            this.splitSourcesPresent =
                    splitSourcesPresent;
            this.fileProvider = fileProvider;
            this.providerAuthority =
                    providerAuthority;
            this.componentPackage =
                    componentPackage;
            this.componentClass = componentClass;
            this.fallbackPackage = fallbackPackage;
        }
    }
}
