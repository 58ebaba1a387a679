package com.obvivio.sforcecloud.sql.store;

import java.math.BigDecimal;

/**
 * Shared pools of values, so that equal values read from many rows are kept
 * once. One pool per type (a ValueInterner holds one type); each grows to
 * 8192 entries, then drops the least used down to 4096.
 */
public final class ValueFactory {

    private static final ValueInterner ints = newPool(), longs = newPool(), strings = newPool(),
        dates = newPool(), doubles = newPool(), decimals = newPool();

    private ValueFactory() {
    }

    private static ValueInterner newPool() {
        return new ValueInterner(256, 4096, 8192);
    }

    public static Integer toInteger(int value) {
        synchronized (ints) {
            return ints.internInteger(value);
        }
    }

    public static Integer integerOf(int value) {
        return toInteger(value);
    }

    public static Integer fromInt(int value) {
        return toInteger(value);
    }

    public static Long fromLong(long value) {
        synchronized (longs) {
            return longs.internLong(value);
        }
    }

    public static String fromString(String value) {
        if (value == null) {
            return null;
        }
        synchronized (strings) {
            return strings.internString(value);
        }
    }

    public static java.sql.Date fromDateMillis(long millis) {
        synchronized (dates) {
            return dates.internDate(millis);
        }
    }

    public static Double fromDoubleBits(long bits) {
        synchronized (doubles) {
            return doubles.internDouble(bits);
        }
    }

    public static BigDecimal fromDecimal(BigDecimal value) {
        if (value == null) {
            return null;
        }
        synchronized (decimals) {
            return (BigDecimal) decimals.internObject(value);
        }
    }
}
