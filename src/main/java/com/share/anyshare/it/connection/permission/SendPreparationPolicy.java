/*
 * Works out which readiness checks a sender must pass for a given receiver type and API level. It
 * then turns the checks actually satisfied into the rows the preparation screen shows and into the
 * decision on whether sending may go on. Callers first normalize the real set with
 * normalizeSatisfied or normalizeForRuntimeBackend, then pass the result to initialRows,
 * mandatoryReady and the continue checks. OVERLAY and NOTIFICATION are optional, and every other
 * requirement blocks continuing.
 */
package com.share.anyshare.it.connection.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class SendPreparationPolicy {

    private SendPreparationPolicy() {
    }

    /**
     * Starts from all requirements and removes those that do not apply. For example, an Android
     * receiver on API 25 loses NEARBY_PERMISSION, HOTSPOT_OFF, NOTIFICATION, WIFI, OVERLAY, both
     * location checks and BLUETOOTH, which leaves only WRITE_SETTINGS.
     */
    public static Set<Requirement> applicableRequirements(boolean androidReceiver, int sdk) {
        Set<Requirement> values = EnumSet.allOf(Requirement.class);
        if (sdk < 31) values.remove(Requirement.NEARBY_PERMISSION);
        if (sdk < 26) values.remove(Requirement.HOTSPOT_OFF);
        if (sdk < 33) values.remove(Requirement.NOTIFICATION);
        if (androidReceiver) {
            values.remove(Requirement.WIFI);
            values.remove(Requirement.OVERLAY);
            if (sdk < 26) {
                values.remove(Requirement.LOCATION_PERMISSION);
                values.remove(Requirement.LOCATION_SERVICE);
                values.remove(Requirement.BLUETOOTH);
            } else {
                values.remove(Requirement.WRITE_SETTINGS);
            }
        } else {
            values.remove(Requirement.WRITE_SETTINGS);
            if (sdk < 29) values.remove(Requirement.OVERLAY);
        }
        return Collections.unmodifiableSet(values);
    }

    public static Set<Requirement> normalizeSatisfied(
            boolean androidReceiver,
            int sdk,
            Set<Requirement> actual) {
        Set<Requirement> values = EnumSet.allOf(Requirement.class);
        // Requirements that do not apply count as satisfied, so the later checks need no API or
        // receiver logic. actual must be non-null.
        values.removeAll(applicableRequirements(androidReceiver, sdk));
        values.addAll(actual);
        return Collections.unmodifiableSet(values);
    }

    public static Set<Requirement> normalizeForRuntimeBackend(
            boolean androidReceiver,
            int sdk,
            Set<Requirement> actual) {
        Set<Requirement> values = EnumSet.noneOf(Requirement.class);
        values.addAll(normalizeSatisfied(androidReceiver, sdk, actual));
        // On API 24-25 the receiving backend counts these only when actually satisfied.
        if (androidReceiver && sdk >= 24 && sdk < 26) {
            for (Requirement requirement : EnumSet.of(
                    Requirement.LOCATION_PERMISSION,
                    Requirement.LOCATION_SERVICE,
                    Requirement.WIFI)) {
                // On these levels the three checks are inapplicable, so normalizeSatisfied marked
                // them satisfied. Removing them when they are not actually met lets them show up
                // as rows. Below API 24 the set is left as normalizeSatisfied returned it.
                if (!actual.contains(requirement)) values.remove(requirement);
            }
        }
        return Collections.unmodifiableSet(values);
    }

    /**
     * Rows follow enum declaration order, with one row per unsatisfied requirement, optional ones
     * included.
     */
    public static List<Requirement> initialRows(Set<Requirement> satisfied) {
        List<Requirement> values = new ArrayList<>();
        for (Requirement requirement : Requirement.values()) {
            if (!satisfied.contains(requirement)) values.add(requirement);
        }
        return Collections.unmodifiableList(values);
    }

    public static boolean mandatoryReady(Set<Requirement> satisfied) {
        for (Requirement requirement : Requirement.values()) {
            if (!requirement.optional() && !satisfied.contains(requirement)) return false;
        }
        return true;
    }

    public static boolean shouldShowPreparation(Set<Requirement> satisfied) {
        return !mandatoryReady(satisfied);
    }

    /**
     * True when at least one optional requirement is among the initial rows, for example OVERLAY
     * for a PC receiver on API 29 or later.
     */
    public static boolean showNext(List<Requirement> initialRows) {
        for (Requirement requirement : initialRows) {
            if (requirement.optional()) return true;
        }
        return false;
    }

    public static boolean canContinue(Set<Requirement> satisfied) {
        return mandatoryReady(satisfied);
    }

    public static boolean shouldAutoContinue(
            List<Requirement> initialRows,
            Set<Requirement> satisfied) {
        // Every mandatory check must be met, and every row shown at the start, optional ones
        // included, must now be satisfied.
        return mandatoryReady(satisfied) && satisfied.containsAll(initialRows);
    }

    public enum Requirement {
        LOCATION_PERMISSION,
        LOCATION_SERVICE,
        NEARBY_PERMISSION,
        BLUETOOTH,
        WIFI,
        WRITE_SETTINGS,
        HOTSPOT_OFF,
        OVERLAY,
        NOTIFICATION;

        public boolean optional() {
            return this == OVERLAY || this == NOTIFICATION;
        }
    }
}
