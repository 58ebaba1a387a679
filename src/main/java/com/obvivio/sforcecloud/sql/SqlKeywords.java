/*
 * Holds a fixed set of reserved words and answers whether a word is one of them, ignoring case.
 * The static initializer fills the set once from a space-separated list.
 */
package com.obvivio.sforcecloud.sql;

import java.util.HashSet;
import java.util.Locale;

/**
 * The engine's reserved words: they cannot be used as unquoted names.
 */
public final class SqlKeywords {

    private static final HashSet<String> reserved = new HashSet<String>();

    static {
        // Entries must stay in upper case, because isReserved upper-cases the word before looking
        // it up.
        String words = "ADD ALL ALTER AND ANY AS ASC BETWEEN BY CALL CASE CAST CHECK COLUMN COMMIT CONSTRAINT "
            + "CREATE CROSS CURRENT_DATE CURRENT_TIME CURRENT_TIMESTAMP CURRENT_USER DEFAULT DELETE DESC "
            + "DISTINCT DROP ELSE END ESCAPE EXCEPT EXISTS FALSE FOR FOREIGN FROM FULL GRANT GROUP HAVING IN "
            + "INDEX INNER INSERT INTERSECT INTO IS JOIN KEY LEFT LIKE LIMIT NATURAL NOT NULL OFFSET ON OR ORDER OUTER "
            + "PRIMARY REFERENCES REVOKE RIGHT ROLLBACK SAVEPOINT SELECT SET SOME TABLE THEN TO TRUE UNION "
            + "UNIQUE UPDATE USING VALUES VIEW WHEN WHERE WITH";
        for (String w : words.split(" ")) {
            reserved.add(w);
        }
    }

    private SqlKeywords() {
    }

    /** Case-insensitive. */
    public static boolean isReserved(String word) {
        // A null word answers false. Locale.ROOT keeps the upper-casing independent of the default
        // locale, so "distinct" becomes "DISTINCT" even where a locale would map 'i' to a dotted
        // capital.
        return word != null && reserved.contains(word.toUpperCase(Locale.ROOT));
    }
}
