package com.obvivio.jdbc.sforcebase;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * The parameters of one execution, indexed from 0 for the 1-based markers.  The back end stores
 * the values of OUT and INOUT parameters back into values.
 */
public class StatementArgs {
    public final ColumnValue[] values;
    /** ParameterMetaData.parameterModeIn, Out or InOut. */
    public final int[] modes;
    /** java.sql.Types type of each parameter: as the back end declares it, or registered for OUT; 0 when unknown. */
    public final int[] sqlTypes;
    /** Scale registered for an OUT parameter. */
    public final int[] scales;
    /** Parameter names as the back end declares them, or null. */
    public String[] names;
    SqlExceptionGenerator errors;

    public StatementArgs(int count, SqlExceptionGenerator errors) {
        this.errors = errors;
        values = new ColumnValue[count];
        modes = new int[count];
        sqlTypes = new int[count];
        scales = new int[count];
        java.util.Arrays.fill(modes, ParameterMetaData.parameterModeIn);
    }

    public int size() {
        return values.length;
    }

    /** The parameters from a 0-based index on; they share their values with these. */
    StatementArgs slice(int from) {
        StatementArgs s = new StatementArgs(values.length - from, errors);
        System.arraycopy(values, from, s.values, 0, s.values.length);
        System.arraycopy(modes, from, s.modes, 0, s.modes.length);
        System.arraycopy(sqlTypes, from, s.sqlTypes, 0, s.sqlTypes.length);
        System.arraycopy(scales, from, s.scales, 0, s.scales.length);
        return s;
    }

    /** Copy whose values outlive this execution (streams are read into memory). */
    public StatementArgs copy() throws SQLException {
        StatementArgs c = new StatementArgs(values.length, errors);
        for (int i = 0; i < values.length; i++) {
            c.values[i] = values[i] == null ? null : values[i].copy();
            c.modes[i] = modes[i];
            c.sqlTypes[i] = sqlTypes[i];
            c.scales[i] = scales[i];
        }
        c.names = names;
        return c;
    }
}
