/*
 * Builds a key from the name part of a data source's toString() text, extracted with the marker
 * "DataSource", and creates the matching BaseConnection through the inherited factory.
 */
package com.obvivio.jdbcx.sforcebase;

import com.obvivio.jdbc.sforcebase.BaseConnection;
import com.obvivio.jdbc.sforcebase.DriverFactory;

class SforceDataSourceHelper extends DriverFactory
{
    private static String footprint = "$Revision: #1 $";

    protected static String dataSourceKey(BaseDataSource ds)
    {
        return extractNamePart(ds.toString(), "DataSource");
    }

    protected static BaseConnection connectionFor(BaseDataSource ds)
    {
        return DriverFactory.createConnection(dataSourceKey(ds));
    }

}
