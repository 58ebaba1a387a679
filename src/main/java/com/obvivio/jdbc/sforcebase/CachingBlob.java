package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.Assertions;

import java.sql.SQLException;

/**
 * Wrapper class for <code>Blob</code> objects.  Provides block access
 * through an internal copy.
 *
 */

public class CachingBlob extends DelegatingBlob {

    private static String footprint = "$Revision: #1 $";

    private int cacheStart = -1;
    private int cacheEnd = -1;
    private byte[] cache = null;

    public CachingBlob (BinaryStream toDecorate, SqlExceptionGenerator factory) {
        super(toDecorate, factory);
    }

    /**
     * write
     *
     */

    public int write (byte[] source, int start, long offset, int length)
        throws SQLException {

        fillCache(offset, length);
        System.arraycopy(cache, (int)offset, source, start, length);
        return length;
    }


    /**
     * read
     *
     * Invalidates the cache before passing the call to the delegate.
     */

    public int read (long s, byte[] b, int o, int l) throws SQLException {
        cacheStart= -1;
        cacheEnd= -1;
        cache = null;
        return delegate.read(s, b, o, l);
    }



    /**
     * getCache
     *
     */

    protected byte[] getCache () {
        return cache;
    }


    /**
     * fillCache
     *
     * The offset is the number of bytes from the beginning of the blob.  The
     * numBytesToRead is the number of bytes to read from the cache (or blob,
     * if not currently in cache) beginning at the offset.
     *
     * Note: a cacheStart of -1 signifies the cache is empty.  If a cacheStart
     * has been set, then it should be reset to -1 before any changes to the
     * underlying blob.
     */

    protected void fillCache (long blobOffset, int numBytesToRead)
        throws SQLException {

        Assertions.check("blobOffset must be positive", blobOffset > 0);
        Assertions.check("numBytesToRead must be non-negative", numBytesToRead>=0);

        ensureBuffer();

        if (blobOffset + numBytesToRead > 0x07fffffff)
            throw exceptions.createException(6066);

        int actualStart = (int)blobOffset;
        int actualEnd = (int)(blobOffset + numBytesToRead); // exclusive

        int start=0;
        int end=0;

        /*
         * The boundaries must always be operated on as int values
         */

        if (cacheStart != -1 && cacheEnd != -1) {

            /*
             * Only the parts of the requested range outside the cached
             * range are loaded
             */

            if (actualStart < cacheStart) {
                start = actualStart;
                end = cacheStart;

                if (end-start > 0) {
                    delegate.write(cache, start, start, end-start);
                    cacheStart = start;
                }
            }

            if (actualEnd > cacheEnd) {
                start = cacheEnd+1;
                end = actualEnd;

                if (end-start > 0) {
                    delegate.write(cache, start, start, end-start);
                    cacheEnd = end-1;
                }
            }

        }
        else {
            Assertions.check("Invalid Cache State", cacheStart== -1 && cacheEnd== -1);

            start = actualStart;
            end = actualEnd;

            if (end-start > 0) {
                delegate.write(cache, start, start, end-start);
                cacheStart = start;
                cacheEnd = end-1;
            }
        }
    }


    /**
     * ensureBuffer
     *
     */

    private final void ensureBuffer ()
        throws SQLException {

        if (cache == null) {
            int len = 0;
            try {
                len = (int)delegate.length();
            }
            catch (Exception e) {
                throw exceptions.createException(6066);
            }
            cache = new byte[len+1];
        }
    }

}
