/*
 * Wraps a BinaryStream so that each read or write reaches it as a series of calls of at most
 * chunkSize bytes, with the array index and stream offset advanced by the count each call returns;
 * every other operation is inherited from DelegatingBlob as a straight pass-through.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

/**
 * Chunks any particular blob operation into manageable chunks.
 *
 */

public class ChunkedBlob extends DelegatingBlob {

    private static String footprint = "$Revision: #1 $";
    /**
     * Largest byte count handed to the delegate in one call.
     */
    private int chunkSize;

    public ChunkedBlob (int chunkSize, BinaryStream blob, SqlExceptionGenerator factory) {
        super(blob, factory);
        this.chunkSize = chunkSize;
    }

    /*
     * remaining
     *
     */

    public long remaining () {
        return 0;
    }

    /**
     * write
     *
     */

    public int write (byte[] source, int start, long offset, int length)
        throws SQLException {

        int remaining = length;
        int anticipatedLength = remaining;
        int amount;

        while (remaining > 0) {

            // Request min(chunkSize, remaining): with chunkSize 1000 and length 2500 the calls ask
            // for 1000, 1000 and 500 when each moves its full amount.
            amount = chunkSize;
            if (remaining < chunkSize)
                amount = remaining;

            int actual = delegate.write(source, start, offset, amount);
            remaining -= actual;
            start += actual;
            offset += actual;
        }

        return anticipatedLength;
    }


    /**
     * read
     *
     */

    public int read (long offset, byte[] target, int start, int length) throws SQLException {

        int remaining = length;
        int anticipatedLength = remaining;
        int amount;

        while (remaining > 0) {

            amount = chunkSize;
            if (remaining < chunkSize) amount = remaining;

            int actual = delegate.read(offset, target, start, amount);
            remaining -= actual;
            start += actual;
            offset += actual;
        }

        return anticipatedLength;
    }


}
