/*
 * Parses and formats the Salesforce date and time texts by fixed character positions. parseDate
 * and parseTime check each field through digits, which gives -1 for any non-digit or text too
 * short, and then build the value with a Calendar. formatTime writes zero-padded fields through
 * put. parseTime and formatTime clear or reset the Calendar they are given, so one Calendar must
 * not be used by two calls at once.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import java.sql.Date;
import java.sql.Time;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The Salesforce date and time forms: dates "yyyy-MM-dd" (local time, as
 * java.sql.Date), times "HH:mm:ss[.SSS][Z]" (in the calendar's zone, on
 * 1970-01-01).
 */
public final class DateTimeConverter {

    private DateTimeConverter() {
    }

    public static Date parseDate(String s) throws AdapterException {
        String t = s.trim();
        // A trailing Z is dropped and never moves the value to another zone, so "2020-05-01Z" and
        // "2020-05-01" give the same date.
        if (t.endsWith("Z")) {
            t = t.substring(0, t.length() - 1);
        }
        int y, m, d;
        // Range checks here only bound month and day; a day such as 31 in a 30-day month is left
        // to the non-lenient calendar below.
        if (t.length() == 10 && t.charAt(4) == '-' && t.charAt(7) == '-'
                && (y = digits(t, 0, 4)) >= 0 && (m = digits(t, 5, 2)) >= 1 && m <= 12
                && (d = digits(t, 8, 2)) >= 1 && d <= 31) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.clear();
            cal.setLenient(false);
            cal.set(y, m - 1, d);
            try {
                return new Date(cal.getTimeInMillis());
            } catch (IllegalArgumentException e) {
                // day beyond the month's end
            }
        }
        // Any text that fails the shape checks or the calendar's check ends here, reporting the
        // original untrimmed text.
        throw ErrorCodes.createException(524, new Object[] { s, "yyyy-MM-dd" });
    }

    /** Throws IllegalArgumentException if the text is not a time. */
    public static Time parseTime(String s, Calendar cal) {
        String t = s.trim();
        if (t.endsWith("Z")) {
            t = t.substring(0, t.length() - 1);
        }
        int h, m, sec = 0, ms = 0;
        // Only "HH:mm" or "HH:mm:ss…" shapes pass, so text of length 6 or 7 is refused.
        boolean ok = (t.length() == 5 || t.length() >= 8) && t.charAt(2) == ':'
            && (h = digits(t, 0, 2)) >= 0 && h < 24 && (m = digits(t, 3, 2)) >= 0 && m < 60;
        if (ok && t.length() > 5) {
            ok = t.charAt(5) == ':' && (sec = digits(t, 6, 2)) >= 0 && sec < 60;
            if (ok && t.length() > 8) {
                // n counts the fraction digits after the dot. Only the first three become
                // milliseconds, and the rest need only be digits: ".1234" gives 123.
                int n = t.length() - 9;
                ok = t.charAt(8) == '.' && n >= 1 && n <= 9 && (ms = digits(t, 9, Math.min(n, 3))) >= 0
                    && digits(t, 9, n) >= 0;
                // A short fraction is scaled up to milliseconds: ".5" reads ms=5, then two steps
                // give 500.
                for (int i = n; ok && i < 3; i++) {
                    ms *= 10;
                }
            }
        }
        if (!ok) {
            throw new IllegalArgumentException("Invalid time: " + s);
        }
        cal.clear();
        // Hour and minute are read again here because h and m are assigned only inside the
        // condition chain above.
        cal.set(1970, Calendar.JANUARY, 1, digits(t, 0, 2), digits(t, 3, 2), sec);
        cal.set(Calendar.MILLISECOND, ms);
        return new Time(cal.getTimeInMillis());
    }

    /**
     * "HH:mm:ss.SSS" of the time in the calendar's zone; buf is scratch
     * space (at least 12 chars are used).
     */
    public static String formatTime(long time, Calendar cal, char[] buf) {
        if (buf == null || buf.length < 12) {
            buf = new char[12];
        }
        cal.setTimeInMillis(time);
        put(buf, 0, cal.get(Calendar.HOUR_OF_DAY), 2);
        buf[2] = ':';
        put(buf, 3, cal.get(Calendar.MINUTE), 2);
        buf[5] = ':';
        put(buf, 6, cal.get(Calendar.SECOND), 2);
        buf[8] = '.';
        put(buf, 9, cal.get(Calendar.MILLISECOND), 3);
        return new String(buf, 0, 12);
    }

    private static void put(char[] buf, int pos, int value, int width) {
        // Fills from the right, so 7 at width 2 becomes "07". Digits beyond the width are dropped.
        for (int i = pos + width - 1; i >= pos; i--) {
            buf[i] = (char) ('0' + value % 10);
            value /= 10;
        }
    }

    /** The value of n decimal digits at pos, or -1. */
    private static int digits(String s, int pos, int n) {
        // At most nine digits are read by the callers, so v stays within int.
        if (pos + n > s.length()) {
            return -1;
        }
        int v = 0;
        for (int i = pos; i < pos + n; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            v = v * 10 + (c - '0');
        }
        return v;
    }
}
