/*
 * Decorates an AbstractClob so that getChars and setChars reach it as a series of calls of at most
 * chunkSize characters; each call's returned count advances both the array index and the clob
 * offset before the next request.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

/**
 * Chunks any particular clob operation into manageable chunks.
 *
 */

public class ChunkedClob extends DelegatingClob {

    private static String footprint = "$Revision: #1 $";
    /**
     * Largest number of characters passed to the delegate per call.
     */
    private int chunkSize;

    /**
     * ChunkedClob [constructor]
     *
     */

    public ChunkedClob (int chunkSize, AbstractClob toDecorate, SqlExceptionGenerator exceptions) {
        super(toDecorate, exceptions);
        this.chunkSize = chunkSize;
    }


    /**
     * getChars
     *
     */

    public int getChars (char[] array, int arrayStart, long clobOffset, int numCharsToRead)
        throws SQLException {

        int remaining = numCharsToRead;
        int anticipatedLength = remaining;
        int amount;

        while (remaining > 0) {

            amount = chunkSize;
            if (remaining < chunkSize) {
                amount = remaining;
            }

            // Advancing by the delegate's count rather than by amount lets a short transfer resume
            // at the first character it did not reach.
            int actual = delegate.getChars(array, arrayStart, clobOffset, amount);
            remaining -= actual;
            arrayStart += actual;
            clobOffset += actual;
        }

        // The caller gets the requested count back, not a total of what the delegate returned.
        return anticipatedLength;
    }


    /**
     * setChars
     *
     */

    public int setChars (long clobOffset, char[] array, int arrayStart, int numCharsToWrite)
        throws SQLException {

        int remaining = numCharsToWrite;
        int anticipatedLength = remaining;
        int amount;

        while (remaining > 0) {

            amount = chunkSize;
            if (remaining < chunkSize) {
                amount = remaining;
            }

            int actual = delegate.setChars(clobOffset, array, arrayStart, amount);
            remaining -= actual;
            arrayStart += actual;
            clobOffset += actual;
        }

        return anticipatedLength;
    }


    /**
     * getMaxLength
     *
     */

    public long getMaxLength () {
        return 0;
    }

}
