/*
 * Converts decimal column values between XML text and BigDecimal while enforcing the column's
 * scale. Reading rounds surplus fractional digits half-even down to the column scale. Writing,
 * either as a DOM element through the inherited toElement or as text through appendTyped, first
 * rejects values whose scale exceeds the column's via validateScale. appendString renders plain
 * notation that always shows a decimal point.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.math.BigDecimal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.store.ValueFactory;

class DecimalConverter
    extends ValueCodec
{
    static String revision = "$Revision: #1 $";
    static ValueCodec instance = new DecimalConverter();

    final Object readValue( XMLStreamReader reader, 
                            char[]          xmlBuffer, 
                            SforceColumn      columnType )
        throws XMLStreamException
    {
        int textLength = super.readTextLength( reader, xmlBuffer );
        // A negative length from readTextLength is returned as null.
        if ( textLength < 0 )
            return null;
        // Parses directly from the filled buffer; text that is not a number makes the BigDecimal
        // constructor throw NumberFormatException.
        BigDecimal value = new BigDecimal( xmlBuffer, 0, textLength );
        int valueScale = columnType.getScale();
        // Only a larger scale is reduced, and a smaller one is kept. With column scale 2, 1.235
        // becomes 1.24, 1.245 also becomes 1.24, and 1.5 stays 1.5.
        if ( value.scale() > valueScale )
            value = value.setScale( valueScale, BigDecimal.ROUND_HALF_EVEN );
        return ValueFactory.fromDecimal( value );
    }

    /**
     * Plain notation avoids exponents, and a missing point gets ".0": 100 and 1E+3 become "100.0"
     * and "1000.0", while 2.50 stays "2.50".
     */
    final void appendString( StringBuilder  buffer, 
                             Object         value )
        throws AdapterException
    {
        String text = ((BigDecimal)value).toPlainString();
        buffer.append( text );
        if ( text.indexOf( '.' ) == -1 )
            buffer.append( ".0" );
    }

    /**
     * Returns the value unchanged when its scale fits. Unlike reading, it never rounds: with
     * column scale 2, 1.234 is rejected through badObjectError while 1.2 passes.
     */
    final Object validateScale( SforceAdapter context, 
                                SforceColumn    columnType, 
                                Object        value )
        throws AdapterException
    {
        BigDecimal decimal = (BigDecimal)value;
        int maximumScale = columnType.getScale();
        if ( decimal.scale() > maximumScale )
            throw ErrorBuilder.badObjectError( decimal );
        return value;
    }

    /**
     * Validation runs first, so an over-scaled value fails before the inherited element
     * construction begins.
     */
    @Override
    final Element toElement( SforceAdapter context, 
                             SforceColumn    columnType, 
                             Object        value, 
                             Document      document )
        throws AdapterException
    {
        return super.toElement( context, 
                                columnType, 
                                validateScale( context, columnType, value ), 
                                document );
    }

    /**
     * The text form goes through the same scale check, then appendString's formatting.
     */
    @Override
    final void appendTyped( SforceAdapter context, 
                            SforceColumn    columnType,
                            StringBuilder buffer, 
                            Object        value )
        throws AdapterException
    {
        appendString( buffer, validateScale( context, columnType, value ) );
    }
}
