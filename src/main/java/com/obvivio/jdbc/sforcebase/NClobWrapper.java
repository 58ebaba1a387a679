package com.obvivio.jdbc.sforcebase;

import java.sql.NClob;
import java.sql.SQLException;

/**
 * A ClobWrapper handed out as an NClob (national character CLOB); the JDBC NClob interface adds no methods.
 */
public class NClobWrapper extends ClobWrapper implements NClob {
    public NClobWrapper(AbstractClob nativeClob, BaseConnection connection, SqlExceptionGenerator errorFactory) throws SQLException {
        super(nativeClob, connection, errorFactory);
    }
}
