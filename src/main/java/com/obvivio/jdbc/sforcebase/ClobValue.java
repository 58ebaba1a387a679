package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.LobMetadata;

import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A CLOB column value; its ClobContent is handed out through a ClobWrapper, an NClob for NCLOB columns.
 */
public class ClobValue extends ColumnValue {
    private LobMetadata lobMetadata;

    public ClobValue() {
        super(TYPE_CLOB);
    }

    public void setLobMetadata(LobMetadata metadata) {
        lobMetadata = metadata;
    }

    public Clob getClob(BaseConnection connection, SqlExceptionGenerator ctx) throws SQLException {
        if (lobMetadata != null && lobMetadata.getSqlType() == Types.NCLOB)
            return getNClob(connection, ctx);
        return super.getClob(connection, ctx);
    }
}
