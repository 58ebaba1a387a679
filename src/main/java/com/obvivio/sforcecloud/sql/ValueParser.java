package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;

/**
 * Reads a value from a statement, such as the DEFAULT of a column
 * definition an adapter parses.
 */
public final class ValueParser
{
    private ValueParser()
    {
    }

    /** A literal, a signed number or a function such as CURRENT_DATE; the type, length and scale are the column's. */
    public static ParsedValue parse(ErrorListener session, SqlRecord tokens, int sqlType, int length, int scale)
        throws AdapterException
    {
        Connection2 c = session instanceof Connection2 ? (Connection2) session : null;
        PlanBuilder parser = new PlanBuilder(c, c == null ? null : c.database, tokens);
        return new ParsedValue(parser.parseTerm(null), sqlType);
    }
}
