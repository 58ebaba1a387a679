/*
 * Holds the column descriptions of one result and answers java.sql.ResultSetMetaData from them.
 * Every per-column getter goes through getColumn, which turns a 1-based index into an array slot
 * and rejects anything out of range, then reads a single field of that column. Where a field is
 * unset, some getters derive a value: display size falls back to precision, the type and class
 * names come from the value type, and null schema, table and catalog names are reported as empty
 * strings. The errors field has to be assigned before a bad index can be reported.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The columns of a result, and its java.sql.ResultSetMetaData.
 */
public class ResultCache implements ResultSetMetaData {
    /**
     * Kept as passed in; the order of the array fixes the 1-based column numbers used by every
     * getter.
     */
    private final ColumnMetadata[] columns;
    /**
     * Package-private and not set by the constructor; ResultSetBase.init assigns it. getColumn
     * needs it to build the out-of-range exception.
     */
    SqlExceptionGenerator errors;

    public ResultCache(ColumnMetadata[] columns) {
        this.columns = columns;
    }

    /** Number of columns after the first <code>first</code> ones. */
    public int columnCount(int first) {
        // No bounds check on first: with 5 columns and first 2 the result is 3, and with first
        // above 5 it goes negative.
        return columns.length - first;
    }

    /** Column by 1-based index. */
    public ColumnMetadata getColumn(int column) throws SQLException {
        // Valid indexes run from 1 to columns.length. With 3 columns, 0 and 4 are rejected, while
        // 1..3 map to slots 0..2.
        if (column < 1 || column > columns.length)
            throw errors.createException(6002, new String[] { Integer.toString(column) }, "07009");
        return columns[column - 1];
    }

    /** 1-based index of the column with a label, matched without case; 0 when there is none. */
    public int findColumn(String label) {
        // Linear scan in column order, so when labels repeat the first match wins. A null label
        // never matches, and neither does a column whose own label is null.
        for (int i = 0; i < columns.length; i++)
            if (label != null && label.equalsIgnoreCase(columns[i].label))
                return i + 1;
        return 0;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        return getColumn(column).autoIncrement;
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        return getColumn(column).caseSensitive;
    }

    public boolean isSearchable(int column) throws SQLException {
        return getColumn(column).searchable;
    }

    public boolean isCurrency(int column) throws SQLException {
        return getColumn(column).currency;
    }

    public int isNullable(int column) throws SQLException {
        return getColumn(column).nullable;
    }

    public boolean isSigned(int column) throws SQLException {
        return getColumn(column).signed;
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        ColumnMetadata c = getColumn(column);
        // A display size of zero or less falls back to precision. For example, displaySize 0 with
        // precision 18 gives 18.
        return c.displaySize > 0 ? c.displaySize : c.precision;
    }

    public String getColumnLabel(int column) throws SQLException {
        return getColumn(column).label;
    }

    public String getColumnName(int column) throws SQLException {
        return getColumn(column).name;
    }

    public String getSchemaName(int column) throws SQLException {
        String s = getColumn(column).schema;
        // A null schema is reported as an empty string; table and catalog names below follow the
        // same rule.
        return s == null ? "" : s;
    }

    public int getPrecision(int column) throws SQLException {
        return getColumn(column).precision;
    }

    public int getScale(int column) throws SQLException {
        return getColumn(column).scale;
    }

    public String getTableName(int column) throws SQLException {
        String s = getColumn(column).table;
        return s == null ? "" : s;
    }

    public String getCatalogName(int column) throws SQLException {
        String s = getColumn(column).catalog;
        return s == null ? "" : s;
    }

    public int getColumnType(int column) throws SQLException {
        return getColumn(column).sqlType;
    }

    public String getColumnTypeName(int column) throws SQLException {
        ColumnMetadata c = getColumn(column);
        // Without an explicit type name, the name is derived from sqlType by way of its value
        // type, not from the stored valueType field.
        return c.typeName != null ? c.typeName : ColumnValue.typeName(ColumnValue.toValueType(c.sqlType));
    }

    public boolean isReadOnly(int column) throws SQLException {
        return getColumn(column).readOnly;
    }

    public boolean isWritable(int column) throws SQLException {
        return !getColumn(column).readOnly;
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        // Always false, whatever readOnly holds.
        return false;
    }

    public String getColumnClassName(int column) throws SQLException {
        ColumnMetadata c = getColumn(column);
        // An explicit className wins; otherwise the name follows the value type the row source
        // delivers.
        return c.className != null ? c.className : className(c.valueType);
    }

    /** Class name of the objects getObject returns for a value type. */
    static String className(int valueType) {
        // Byte, short and int values all report Integer. Byte arrays and binary streams both
        // report the byte-array class name "[B". Any value type not listed reports String.
        switch (valueType) {
        case ColumnValue.TYPE_BOOLEAN: return "java.lang.Boolean";
        case ColumnValue.TYPE_BYTE: case ColumnValue.TYPE_SHORT: case ColumnValue.TYPE_INT: return "java.lang.Integer";
        case ColumnValue.TYPE_LONG: return "java.lang.Long";
        case ColumnValue.TYPE_FLOAT: return "java.lang.Float";
        case ColumnValue.TYPE_DOUBLE: return "java.lang.Double";
        case ColumnValue.TYPE_DECIMAL: return "java.math.BigDecimal";
        case ColumnValue.TYPE_BYTES: case ColumnValue.TYPE_BINARY_STREAM: return "[B";
        case ColumnValue.TYPE_DATE: return "java.sql.Date";
        case ColumnValue.TYPE_TIME: return "java.sql.Time";
        case ColumnValue.TYPE_TIMESTAMP: return "java.sql.Timestamp";
        case ColumnValue.TYPE_CLOB: return "java.sql.Clob";
        case ColumnValue.TYPE_BLOB: return "java.sql.Blob";
        case ColumnValue.TYPE_OBJECT: return "java.lang.Object";
        default: return "java.lang.String";
        }
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // A null from the wrapper helper means this object is not and does not wrap iface, so an
        // exception is thrown instead of returning null.
        Object o = SforceWrapperUtil.unwrap(iface, this);
        if (o == null)
            throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName());
        return iface.cast(o);
    }

    public boolean isWrapperFor(Class<?> iface) {
        return SforceWrapperUtil.isWrapperFor(iface, this);
    }
}
