/*
 * Reads a boolean column value from an element's text through the inherited readTextLength, which
 * fills the caller's buffer.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class BooleanConverter
    extends ValueCodec
{
    static String revision = "$Revision: #1 $";
    static ValueCodec instance = new BooleanConverter();

    final Object readValue( XMLStreamReader reader, 
                            char[]          xmlBuffer, 
                            SforceColumn      columnType )
        throws XMLStreamException
    {
        int textLength = super.readTextLength( reader, xmlBuffer );
        // A negative length from readTextLength is returned as a null value.
        if ( textLength < 0 )
            return null;
        // Only text of exactly four characters beginning with lower-case 't' gives TRUE: "true"
        // and "tree" give TRUE, while "TRUE", "1" and "t" give FALSE.
        boolean flag = textLength == 4 && xmlBuffer[0] == 't';
        return flag ? Boolean.TRUE : Boolean.FALSE;
    }
}
