package com.obvivio.sforcecloud.sql;

/**
 * Quoting of names in generated SQL.
 */
public final class SqlNames {

    private SqlNames() {
    }

    /**
     * True unless the name reads back unchanged unquoted: a letter, then
     * upper-case letters, digits or '_', and not a reserved word (unquoted
     * names are taken in upper case).
     */
    public static boolean needsQuoting(String name) {
        if (name == null || name.isEmpty() || !isUpperLetter(name.charAt(0))) {
            return true;
        }
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!isUpperLetter(c) && !(c >= '0' && c <= '9') && c != '_') {
                return true;
            }
        }
        return SqlKeywords.isReserved(name);
    }

    private static boolean isUpperLetter(char c) {
        return c >= 'A' && c <= 'Z';
    }
}
