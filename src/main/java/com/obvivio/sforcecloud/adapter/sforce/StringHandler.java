/*
 * Converts text values between the engine and the web service. It reads string elements from a
 * StAX XML stream, and it writes values as single-quoted query literals, double-quoted CSV cells
 * or URL-encoded parameter text. The handler keeps no state, so the one shared instance serves
 * every caller.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.store.ValueFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Codec for text fields: SOQL string literals, CSV cells of bulk uploads
 * and report URL parameters.
 */
class StringHandler extends ValueCodec
{
    static ValueCodec instance = new StringHandler();

    /**
     * The xsi:nil attribute is read before the loop because StAX exposes attributes only while the
     * reader sits on the start element. The loop appends every text and CDATA event up to the
     * first end element, because one element's text can arrive in several events. It leaves the
     * reader positioned on that end element.
     */
    @Override
    final Object readValue(XMLStreamReader r, char[] text, SforceColumn fd)
            throws XMLStreamException
    {
        // text fields can be longer than the shared buffer
        String nil = r.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
        StringBuilder sb = new StringBuilder();
        for (int event = r.next(); event != XMLStreamReader.END_ELEMENT; event = r.next())
        {
            if (event == XMLStreamReader.CHARACTERS || event == XMLStreamReader.CDATA)
                sb.append(r.getText());
        }
        // A nil element still has its content consumed above, so the stream stays in step and only
        // the value is dropped. Only the exact text true counts as nil.
        if (nil != null && nil.equals("true"))
            return null;
        return ValueFactory.fromString(sb.toString());
    }

    /**
     * Wraps the text in single quotes and backslash-escapes quotes, backslashes, newline, carriage
     * return and tab. For example, O'Ne followed by a tab and il becomes 'O\'Ne\til'. The value
     * must not be null, since its toString is called.
     */
    @Override
    final void appendString(StringBuilder buffer, Object value)
            throws AdapterException
    {
        String s = value.toString();
        buffer.append('\'');
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '\'':
            case '\\':
            case '"':
                buffer.append('\\').append(c);
                break;
            case '\n':
                buffer.append("\\n");
                break;
            case '\r':
                buffer.append("\\r");
                break;
            case '\t':
                buffer.append("\\t");
                break;
            default:
                buffer.append(c);
            }
        }
        buffer.append('\'');
    }

    // a cell of a bulk CSV batch
    @Override
    final void appendTyped(SforceAdapter adapter, SforceColumn field, StringBuilder builder, Object value)
            throws AdapterException
    {
        // Each double quote in the cell is doubled and the cell is wrapped in double quotes, so 4"
        // bolt is written as "4"" bolt". Commas and line breaks stay inside the quotes.
        builder.append('"').append(value.toString().replace("\"", "\"\"")).append('"');
    }

    // a report filter value in the export URL
    @Override
    final void appendTyped(SforceAdapter adapter, StringBuilder builder, Object value)
            throws AdapterException
    {
        try
        {
            // URLEncoder with UTF-8 turns spaces into plus signs and reserved characters into
            // percent escapes, so a b&c becomes a+b%26c.
            builder.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            builder.append(value.toString());
        }
    }
}
