package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.LobMetadata;

import java.sql.ResultSetMetaData;

/**
 * Description of one result column.
 */
public class ColumnMetadata {
    /** A plain unnamed text column, for values built without a column. */
    public static final ColumnMetadata basic = new ColumnMetadata(null, java.sql.Types.VARCHAR);

    public String label;
    public String name;
    public String table;
    public String schema;
    public String catalog;
    public String typeName;
    public String className;
    public int sqlType;
    public int precision;
    public int scale;
    public int displaySize;
    public int nullable = ResultSetMetaData.columnNullableUnknown;
    public boolean autoIncrement;
    public boolean caseSensitive;
    public boolean searchable = true;
    public boolean currency;
    public boolean signed;
    public boolean readOnly = true;
    /** Value type (ColumnValue.TYPE_*) the row source delivers this column as. */
    public int valueType;

    public ColumnMetadata(String name, int sqlType) {
        this.label = name;
        this.name = name;
        this.sqlType = sqlType;
        this.valueType = ColumnValue.toValueType(sqlType);
    }

    /** The LOB description of the column; buffered when the connection buffers LOB data. */
    public LobMetadata getLobMetadata(boolean buffered) {
        return new LobMetadata(sqlType, precision, buffered);
    }
}
