/*
 * Answers JDBC parameter metadata from a StatementArgs. Each method turns the 1-based marker
 * number into an array index through index, then reads the arrays or the value set there. Nothing
 * is asked of the back end here, so the answers reflect only what StatementArgs holds at the
 * moment of the call.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The java.sql.ParameterMetaData of a statement's parameters.
 */
public class StatementHandler implements ParameterMetaData {
    private StatementArgs args;

    /**
     * Leaves args unset, so init must run before any other method, since each of them reads args.
     */
    public StatementHandler() {
    }

    public StatementHandler(StatementArgs args) {
        init(args);
    }

    public void init(StatementArgs args) {
        this.args = args;
    }

    /**
     * Checks that the marker lies in 1..size and converts it to an array index: with three
     * parameters, 3 becomes 2, while 0 or 4 throws error 6005 with SQLState 07009.
     */
    private int index(int param) throws SQLException {
        if (param < 1 || param > args.size())
            throw args.errors.createException(6005, new String[] { Integer.toString(param) }, "07009");
        return param - 1;
    }

    public int getParameterCount() {
        return args.size();
    }

    /** The declared type, else the type of the value set, else VARCHAR as for text the back end converts. */
    public int getParameterType(int param) throws SQLException {
        int i = index(param);
        if (args.sqlTypes[i] != 0)
            return args.sqlTypes[i];
        // For example, with no declared type and an int value set, the value's type is mapped back
        // to a java.sql.Types code; with neither a declared type nor a value, the answer is
        // VARCHAR.
        return args.values[i] != null ? ColumnValue.toSqlType(args.values[i].getValueType()) : Types.VARCHAR;
    }

    public String getParameterTypeName(int param) throws SQLException {
        return java.sql.JDBCType.valueOf(getParameterType(param)).getName();
    }

    public String getParameterClassName(int param) throws SQLException {
        return ResultCache.className(ColumnValue.toValueType(getParameterType(param)));
    }

    public int isNullable(int param) throws SQLException {
        // Called only to reject a bad marker number; the result is unused.
        index(param);
        return parameterNullableUnknown;
    }

    public boolean isSigned(int param) throws SQLException {
        switch (ColumnValue.toValueType(getParameterType(param))) {
        case ColumnValue.TYPE_BYTE: case ColumnValue.TYPE_SHORT: case ColumnValue.TYPE_INT: case ColumnValue.TYPE_LONG:
        case ColumnValue.TYPE_FLOAT: case ColumnValue.TYPE_DOUBLE: case ColumnValue.TYPE_DECIMAL:
            return true;
        default:
            return false;
        }
    }

    public int getPrecision(int param) throws SQLException {
        index(param);
        // Always 0 for any valid marker, since no precision is recorded in StatementArgs.
        return 0;
    }

    public int getScale(int param) throws SQLException {
        return args.scales[index(param)];
    }

    public int getParameterMode(int param) throws SQLException {
        return args.modes[index(param)];
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        Object o = SforceWrapperUtil.unwrap(iface, this);
        if (o == null)
            throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName());
        return iface.cast(o);
    }

    public boolean isWrapperFor(Class<?> iface) {
        return SforceWrapperUtil.isWrapperFor(iface, this);
    }
}
