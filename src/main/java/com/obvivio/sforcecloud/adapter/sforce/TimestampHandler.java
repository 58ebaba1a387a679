/*
 * Codec for timestamp columns, shared through one static instance. readValue parses XML date-time
 * text into a java.sql.Timestamp. appendString and formatMillis write millisecond ISO text in UTC,
 * and appendDefault writes a DATETIMEVALUE expression. toElement and appendTyped reject values
 * below millisecond precision before passing the rest to the base codec.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.error.AdapterException;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TimestampHandler extends ValueCodec
{
    static String revision = "$Revision: #1 $";

    static ValueCodec instance = new TimestampHandler();

    /**
     * Created for each instance in the constructor. A DatatypeConfigurationException there becomes
     * a RuntimeException, which for the static instance surfaces during class initialisation.
     */
    private DatatypeFactory datatypeFactory;

    /**
     * A single formatter shared by every caller and set to GMT by the static block.
     * SimpleDateFormat keeps mutable state, so appendString locks on it.
     */
    private static SimpleDateFormat isoDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static
    {
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    TimestampHandler()
    {
        try
        {
            datatypeFactory = DatatypeFactory.newInstance();
        }
        catch (DatatypeConfigurationException dce)
        {
            throw new RuntimeException(dce.getMessage());
        }
    }

    @Override
    final Object readValue(XMLStreamReader r, char[] text, SforceColumn fd)
            throws XMLStreamException
    {
        int length = readTextLength(r, text);
        if (length < 0)
            return null;
        String s = new String(text, 0, length);
        // The text is read as an xsd:dateTime, and any offset in it is applied when the epoch
        // millis are computed. Malformed text makes newXMLGregorianCalendar throw
        // IllegalArgumentException.
        long millis = datatypeFactory.newXMLGregorianCalendar(s)
                .toGregorianCalendar().getTimeInMillis();
        return new java.sql.Timestamp(millis);
    }

    @Override
    final void appendString(StringBuilder buffer, Object value)
            throws AdapterException
    {
        synchronized (isoDateFormat)
        {
            buffer.append(isoDateFormat.format(value));
        }
    }

    @Override
    final void appendDefault(StringBuilder buffer, Object value)
            throws AdapterException
    {
        // Renders whole UTC seconds only, dropping milliseconds, inside a DATETIMEVALUE('...')
        // expression.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        String s = fmt.format(value);
        buffer.append("DATETIMEVALUE('");
        buffer.append(s);
        buffer.append("')");
    }

    static String formatMillis(long millis)
    {
        Timestamp t = new Timestamp(millis);
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(t);
    }

    @Override
    final Element toElement(SforceAdapter adapter, SforceColumn fd,
            Object value, Document document) throws AdapterException
    {
        Timestamp t = (Timestamp) value;
        // Only whole-millisecond timestamps pass. Nanos of 123000000 leave a remainder of 0 and
        // are accepted, while 123456789 leaves 456789 and is rejected.
        if (t.getNanos() % 1000000 != 0)
            throw ErrorBuilder.badCountError();
        // Render the timestamp as an XML date-time in UTC
        GregorianCalendar g = new GregorianCalendar();
        TimeZone z = TimeZone.getTimeZone("UTC");
        g.setTimeZone(z);
        g.setTimeInMillis(((java.sql.Timestamp) value).getTime());
        String v = datatypeFactory.newXMLGregorianCalendar(g).toXMLFormat();
        return super.toElement(adapter, fd, v, document);
    }

    @Override
    final void appendTyped(SforceAdapter adapter, SforceColumn fd,
            StringBuilder buffer, Object value) throws AdapterException
    {
        Timestamp t = (Timestamp) value;
        if (t.getNanos() % 1000000 != 0)
            throw ErrorBuilder.badCountError();

        super.appendTyped(adapter, fd, buffer, value);
    }

    @Override
    final void appendValue(StringBuilder b, Object v)
    {
        if (v == null)
            b.append("<NULL>");
        else try
        {
            appendString(b, v);
        }
        catch (AdapterException ae)
        {
        }
    }
}
