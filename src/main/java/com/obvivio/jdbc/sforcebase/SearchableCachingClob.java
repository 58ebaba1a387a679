package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.PatternSearchStrategy;
import com.obvivio.sforceutil.SforceException;
import com.obvivio.sforceutil.SingleElementSearchStrategy;
import com.obvivio.sforceutil.UtilSearchStrategy;

import java.sql.SQLException;

/**
 * Wrapper class for <code>Clob</code> objects.  This CLOB implementation
 * handles cached search on top of the <code>CachingClob</code>
 * implementation.
 *
 */

public class SearchableCachingClob extends CachingClob {

    private static String footprint = "$Revision: #1 $";
    private UtilSearchStrategy searchStrategy = new PatternSearchStrategy();

    /**
     * SearchableCachingClob constructor
     *
     */

    public SearchableCachingClob (AbstractClob toDecorate, SqlExceptionGenerator factory) {
        super(toDecorate, factory);
    }


    /**
     * position
     *
     * <p>Loads everything from the start to the end into the cache
     * and searches the cache.
     *
     */

    public long position (String pattern, long start) throws SQLException {

        UtilSearchStrategy strategy = searchStrategy;
        if (pattern.length() == 1) {
            strategy = new SingleElementSearchStrategy();
        }

        if (start > 0x7fffffff) {
            throw errorFactory.createException(6068);
        }
        fillCache(start, (int)(length() - (start-1)));

        int begin = (int)start;
        char[] chars = pattern.toCharArray();
        try {
            int ret = strategy.indexOfChars(getCache(), chars, begin);
            return ret;
        }
        catch (SforceException e) {
            throw errorFactory.wrapException(e);
        }

    }


    /**
     * isSeekable
     *
     */

    public boolean isSeekable () {
        return true;
    }

}
