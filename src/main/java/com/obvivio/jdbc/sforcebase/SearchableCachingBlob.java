package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.PatternSearchStrategy;
import com.obvivio.sforceutil.SforceException;
import com.obvivio.sforceutil.SingleElementSearchStrategy;
import com.obvivio.sforceutil.UtilSearchStrategy;

import java.sql.SQLException;

/**
 * Wrapper class for <code>Blob</code> objects.  Adds pattern search over
 * the cached copy.
 *
 */

public class SearchableCachingBlob extends CachingBlob {

    private static String footprint = "$Revision: #1 $";
    private UtilSearchStrategy searchStrategy = new PatternSearchStrategy();

    public SearchableCachingBlob (BinaryStream toDecorate, SqlExceptionGenerator factory) {
        super(toDecorate, factory);
    }


    /**
     * skip
     *
     * Loads everything from the position to the end into the cache
     * and searches the cache.
     *
     */

    public long skip (byte[] pattern, long position) throws SQLException {

        UtilSearchStrategy strategy = searchStrategy;
        if (pattern.length == 1) {
            strategy = new SingleElementSearchStrategy();
        }

        if (position > 0x7fffffff)
            throw exceptions.createException(6068);
        fillCache(position, (int)(length() - (position-1)));

        try {

            int ret = strategy.indexOf(getCache(), pattern, (int)position);
            return ret;
        }
        catch (SforceException e) {
            throw exceptions.wrapException(e);
        }
    }


    /**
     * isLengthKnown
     *
     */

    public boolean isLengthKnown () {
        return true;
    }

}
