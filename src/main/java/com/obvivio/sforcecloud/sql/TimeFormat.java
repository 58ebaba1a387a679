package com.obvivio.sforcecloud.sql;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Timestamp text of a time in milliseconds: "yyyy-MM-dd HH:mm:ss.SSS" in
 * the local zone, the form java.sql.Timestamp.valueOf reads back.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(long millis) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(millis);
        return String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d", cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
    }
}
