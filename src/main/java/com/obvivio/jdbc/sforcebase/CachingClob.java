package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.Assertions;

import java.sql.SQLException;

/**
 * Wrapper class for <code>Clob</code> objects.  Provides character-centered
 * access through an internal cache.
 *
 */

public class CachingClob extends DelegatingClob {

    private static String footprint = "$Revision: #1 $";
    private int cacheStart = -1;
    private int cacheEnd = -1;
    private char[] cache = null;

    /**
     * CachingClob
     *
     */

    public CachingClob (AbstractClob toDecorate, SqlExceptionGenerator factory) {
        super(toDecorate, factory);
    }


    /**
     * getChars
     *
     */

    public int getChars (char[] array, int arrayStart, long clobOffset, int numCharsToRead)
        throws SQLException {
        fillCache(clobOffset, numCharsToRead);
        System.arraycopy(cache, (int)clobOffset, array, arrayStart, numCharsToRead);
        return numCharsToRead;
    }


    /**
     * setChars
     *
     */

    public int setChars (long clobOffset, char[] array, int arrayStart, int numCharsToWrite)
        throws SQLException {

        cacheStart = -1;
        cacheEnd = -1;
        cache = null;
        return delegate.setChars(clobOffset, array, arrayStart, numCharsToWrite);
    }


    /**
     * getCache
     *
     */

    protected char[] getCache () {
        return cache;
    }


    /**
     * fillCache
     *
     * The offset is the number of characters from the beginning of the clob.  The
     * numCharsToRead is the number of characters to read from the cache (or clob,
     * if not currently in cache) beginning at the offset.
     *
     * Note: a cacheStart of -1 signifies the cache is empty.  If a cacheStart
     * has been set, then it should be reset to -1 before any changes to the
     * underlying clob.
     */

    protected void fillCache (long clobOffset, int numCharsToRead)
        throws SQLException {

        Assertions.check("clobOffset must be positive", clobOffset > 0);
        Assertions.check("numCharsToRead must be non-negative", numCharsToRead>=0);

        ensureBuffer();

        if (clobOffset + numCharsToRead > 0x3fffffff) {
            throw errorFactory.createException(6066);
        }

        int actualStart = (int)clobOffset;
        int actualEnd = (int)(clobOffset + numCharsToRead); // exclusive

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
                    delegate.getChars(cache, start, start, end-start);
                    cacheStart = start;
                }
            }

            if (actualEnd > cacheEnd) {
                start = cacheEnd+1;
                end = actualEnd;

                if (end-start > 0) {
                    delegate.getChars(cache, start, start, end-start);
                    cacheEnd = end-1;
                }
            }

        }
        else {
            Assertions.check("Invalid Cache State", cacheStart== -1 && cacheEnd== -1);

            start = actualStart;
            end = actualEnd;

            if (end-start > 0) {
                delegate.getChars(cache, start, start, end-start);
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
                len = (int)length();
            }
            catch (Exception e) {
                throw errorFactory.createException(6066);
            }
            cache = new char[len+1];
        }
    }

}
