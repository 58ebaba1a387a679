/*
 * Converts time-of-day column values: readValue trims any fractional seconds and parses the rest
 * against a GMT calendar, and appendString writes a Time's millis as time text followed by Z. Both
 * go through DateTimeConverter with one shared calendar.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.DateTimeConverter;

import java.sql.Time;
import java.util.GregorianCalendar;
import java.util.TimeZone;

class TimeHandler extends ValueCodec
{
    static String revision = "$Revision: #2 $";

    static ValueCodec instance = new TimeHandler();

    /**
     * Shared and mutable, so both methods lock on it while DateTimeConverter uses it.
     */
    private static GregorianCalendar gmtCalendar = new GregorianCalendar(
            TimeZone.getTimeZone("GMT"));

    // With this handler, the field is always Time

    @Override
    final Object readValue(XMLStreamReader r, char[] text, SforceColumn fd)
            throws XMLStreamException
    {
        int length = readTextLength(r, text);
        if (length < 0)
            return null;
        String field = new String(text, 0, length);
        int dotIndex = field.indexOf('.');
        // Everything from the first dot on is cut, so 10:15:30.250Z becomes 10:15:30; a dot at
        // index 0 is left in place.
        if (dotIndex > 0)
            field = field.substring(0, dotIndex);

        synchronized (gmtCalendar)
        {
            return DateTimeConverter.parseTime(field, gmtCalendar);
        }
    }

    @Override
    final void appendString(StringBuilder buffer, Object value)
            throws AdapterException
    {
        long time = ((Time) value).getTime();

        String s;
        synchronized (gmtCalendar)
        {
            s = DateTimeConverter.formatTime(time, gmtCalendar, new char[30]);
        }
        buffer.append(s);
        // The Z suffix marks the text as GMT, matching the calendar used to format it.
        buffer.append("Z");
    }

}
