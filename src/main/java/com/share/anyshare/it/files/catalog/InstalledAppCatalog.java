/*
 * Splits installed applications into views for display. All apps are sorted newest first by
 * baseModified, and the first RECENT_LIMIT of them form the recent list. Each app is then placed
 * in the system or ordinary group by package name and install path, and each group is sorted by
 * label, with the current package moved to the front. totalBytes sums file sizes once per distinct
 * path.
 */
package com.share.anyshare.it.files.catalog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Installed-application grouping and ordering policy. */
public final class InstalledAppCatalog {
    /**
     * Size cap on Groups.recent; fewer apps simply give a shorter list.
     */
    public static final int RECENT_LIMIT = 8;

    public interface App {
        CharSequence label();
        String packageName();
        String basePath();
        boolean systemFlag();
        long baseModified();
    }

    /**
     * All four lists hold the same app objects; recent is a prefix of ordered, and each app
     * appears in exactly one of applications or systemApplications.
     */
    public static final class Groups<T extends App> {
        public final List<T> ordered;
        public final List<T> recent;
        public final List<T> applications;
        public final List<T> systemApplications;
        private Groups(List<T> ordered, List<T> recent, List<T> applications,
                List<T> systemApplications) {
            this.ordered = Collections.unmodifiableList(ordered);
            this.recent = Collections.unmodifiableList(recent);
            this.applications = Collections.unmodifiableList(applications);
            this.systemApplications = Collections.unmodifiableList(systemApplications);
        }
    }

    /**
     * Flagged system apps under /data/app that are still grouped as ordinary apps.
     */
    private static final Set<String> NOT_SYSTEM_IF_DATA_APP = setOf(
            "com.miui.smsextra",
            "com.miui.analytics",
            "com.miui.wmsvc",
            "com.huawei.android.hsf",
            "android.autoinstalls.config.samsung",
            "android.autoinstalls.config.htc.htc_pmec2tuhl",
            "com.samsung.android.timezone.data_P",
            "com.dsi.ant.service.socket",
            "com.dsi.ant.plugins.antplus",
            "com.sec.spp.push",
            "com.warranteer.app.blu",
            "com.adups.fota.sysoper",
            "com.color.uiengine",
            "com.heytap.htms",
            "com.coloros.exsupport",
            "com.coloros.colordirectservice",
            "com.daemon.shelper",
            "com.vivo.aiengine",
            "com.vivo.contentcatcher",
            "com.vivo.gamewatch",
            "com.vivo.sdkplugin",
            "com.funtouch.uiengine",
            "com.vivo.puresearch");
    /**
     * Flagged system apps that are grouped as system wherever they are installed.
     */
    private static final Set<String> ALWAYS_SYSTEM = setOf(
            "com.huawei.android.launcher",
            "com.huawei.photos",
            "com.huawei.calculator",
            "com.huawei.HwMultiScreenShot",
            "com.sec.android.daemonapp",
            "com.samsung.android.game.gamehome",
            "com.samsung.android.messaging",
            "com.sec.android.gallery3d",
            "com.samsung.android.video",
            "com.miui.securitycenter",
            "com.miui.home",
            "com.htc.video2",
            "com.htc.iceview",
            "com.htc.widget.weatherclock",
            "com.htc.sense.socialnetwork.twitter",
            "com.htc.flashlight",
            "com.htc.soundrecorder",
            "com.miui.fmservice",
            "com.android.mms",
            "com.android.calculator2",
            "com.android.email",
            "com.android.music",
            "com.android.deskclock",
            "com.android.soundrecorder",
            "com.android.contacts",
            "com.coloros.backuprestore",
            "com.coloros.alarmclock",
            "com.android.calendar",
            "com.coloros.ocrscanner",
            "com.coloros.gamespace",
            "com.coloros.soundrecorder",
            "com.android.settings",
            "com.vivo.carmode",
            "com.vivo.floatingball",
            "com.vivo.compass",
            "com.vivo.smartshot",
            "com.vivo.magazine");

    private InstalledAppCatalog() {}

    public static <T extends App> Groups<T> groups(List<T> apps, String currentPackage) {
        List<T> ordered = recentOrder(apps);
        // Copied out of subList so the recent list does not depend on ordered.
        List<T> recent = new ArrayList<>(ordered.subList(
                0, Math.min(RECENT_LIMIT, ordered.size())));
        List<T> applications = new ArrayList<>();
        List<T> systemApplications = new ArrayList<>();
        for (T app : ordered) {
            if (isSystemGroup(app)) systemApplications.add(app);
            else applications.add(app);
        }
        applications = nameOrder(applications, currentPackage);
        systemApplications = nameOrder(systemApplications, currentPackage);
        return new Groups<>(ordered, recent, applications, systemApplications);
    }

    public static <T extends App> List<T> recentOrder(List<T> apps) {
        ArrayList<T> result = new ArrayList<>(apps);
        // Arguments are reversed to sort newest first; ties keep their input order because the
        // sort is stable.
        Collections.sort(result, (first, second) ->
                Long.compare(second.baseModified(), first.baseModified()));
        return result;
    }

    public static boolean isSystemGroup(App app) {
        if (app == null || !app.systemFlag()) return false;
        String packageName = app.packageName();
        String basePath = app.basePath();
        // && binds tighter than ||, so an app with systemFlag set is system-grouped if it is under
        // /data/app and not in NOT_SYSTEM_IF_DATA_APP, or if it is in ALWAYS_SYSTEM. For example,
        // "com.android.settings" at "/system/app" qualifies through the second branch, while
        // another package at that path does not. Without systemFlag the result is false, even for
        // packages in ALWAYS_SYSTEM.
        return basePath != null && basePath.startsWith("/data/app")
                && (packageName == null || !NOT_SYSTEM_IF_DATA_APP.contains(packageName))
                || packageName != null && ALWAYS_SYSTEM.contains(packageName);
    }

    public static long totalBytes(List<File> sources) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        long total = 0L;
        for (File file : sources) {
            // Duplicate paths are counted once, and null entries are skipped.
            if (file == null || !seen.add(file.getPath())) continue;
            // Negative lengths are clamped to zero.
            long length = Math.max(0L, file.length());
            // Saturates at Long.MAX_VALUE rather than letting the sum wrap to a negative value.
            if (Long.MAX_VALUE - total < length) total = Long.MAX_VALUE;
            else total += length;
        }
        return total;
    }

    private static <T extends App> List<T> nameOrder(List<T> apps, final String currentPackage) {
        List<T> preferred = new ArrayList<>();
        List<T> last = new ArrayList<>();
        for (T app : apps) {
            // Labels that do not start with an ASCII letter (digits, other scripts, empty or null)
            // go to the front block; ASCII-letter labels follow.
            if (startsWithAsciiLetter(app.label())) last.add(app);
            else preferred.add(app);
        }
        Collections.sort(preferred, InstalledAppCatalog::compareNames);
        Collections.sort(last, InstalledAppCatalog::compareNames);
        List<T> result = new ArrayList<>(preferred);
        result.addAll(last);
        // A null currentPackage leaves the name order unchanged.
        if (currentPackage == null) return result;
        for (int index = 0; index < result.size(); ++index) {
            if (currentPackage.equals(result.get(index).packageName())) {
                // Only the first app with the matching package is moved to index 0; the order of
                // the rest is kept.
                result.add(0, result.remove(index));
                break;
            }
        }
        return result;
    }

    private static boolean startsWithAsciiLetter(CharSequence label) {
        if (label == null || label.length() == 0) return false;
        char first = label.charAt(0);
        return first >= 'A' && first <= 'Z' || first >= 'a' && first <= 'z';
    }

    /**
     * Same rule as FileAggregateCatalog.compareNames, applied to labels. A label that is a prefix
     * of another sorts before it.
     */
    private static int compareNames(App left, App right) {
        // A null label compares as "", so it sorts before every non-empty label.
        String leftLabel = left.label() == null ? "" : left.label().toString().toLowerCase(Locale.ROOT);
        String rightLabel = right.label() == null ? "" : right.label().toString().toLowerCase(Locale.ROOT);
        int limit = Math.min(leftLabel.length(), rightLabel.length());
        for (int index = 0; index < limit; ++index) {
            char leftChar = leftLabel.charAt(index);
            char rightChar = rightLabel.charAt(index);
            if (leftChar != rightChar) return leftChar < rightChar ? -1 : 1;
        }
        return Integer.compare(leftLabel.length(), rightLabel.length());
    }

    private static Set<String> setOf(String... values) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }
}
