/*
 * Tests whether a URL belongs to the named driver, with properties optionally collected.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

public interface BaseURLParser {
    String footprint = "$Revision: #1 $";

    boolean matchesUrl(String driverName, String url, DriverProperties properties) throws SQLException;
}
