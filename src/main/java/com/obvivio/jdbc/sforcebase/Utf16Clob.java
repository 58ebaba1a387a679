/*
 * Stores clob characters in a UtilTempBuffer as two bytes each, high byte first, so 1-based
 * character position n lives at bytes (n-1)*2 and (n-1)*2+1. The buffer is either supplied or
 * filled by encoding everything a Reader yields; reads, writes, search, truncate and length all
 * convert between character counts and byte offsets with that factor of two, and buffer failures
 * are rethrown through the error factory.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.ByteStore;
import com.obvivio.sforceutil.CharByteConverter;
import com.obvivio.sforceutil.SforceException;
import com.obvivio.sforceutil.UtilTempBuffer;

import java.io.Reader;
import java.sql.SQLException;

/**
 * Baseline implementation for the AbstractClob object.  Characters are
 * stored in a UtilTempBuffer as big-endian byte pairs.
 *
 */

public class Utf16Clob extends AbstractClob {

    private static String footprint = "$Revision: #1 $";
    private UtilTempBuffer buffer;

    /**
     * Utf16Clob [constructor]
     *
     */

    public Utf16Clob (SqlExceptionGenerator gen, UtilTempBuffer buffer) throws SQLException {
        super(gen);
        this.buffer = buffer;
    }


    /**
     * [constructor]
     *
     * Copies everything the reader supplies into a new buffer.
     */

    public Utf16Clob (SqlExceptionGenerator gen, Reader src) throws SQLException {
        super(gen);

        try {
            /*
             * Create the tempbuffer
             */

            buffer = new ByteStore(2, 16);
            int size = 1024;
            char[] chars = new char[size];
            // Twice the char array's size, since each character becomes two bytes.
            byte[] buf = new byte[size << 1];

            int read;
            long offset = 0;

            /*
             * Transfer whatever is in the stream to the tempbuffer
             */

            read = src.read(chars);
            while (read != -1) {

                int toWrite = 0;
                for (int i = 0; i < read; i++) {
                    // Splits the char into its high then low byte; 'A' (0x0041) becomes 0x00 then
                    // 0x41.
                    buf[toWrite++] = (byte)((chars[i] >>> 8) & 0x0ff);
                    buf[toWrite++] = (byte)(chars[i] & 0x0ff);
                }

                buffer.writeRange(offset, buf, 0, toWrite);

                offset += toWrite;
                read = src.read(chars);
            }
        }
        catch (Exception e) {
            throw gen.wrapException(e);
        }
    }


    /**
     * isSeekable
     *
     */

    public boolean isSeekable () {
        return true;
    }


    /**
     * position
     *
     */

    public long position (String pattern, long offset) throws SQLException {

        // Works entirely in byte offsets: len is the content size in bytes and offset becomes
        // 0-based, so character position 3 maps to byte 4.
        long len = length() * 2;
        offset = (offset - 1) * 2;
        long length = pattern.length();
        long patternIndex = 0;
        char marked;

        byte[] buf = new byte[2];
        char targetItem;
        long markedIndex = offset;

        try {
            while (patternIndex < length) {

                if (offset == len) {
                    return -1;
                }

                /*
                 * Extract and advance pattern position
                 */

                marked = pattern.charAt((int)patternIndex++);

                buffer.readRange(offset, buf, 0, 2);
                offset += 2;

                // Rebuilds the stored char from its two bytes; adding 256 and taking the remainder
                // turns a signed byte such as -1 into 255 before shifting.
                if (marked != (char)(((buf[0] + 256) % 256 << 8) + (((buf[1] + 256) % 256)))) {
                    patternIndex = 0;
                    marked = pattern.charAt((int)patternIndex++);

                    /*
                     * Restart one character after the last mark
                     */

                    offset = markedIndex + 2;
                    do {
                        if (offset >= len)
                            return -1;
                        buffer.readRange(offset, buf, 0, 2);
                        offset += 2;
                        targetItem = (char)(((buf[0] + 256) % 256 << 8) + (((buf[1] + 256) % 256)));
                    } while (marked != targetItem);

                    markedIndex = offset - 2;
                }
            }
        }
        catch (Exception e) {
            throw errorFactory.wrapException(e);
        }

        /*
         * markedIndex is a byte offset - convert it to a 1-based character position
         */

        return markedIndex / 2 + 1;
    }


    /**
     * getChars
     *
     */

    public int getChars (char[] source, int start, long offset, int length) throws SQLException {

        try {
            byte[] buf = new byte[length << 1];

            // Asks for length characters as length*2 bytes starting at the 0-based byte offset;
            // the buffer may return fewer.
            int read = buffer.readRange((offset-1) * 2, buf, 0, length << 1);
            for (int i = 0; i < read; i+=2) {
                source[start++] = (char)((buf[i] & 0x0ff) << 8 | (buf[i+1] & 0x0ff));
            }

            // Converts the byte count back to characters.
            return read / 2;
        }
        catch (Exception e) {
            throw errorFactory.wrapException(e);
        }
    }


    /**
     * setChars
     *
     */

    public int setChars (long offset, char[] target, int start, int length) throws SQLException {

        try {
            byte[] b = CharByteConverter.encode(target, start, length);
            // Writes at the byte offset for the 1-based position and halves the byte count written
            // to report characters.
            return buffer.writeRange((offset-1) * 2, b, 0, b.length) / 2;
        }
        catch (SforceException airo) {
            throw errorFactory.wrapException(airo);
        }
    }


    /**
     * truncate
     *
     */

    public void truncate (long offset) throws SQLException {

        try {
            buffer.truncate(offset * 2);
        }
        catch (SforceException airo) {
            throw errorFactory.wrapException(airo);
        }
    }


    /**
     * length
     *
     */

    public long length () throws SQLException {
        // Byte length halved gives the character count.
        return buffer.getLength() / 2;
    }


    /**
     * flush
     *
     */

    public void flush () throws SQLException {

        try {
            buffer.setReadOnly(true);
        }
        catch (SforceException airo) {
            throw errorFactory.wrapException(airo);
        }

    }

}
