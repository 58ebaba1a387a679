/*
 * Converts date column values: readValue parses element text into a millisecond date value, while
 * the append methods write a Date as plain yyyy-MM-dd, as a DATEVALUE expression, or in the
 * adapter's own date format. The static instance field holds a shared handler.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.DateTimeConverter;
import com.obvivio.sforcecloud.sql.store.ValueFactory;

import java.sql.Date;
import java.text.SimpleDateFormat;

class DateHandler extends ValueCodec
{
    static String revision = "$Revision: #2 $";

    /**
     * Shared across calls; SimpleDateFormat is not thread-safe, so both methods below that use it
     * lock on it.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");

    static ValueCodec instance = new DateHandler();

    @Override
    final Object readValue(XMLStreamReader r, char[] text, SforceColumn fd)
            throws XMLStreamException
    {
        int length = readTextLength(r, text);
        // A negative length from readTextLength means no value, returned as null.
        if (length < 0)
            return null;
        String rep = new String(text, 0, length);
        Date date;
        try
        {
            date = DateTimeConverter.parseDate(rep);
        }
        catch (AdapterException ex)
        {
            // Only the message survives the conversion to XMLStreamException.
            throw new XMLStreamException(ex.getMessage());
        }
        return ValueFactory.fromDateMillis(date.getTime());
    }

    @Override
    final void appendDefault(StringBuilder buffer, Object value)
            throws AdapterException
    {
        // Object parameter is a Date
        synchronized (dateFormat)
        {
            String s = dateFormat.format(value);
            // Yields DATEVALUE('yyyy-MM-dd') with the date's digits in place of the pattern
            // letters.
            buffer.append("DATEVALUE('");
            buffer.append(s);
            buffer.append("')");
        }
    }

    @Override
    final void appendString(StringBuilder buffer, Object value)
            throws AdapterException
    {
        // Object parameter is a Date
        synchronized (dateFormat)
        {
            buffer.append(dateFormat.format(value));
        }
    }

    @Override
    final void appendTyped(SforceAdapter adapter, StringBuilder b, Object value)
            throws AdapterException
    {
        // Object parameter is a Date
        b.append((adapter.getDateFormat()).format(value));
    }
}
