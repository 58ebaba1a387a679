/*
 * Converts binary column values to and from Base64 text using the standard alphabet with '='
 * padding. Outgoing values, whether BinaryValue or raw byte arrays, go through encode and then
 * either into a DOM element via the inherited createElement or into a text buffer. Incoming values
 * are gathered from a StAX element's character events into a char buffer, decoded, and wrapped in
 * a BinaryValue. The two static lookup tables, built once in the static initializer, are the only
 * state, so the single shared instance carries no per-call data.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.types.BinaryValue;

class Base64Converter
    extends ValueCodec
{
    static String revision = "$Revision: #1 $";
    static ValueCodec instance = new Base64Converter();
    /**
     * Maps each 6-bit value 0..63 to its Base64 character: A-Z, then a-z, then 0-9, then '+' and
     * '/'.
     */
    private static final char[] encodeTable = new char[64];
    /**
     * Reverse of encodeTable, indexed by character code; covers codes 0..127, so decode must
     * range-check characters before indexing.
     */
    private static final byte[] decodeTable = new byte[128];

    static
    {
        int index = 0;
        for ( char ch = 'A'; ch <= 'Z'; ++ch )
            encodeTable[index++] = ch;
        for ( char ch = 'a'; ch <= 'z'; ++ch )
            encodeTable[index++] = ch;
        for ( char ch = '0'; ch <= '9'; ++ch )
            encodeTable[index++] = ch;
        encodeTable[index++] = '+';
        encodeTable[index++] = '/';
        
        // Fill with -1 first so any character outside the alphabet, '=' included, can be detected
        // as invalid after lookup.
        for ( int i = 0; i < decodeTable.length; ++i )
            decodeTable[i] = -1;
        for ( int i = 0; i < 64; ++i )
            decodeTable[encodeTable[i]] = (byte)i;
    }
    
    /**
     * Accepts a BinaryValue or a raw byte[]; any other type fails the cast with
     * ClassCastException.
     */
    final Element toElement( SforceAdapter context, 
                             SforceColumn    columnType, 
                             Object        value, 
                             Document      document )
        throws AdapterException
    {
        if ( value instanceof BinaryValue )
            value = ((BinaryValue)value).getBytes();
        byte[] buffer = (byte[])value;
        char[] chars = encode( buffer, buffer.length );
        return super.createElement( columnType, new String( chars ), document );
    }
    
    /**
     * Turns Base64 characters back into bytes, four characters at a time yielding up to three
     * bytes, and stops after the significant characters so padding produces no extra bytes.
     */
    private static byte[] decode( char[] encoded, int length )
        throws AdapterException
    {
        // The length is checked before padding is stripped, so "QUI" is rejected while "QUI=" is
        // accepted.
        if ( length % 4 != 0 )
            throw ErrorBuilder.badLengthError();
        // Strips every trailing '=', not only the usual one or two.
        while ( length > 0 && encoded[length - 1] == '=' )
            --length;
        // Every 4 significant characters give 3 bytes. For "QUI=", 3 characters remain after
        // stripping, and 3*3/4 = 2 bytes.
        int decodedLength = length * 3 / 4;
        byte[] result = new byte[decodedLength];
        int rx = 0;
        int wx = 0;
        while ( rx < length )
        {
            char c0 = encoded[rx++];
            char c1 = encoded[rx++];
            // A missing character in the last group is filled with 'A', which decodes to 0, so it
            // adds no bits to the bytes that are kept.
            char c2 = 'A';
            if ( rx < length )
                c2 = encoded[rx++];
            char c3 = 'A';
            if ( rx < length )
                c3 = encoded[rx++];

            // Checked before the table lookup, because decodeTable has only 128 entries.
            if ( c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127 )
                throw ErrorBuilder.badOffsetError();

            byte b0 = decodeTable[c0];
            byte b1 = decodeTable[c1];
            byte b2 = decodeTable[c2];
            byte b3 = decodeTable[c3];
            
            if ( b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0 )
                throw ErrorBuilder.badOffsetError();

            // Reassembles 24 bits: six bits from b0 plus the high two of b1, the low four of b1
            // plus the high four of b2, then the low two of b2 plus all six of b3.
            int w0 = (b0 << 2) | (b1 >>> 4);
            int w1 = ((b1 & 15) << 4) | (b2 >>> 2);
            int w2 = ((b2 & 3) << 6) | b3;
            
            result[wx++] = (byte)w0;
            // The final group writes only as many bytes as decodedLength allows; for "QUI=", w0
            // and w1 are stored and w2 is dropped.
            if ( wx < decodedLength )
                result[wx++] = (byte)w1;
            if ( wx < decodedLength )
                result[wx++] = (byte)w2;
        }
        return result;
    }

    /**
     * Emits four characters for every three input bytes (or part of three), treating missing bytes
     * as zero and replacing characters that carry no input bits with '='.
     */
    private static char[] encode( byte[] buffer, int length )
    {
        // Number of characters that carry real input bits, ceil(4n/3): n=1 gives 2, n=2 gives 3,
        // n=3 gives 4.
        int srcLimit = ((length << 2) + 2) / 3;
        // Output is always a multiple of four characters: n=1 or 2 gives 4, and n=4 gives 8.
        char[] chars = new char[((length + 2) / 3) << 2];
        int rp = 0;
        int wp = 0;
        while ( rp < length )
        {
            /*
             * Extract 24 bits from three bytes
             */
            int b0 = buffer[rp++] & 0xff;
            // Bytes past the end are taken as zero so the 6-bit split below works the same for a
            // short final group.
            int b1 = 0;
            int b2 = 0;
            if ( rp < length )
                b1 = buffer[rp++] & 0xff;
            if ( rp < length )
                b2 = buffer[rp++] & 0xff;

            /*
             * Split into four 6-bit bytes
             */
            int w0 = b0 >>> 2;
            int w1 = ((b0 & 3) << 4) | (b1 >>> 4);
            int w2 = ((b1 & 0xf) << 2) | (b2 >>> 6);
            int w3 = b2 & 0x3f;
            
            chars[wp++] = encodeTable[w0];
            chars[wp++] = encodeTable[w1];
            
            // For n=1 srcLimit is 2, so both the third and fourth characters become '='. For n=2
            // srcLimit is 3, so only the fourth does.
            chars[wp] = (char)(wp < srcLimit ? encodeTable[w2] : '=');
            ++wp;
            
            chars[wp] = (char)(wp < srcLimit ? encodeTable[w3] : '=');
            ++wp;
        }
        return chars;
    }

    /**
     * Collects every character event of the current element into one char array and then decodes
     * it. xmlBuffer is used as scratch space while the text fits; larger text switches to a
     * StringBuilder.
     */
    final Object readValue( XMLStreamReader reader, 
                            char[]          xmlBuffer, 
                            SforceColumn      columnType )
        throws XMLStreamException
    {
        // xsi:nil counts only when its value is exactly "true".
        String nillText = reader.getAttributeValue( "http://www.w3.org/2001/XMLSchema-instance", "nil" );
        boolean nil = nillText != null && nillText.equals( "true" );
        boolean expanding = false;
        char[] expandedBuffer = null;
        int textLength = 0;
        StringBuilder builder = null;

        // Events are consumed up to the element's END_ELEMENT even when the element is nil, so the
        // reader is always left on that end tag; events other than CHARACTERS are skipped.
        int event = reader.next();

        while ( event != XMLStreamReader.END_ELEMENT )
        {
            if ( event == XMLStreamReader.CHARACTERS )
            {
                int chunkLength = reader.getTextLength();
                int available = xmlBuffer.length - textLength;
                
                // A chunk that does not fit behind the text already gathered switches to
                // StringBuilder accumulation. Smaller chunks are copied straight into xmlBuffer at
                // the current end.
                if ( chunkLength > available )
                {
                    // A single chunk longer than the whole buffer gets a buffer of exactly its
                    // size, so it can be read in one call.
                    if ( chunkLength > xmlBuffer.length )
                    {
                        expandedBuffer = new char[chunkLength];
                        System.arraycopy( xmlBuffer, 0, expandedBuffer, 0, xmlBuffer.length );
                        xmlBuffer = expandedBuffer;
                    }

                    // On the first overflow, the text gathered so far is copied into the builder
                    // before xmlBuffer is reused from offset 0.
                    if ( ! expanding )
                    {
                        expanding = true;
                        builder = new StringBuilder( textLength + chunkLength );
                        builder.append( xmlBuffer, 0, textLength );
                    }

                    // The chunk is read at offset 0, overwriting the buffer start; this is
                    // harmless because earlier text now lives in the builder.
                    int chunkCount = reader.getTextCharacters( 0, xmlBuffer, 0, xmlBuffer.length );
                    // The buffer is at least chunkLength long here, so a full read is expected.
                    ErrorCodes.check( chunkCount == chunkLength, "Expecting STAX parser to return entire chunk" );
                    builder.append( xmlBuffer, 0, chunkCount );
                    // From here textLength is at least xmlBuffer.length, so available is zero or
                    // negative and every later non-empty chunk also takes this builder path.
                    textLength += chunkCount;
                }
                else
                    textLength += reader.getTextCharacters( 0, xmlBuffer, textLength, available );
            }
            
            event = reader.next();
        }
        
        // Checked only after the text has been consumed, so the reader position is the same for
        // nil and non-nil elements.
        if ( nil )
            return null;

        if ( expanding )
        {
            xmlBuffer = builder.toString().toCharArray();
            textLength = xmlBuffer.length;
        }

        byte[] decodedBuffer = null;

        try
        {
            decodedBuffer = decode( xmlBuffer, textLength );
        }
        catch ( AdapterException e )
        {
            // Decoding errors surface to the StAX caller as XMLStreamException carrying only the
            // message.
            throw new XMLStreamException( e.getMessage() );
        }
        
        return new BinaryValue( decodedBuffer, false );
    }

    final void appendValue( StringBuilder  buffer, 
                            Object         value )
    {
        // Text rendering of the value, with "<NULL>" for null and otherwise the same Base64 text
        // that toElement writes.
        if ( value == null )
            buffer.append( "<NULL>" );
        else
        {
            if ( value instanceof BinaryValue )
                value = ((BinaryValue)value).getBytes();
            byte[] rawBuffer = (byte[])value;
            char[] encodedBuffer = encode( rawBuffer, rawBuffer.length );
            buffer.append( new String( encodedBuffer ) );
        }
    }
}
