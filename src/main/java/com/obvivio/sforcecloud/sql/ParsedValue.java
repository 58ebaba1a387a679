package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.error.AdapterException;

/**
 * A value read by ValueParser: its kind is the expression's (1 value, 4 and
 * -4 true and false, 7 function).
 */
public final class ParsedValue
{
    private final Expression value;
    private final int sqlType;

    ParsedValue(Expression value, int sqlType)
    {
        this.value = value;
        this.sqlType = sqlType;
    }

    public int getKind()
    {
        return value.getOp() == Expression.NEGATE && value.getLeft().getOp() == Expression.VALUE ? Expression.VALUE : value.getOp();
    }

    /** For a function: whether it is of the kind (9 today, 42 now). */
    public boolean isType(int kind)
    {
        return value.isKind(kind);
    }

    public Object toValue(Statement2 statement, int type) throws AdapterException
    {
        return SqlColumn.convert(value.evaluate(null), type == 0 ? sqlType : type);
    }
}
