/*
 * Maps SQL type names to java.sql.Types codes and back. Both maps are filled once, from one table
 * of name and code pairs, in the static block and are only read afterwards. fromName looks up a
 * bare name, getTypeCode strips a size suffix before the lookup, and sqlTypeName goes the other
 * way from a code.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;

/**
 * SQL type names and their java.sql.Types codes.
 */
public final class SqlTypes {

    /**
     * Holds every name including aliases, so "INT" and "INTEGER" both give Types.INTEGER.
     */
    private static final HashMap<String, Integer> codes = new HashMap<String, Integer>();
    /**
     * Holds one name per code, the reverse of codes.
     */
    private static final HashMap<Integer, String> names = new HashMap<Integer, String>();

    static {
        // the first name of a code is the one sqlTypeName answers
        Object[] table = {
            "ARRAY", Types.ARRAY, "BIGINT", Types.BIGINT, "BINARY", Types.BINARY, "BIT", Types.BIT,
            "BLOB", Types.BLOB, "BOOLEAN", Types.BOOLEAN, "CHAR", Types.CHAR, "CHARACTER", Types.CHAR,
            "CLOB", Types.CLOB, "DATE", Types.DATE, "DECIMAL", Types.DECIMAL, "DEC", Types.DECIMAL,
            "DOUBLE", Types.DOUBLE, "DOUBLE PRECISION", Types.DOUBLE, "FLOAT", Types.FLOAT,
            "INTEGER", Types.INTEGER, "INT", Types.INTEGER, "LONGNVARCHAR", Types.LONGNVARCHAR,
            "LONGVARBINARY", Types.LONGVARBINARY, "LONGVARCHAR", Types.LONGVARCHAR, "NCHAR", Types.NCHAR,
            "NCLOB", Types.NCLOB, "NULL", Types.NULL, "NUMERIC", Types.NUMERIC, "NVARCHAR", Types.NVARCHAR,
            "OTHER", Types.OTHER, "OBJECT", Types.OTHER, "REAL", Types.REAL, "SMALLINT", Types.SMALLINT,
            "SQLXML", Types.SQLXML, "TIME", Types.TIME, "TIMESTAMP", Types.TIMESTAMP,
            "DATETIME", Types.TIMESTAMP, "TINYINT", Types.TINYINT, "VARBINARY", Types.VARBINARY,
            "VARCHAR", Types.VARCHAR, "CHARACTER VARYING", Types.VARCHAR, "VARCHAR_IGNORECASE", Types.VARCHAR,
        };
        // The table alternates entries: the name at each even index, its code at the odd index
        // after it.
        for (int i = 0; i < table.length; i += 2) {
            codes.put((String) table[i], (Integer) table[i + 1]);
            // putIfAbsent keeps the first name listed, so DEC leaves DECIMAL and DATETIME leaves
            // TIMESTAMP as the names given back.
            names.putIfAbsent((Integer) table[i + 1], (String) table[i]);
        }
    }

    private SqlTypes() {
    }

    /** The code of a type name (any case); error 16 if unknown. */
    public static int fromName(String name) throws AdapterException {
        // Trimming and upper-casing with Locale.ROOT lets " varchar " find VARCHAR whatever the
        // default locale; a null name yields no code and so error 16.
        Integer code = name == null ? null : codes.get(name.trim().toUpperCase(Locale.ROOT));
        if (code == null) {
            throw ErrorCodes.create(16, name);
        }
        return code.intValue();
    }

    /** As fromName, also for a declaration with a size: "VARCHAR(255)". */
    public static int getTypeCode(String declaration) throws AdapterException {
        // Cuts at the first '(', e.g. "VARCHAR(255)" gives "VARCHAR"; a null declaration passes
        // null on to fromName.
        int paren = declaration == null ? -1 : declaration.indexOf('(');
        return fromName(paren < 0 ? declaration : declaration.substring(0, paren));
    }

    /** The name of a type code; "OTHER" for a code without one. */
    public static String sqlTypeName(int code) {
        // A code absent from the table gets "OTHER".
        String name = names.get(Integer.valueOf(code));
        return name == null ? "OTHER" : name;
    }
}
