/*
 * Converts int column values between element text and stored values, and writes them back as
 * decimal text.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.store.ValueFactory;

import java.math.BigDecimal;

class IntegerHandler extends ValueCodec
{
    static String revision = "$Revision: #1 $";

    static ValueCodec instance = new IntegerHandler();

    @Override
    final Object readValue(XMLStreamReader r, char[] text, SforceColumn fd)
            throws XMLStreamException
    {
        int length = readTextLength(r, text);
        if (length < 0)
            return null;
        // Parsing through BigDecimal accepts text such as 12.7 or 1E2; intValue drops the
        // fraction, giving 12 or 100, and keeps only the low 32 bits of larger numbers.
        return ValueFactory.fromInt(
                (new BigDecimal(text, 0, length)).intValue());
    }

    @Override
    final void appendString(StringBuilder buffer, Object value)
            throws AdapterException
    {
        int i = (Integer) value;
        buffer.append(Integer.toString(i));
        // Integer.MIN_VALUE alone is written as -2147483648.0.
        if (i == Integer.MIN_VALUE)
            buffer.append(".0");
    }

}
