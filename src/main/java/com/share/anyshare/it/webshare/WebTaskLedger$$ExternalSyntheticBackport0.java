/*
 * Builds record-style text forms and combines hash codes of several fields by repeated
 * multiplication by 31.
 */
package com.share.anyshare.it.webshare;

import java.util.Objects;

public final class WebTaskLedger$$ExternalSyntheticBackport0 {
    /**
     * Splits names on semicolons and pairs each name with the value at the same index. For
     * example, type Point, names "x;y" and values {1, 2} give "Point[x=1, y=2]". An empty names
     * string gives "Point[]". values must hold at least as many entries as there are names.
     */
    public static String m(Object[] values, Class<?> type, String names) {
        String[] fields = names.length() == 0 ? new String[0] : names.split(";");
        StringBuilder result = new StringBuilder();
        result.append(type.getSimpleName()).append("[");
        for (int i = 0; i < fields.length; i++) {
            result.append(fields[i]).append("=").append(values[i]);
            if (i != fields.length - 1) {
                result.append(", ");
            }
        }
        return result.append("]").toString();
    }

    /**
     * Each overload folds left to right as h * 31 + next, so argument order changes the result;
     * null objects count as 0 and int overflow wraps.
     */
    public static int m(long arg, Object arg1, Object arg2) {
        return (((Long.hashCode(arg) * 31) + Objects.hashCode(arg1)) * 31) + Objects.hashCode(arg2);
    }

    public static int m(boolean arg1, Object arg2) {
        return (Boolean.hashCode(arg1) * 31) + Objects.hashCode(arg2);
    }

    public static int m(int arg1, int arg2, int arg3) {
        return ((arg1 * 31 + arg2) * 31) + arg3;
    }

    public static int m(int i, int i2, int i3, int i4) {
        return (((((i * 31) + i2) * 31) + i3) * 31) + i4;
    }

    public static int m(Object arg1, Object arg2) {
        return (Objects.hashCode(arg1) * 31) + Objects.hashCode(arg2);
    }
}
