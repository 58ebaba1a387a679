package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

/**
 * What the connect routines read from a description of a connection.
 */
public interface ConnectionDescriptor {
    boolean isReadOnly() throws SQLException;

    String getDriverName();

    int getCapabilities();

    int getFlags();

    int getVersionMinor();

    int getVersionMinorAlt();

    int getVersionPatch();
}
