/*
 * Converts long column values between element text and stored values, writing values outside the
 * range -2147483647 to 2147483647 with a trailing .0.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.store.ValueFactory;

import java.math.BigDecimal;

class LongHandler extends ValueCodec
{
    static String revision = "$Revision: #1 $";

    static ValueCodec instance = new LongHandler();
    static final long maxInt = 2147483647L;
    static final long minInt = -2147483647L;

    @Override
    final Object readValue(XMLStreamReader r, char[] text, SforceColumn fd)
            throws XMLStreamException
    {
        int length = readTextLength(r, text);
        if (length < 0)
            return null;
        // BigDecimal parsing accepts fractional or exponent text; longValue drops the fraction, so
        // 42.9 reads as 42.
        return ValueFactory.fromLong(
                (new BigDecimal(text, 0, length)).longValue());
    }

    @Override
    final void appendString(StringBuilder buffer, Object value)
            throws AdapterException
    {
        long i = (Long) value;
        buffer.append(Long.toString(i));
        boolean fixup = false;
        // Example: 3000000000 is written as 3000000000.0 and -2147483648 as -2147483648.0, while
        // 2147483647 stays as it is.
        if (i > 2147483647L)
            fixup = true;
        else if (i < -2147483647L)
            fixup = true;
        if (fixup)
            buffer.append(".0");
    }

}
