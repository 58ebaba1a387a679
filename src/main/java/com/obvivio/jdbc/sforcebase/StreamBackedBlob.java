/*
 * Implements BinaryStream over a UtilTempBuffer, either one supplied by the caller or one filled
 * by copying an InputStream to its end. Offsets taken from callers are 1-based and shifted to the
 * buffer's 0-based positions, skip searches the buffer byte by byte for a pattern, and buffer
 * failures are rethrown through the exception generator.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.ByteStore;
import com.obvivio.sforceutil.SforceException;
import com.obvivio.sforceutil.UtilTempBuffer;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * Baseline implementation for the BinaryStream object, backed by a
 * UtilTempBuffer.
 *
 */

public class StreamBackedBlob extends BinaryStream {

    private static String footprint = "$Revision: #1 $";
    /**
     * Backing store for all content; length() reports its current length.
     */
    private UtilTempBuffer buffer;

    /**
     * StreamBackedBlob [constructor]
     *
     */

    public StreamBackedBlob (SqlExceptionGenerator gen, UtilTempBuffer buffer) throws SQLException {
        super(gen);
        this.buffer = buffer;
    }

     /**
      * Constructor [StreamBackedBlob]
      *
      * Copies the whole stream into a new buffer.
      */

     public StreamBackedBlob (SqlExceptionGenerator gen, InputStream src) throws SQLException {
         super(gen);

         try {
             /*
              * Create the tempbuffer
              */

             buffer = new ByteStore(2048);

             byte[] b = new byte[1024];
             int read;
             long offset = 0;

             /*
              * Transfer whatever is in the stream to the tempbuffer
              */

             read = src.read(b);
             // read returns -1 at end of stream; each chunk is appended at offset, the running
             // total of bytes copied so far.
             while (read != -1) {

                 buffer.writeRange(offset, b, 0, read);

                 offset += read;
                 read = src.read(b);
             }
         }
         catch (Exception re) {
             // Any failure, including an IOException from the source, is wrapped by the generator
             // and thrown.
             throw gen.wrapException(re);
         }
     }

    /**
     * isLengthKnown
     *
     */

    public boolean isLengthKnown () {
        return true;
    }


    /**
     * skip
     *
     */

    public long skip (byte[] pattern, long position) throws SQLException {
        // Finds the first occurrence of pattern at or after the 1-based position and returns its
        // 1-based start, or -1 if the end is reached first. For content abcab, pattern ca and
        // position 1, the first mismatch rescans from index 1, finds c at index 2, matches a at 3
        // and returns 3. An empty pattern returns position unchanged.
        long len = length();

        position--;
        int numBytesInPattern = pattern.length;
        int patternIndex = 0;
        long markedPosition = position;
        byte searchItem;

        try {
            while (patternIndex < numBytesInPattern) {

                if (position == len) {
                    return -1;
                }

                searchItem = pattern[patternIndex++];

                // On a mismatch the pattern restarts: scan from one past the current candidate
                // start for its first byte, which becomes the new candidate.
                if (searchItem != buffer.readByte(position++)) {

                    patternIndex = 0;
                    searchItem = pattern[patternIndex++];

                    position = markedPosition+1;

                    byte currentByte;
                    do {
                        if (position == len)
                            return -1;

                        currentByte = buffer.readByte(position++);
                    } while (searchItem != currentByte);

                    markedPosition = position-1;
                }
            }
        }
        catch (Exception e) {
            throw exceptions.wrapException(e);
        }

        return markedPosition+1;
    }


    /**
     * write
     *
     */

    public int write (byte[] source, int start, long offset, int length) throws SQLException {

        try {
            // offset is 1-based, so offset-1 is the buffer position.
            return buffer.readRange(offset-1, source, start, length);
        }
        catch (SforceException e) {
            throw exceptions.wrapException(e);
        }
    }


    /**
     * read
     *
     */

    public int read (long offset, byte[] target, int start, int length) throws SQLException {

        try {
            return buffer.writeRange(offset-1, target, start, length);
        }
        catch (SforceException airo) {
            throw exceptions.wrapException(airo);
        }
    }


    /**
     * setPosition
     *
     */

    public void setPosition (long p) throws SQLException {

        try {
            buffer.truncate(p);
        }
        catch (SforceException airo) {
            throw exceptions.wrapException(airo);
        }
    }


    /**
     * length
     *
     */

    public long length () throws SQLException {
        return buffer.getLength();
    }


    /**
     * close
     *
     */

    public void close () throws SQLException {

        try {
            buffer.setMaxPages(1);
        }
        catch (SforceException airo) {
            throw exceptions.wrapException(airo);
        }
    }

}
