/*
 * Codec for double columns, shared through one static instance. readValue turns XML text into a
 * stored double. appendString writes a plain decimal that always has a point. toElement refuses
 * infinities before passing the value on to the base codec.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.store.ValueFactory;

import java.math.BigDecimal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DoubleHandler extends ValueCodec
{
    static String revision = "$Revision: #1 $";

    static ValueCodec instance = new DoubleHandler();

    @Override
    final Object readValue(XMLStreamReader r, char[] text, SforceColumn fd)
            throws XMLStreamException
    {
        int length = readTextLength(r, text);
        // A negative length from readTextLength means a null value. Otherwise the text is parsed
        // and its raw bit pattern is handed to ValueFactory.
        if (length < 0)
            return null;
        Double value = Double.parseDouble(new String(text, 0, length));
        return ValueFactory.fromDoubleBits(Double.doubleToLongBits(value));
    }

    @Override
    final void appendString(StringBuilder buffer, Object value)
            throws AdapterException
    {
        double d = (Double) value;
        String s = String.valueOf(d);
        // Scientific notation is expanded. For example, 1.0E10 becomes 10000000000, and the check
        // below then adds .0 to give 10000000000.0, while 5.0E-5 becomes 0.000050.
        if (s.indexOf('E') != -1)
            s = BigDecimal.valueOf(d).toPlainString();
        buffer.append(s);
        if (s.indexOf('.') == -1)
            buffer.append(".0");
    }

    @Override
    final Element toElement(SforceAdapter adapter, SforceColumn fd,
            Object value, Document document) throws AdapterException
    {
        double d = (Double) value;
        if (d == Double.POSITIVE_INFINITY || d == Double.NEGATIVE_INFINITY)
            throw ErrorBuilder.badObjectError(Double.valueOf(d));
        return super.toElement(adapter, fd, value, document);
    }

}
