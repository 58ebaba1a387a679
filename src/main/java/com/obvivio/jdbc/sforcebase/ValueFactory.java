/*
 * Builds empty or filled ColumnValue objects for one connection, each carrying the connection's
 * SqlExceptionGenerator so its conversions report errors through it. Character and binary LOB
 * types get their own subclasses with the column's LOB description; every other type is a plain
 * ColumnValue.
 */
package com.obvivio.jdbc.sforcebase;

/**
 * Creates the ColumnValue objects of a connection.
 */
public class ValueFactory {
    private final SqlExceptionGenerator errors;

    public ValueFactory(SqlExceptionGenerator errors) {
        this.errors = errors;
    }

    /** An empty value of a value type; LOB values take their column's LOB description. */
    public ColumnValue create(int type, ColumnMetadata column) {
        ColumnValue v;
        if (type == ColumnValue.TYPE_CLOB) {
            v = new ClobValue();
            if (column != null)
                ((ClobValue) v).setLobMetadata(column.getLobMetadata(false));
        } else if (type == ColumnValue.TYPE_BLOB) {
            v = new BlobValue();
            if (column != null)
                ((BlobValue) v).setLobMetadata(column.getLobMetadata(false));
        } else {
            v = new ColumnValue(type);
        }
        // Set on every path, LOB or not, so no value leaves here without an error generator.
        v.errors = errors;
        return v;
    }

    public ColumnValue create(int type, ColumnMetadata column, Object value) {
        ColumnValue v = create(type, column);
        // The object is stored as given, with no conversion to the value type.
        v.value = value;
        return v;
    }

    SqlExceptionGenerator errors() {
        return errors;
    }

    public ColumnValue createStringValue() {
        return create(ColumnValue.TYPE_STRING, null);
    }

    public ColumnValue createShortValue() {
        return create(ColumnValue.TYPE_SHORT, null);
    }

    public ColumnValue createIntValue() {
        return create(ColumnValue.TYPE_INT, null);
    }

    public ColumnValue createBooleanValue() {
        return create(ColumnValue.TYPE_BOOLEAN, null);
    }
}
