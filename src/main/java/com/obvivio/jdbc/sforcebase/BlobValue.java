package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.LobMetadata;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * A BLOB column value; its stream is buffered when the column's LOB data is.
 */
public class BlobValue extends ColumnValue {
    private LobMetadata lobMetadata;

    public BlobValue() {
        super(TYPE_BLOB);
    }

    public void setLobMetadata(LobMetadata metadata) {
        lobMetadata = metadata;
    }

    public InputStream getBinaryStream(SqlExceptionGenerator ctx) throws SQLException {
        InputStream in = super.getBinaryStream(ctx);
        return in != null && lobMetadata != null && lobMetadata.isBuffered() ? new BufferedInputStream(in) : in;
    }
}
