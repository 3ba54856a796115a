package com.share.anyshare.it.history;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Locale- and timezone-aware date labels for history entries. Two instants share a day when
* their ERA, YEAR and DAY_OF_YEAR match in the given zone.
*/
public final class HistoryDateLabel {
    private HistoryDateLabel() {
    }

    public static String format(long epochMs, long nowMs, Locale locale, TimeZone zone,
                                String todayLabel) {
        Calendar date = Calendar.getInstance(zone, locale);
        Calendar now = Calendar.getInstance(zone, locale);
        date.setTimeInMillis(epochMs);
        now.setTimeInMillis(nowMs);
        // Comparing in the given zone means local midnight, not UTC, decides "today". ERA keeps
        // equal YEAR numbers in different eras apart.
        if (date.get(Calendar.ERA) == now.get(Calendar.ERA)
                && date.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && date.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            return todayLabel;
        }
        // Formatted in the same zone as the comparison so the label names the same day.
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        format.setTimeZone(zone);
        return format.format(new Date(epochMs));
    }
}
