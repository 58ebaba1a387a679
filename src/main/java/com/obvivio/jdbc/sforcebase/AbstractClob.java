/*
 * Declares the base for objects that handle character data as a stream. Subclasses supply reading,
 * writing, truncation, length and flush. The base holds the exception generator and by default
 * reports not seekable, writable and a maximum length of 0, and rejects pattern search.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.Assertions;

import java.sql.SQLException;

/**
 * Baseline class for objects handling character data in a streaming fashion.
 *
 */

public abstract class AbstractClob {

    private static String footprint = "$Revision: #1 $";
    protected SqlExceptionGenerator errorFactory;

    /**
     * AbstractClob [constructor]
     *
     */

    public AbstractClob (SqlExceptionGenerator factory) {

        // The generator is checked up front because position and subclasses raise their errors
        // through it.
        Assertions.check("Must supply an exception generator", factory != null);
        errorFactory = factory;
    }


    /**
     * isSeekable
     *
     */

    public boolean isSeekable () {
        return false;
    }


    /**
     * isWritable
     *
     */

    public boolean isWritable () {
        return true;
    }


    /**
     * position
     *
     * <p>Not supported here, so an exception is always thrown
     *
     */

    public long position (String pattern, long start) throws SQLException {
        // Subclasses that can search override this, as the searchable caching variant does over
        // its cache.
        throw errorFactory.createException(6003);
    }


    /**
     * getMaxLength
     *
     */

    public long getMaxLength () {
        return 0;
    }


    /* * * * * *
     * Abstract Methods
     */

    public abstract int getChars (char[] c, int start, long offset, int length) throws SQLException;
    /**
     * The offset is a long position in the data and start indexes the array; the caching subclass
     * returns the count it was asked to handle.
     */
    public abstract int setChars (long offset, char[] c, int start, int length) throws SQLException;
    public abstract void truncate (long length) throws SQLException;
    public abstract long length () throws SQLException;
    public abstract void flush () throws SQLException;

}
