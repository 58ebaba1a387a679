/*
 * Checks that FilteredResultSet, given a RowData list of (column, value, wildcard) filters, passes
 * only the matching rows of a fixed seven-row table listing. Each test calls names(), which builds
 * the filters, wraps the filtered set in a forward-only ResultSetBase and collects NAME in source
 * order. The assertions cover LIKE patterns with % and _ and backslash escapes, exact matches that
 * ignore case and surrounding spaces, arrays of alternatives, numeric and boolean values, and
 * several filters at once.
 */
package com.obvivio.jdbc.sforcebase;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class FilteredResultSetTest {
    private BaseConnection connection;

    @Before
    public void setUp() throws SQLException {
        connection = TestSupport.connection();
    }

    /** getTables-like rows: schema, name, type, size, custom flag. */
    private TestSupport.Rows tables() {
        // The rows are picked to separate cases: 5000000000 is beyond int range, "_" versus "X"
        // tells a wildcard from a literal underscore, one SIZE is null, "contact" differs only by
        // case, and " Opportunity " is padded with spaces.
        return new TestSupport.Rows(connection,
            TestSupport.columns("SCHEM", "" + Types.VARCHAR, "NAME", "" + Types.VARCHAR, "TYPE", "" + Types.VARCHAR,
                "SIZE", "" + Types.BIGINT, "CUSTOM", "" + Types.BOOLEAN),
            new Object[] { "SFORCE", "Account", "TABLE", Long.valueOf(5000000000L), Boolean.FALSE },
            new Object[] { "SFORCE", "Account_History", "TABLE", Long.valueOf(12), Boolean.FALSE },
            new Object[] { "SFORCE", "AccountXHistory", "VIEW", Long.valueOf(12), Boolean.FALSE },
            new Object[] { "SFORCE", "Invoice__c", "TABLE", Long.valueOf(3), Boolean.TRUE },
            new Object[] { "SFORCE", "Contact", "SYSTEM TABLE", Long.valueOf(7), Boolean.FALSE },
            new Object[] { "OTHER", "contact", "TABLE", null, Boolean.TRUE },
            new Object[] { "SFORCE", " Opportunity ", "TABLE", Long.valueOf(1), Boolean.FALSE });
    }

    /** Names of the rows the filters (column, value, wildcards)... let through. */
    private List<String> names(Object... filters) throws SQLException {
        RowData rowData = new RowData();
        // Filters are read three at a time, so the argument count must be a multiple of three: a
        // 1-based column index (2 is NAME), the value, and a Boolean wildcard flag.
        for (int i = 0; i < filters.length; i += 3)
            rowData.add(((Integer) filters[i]).intValue(), filters[i + 1], ((Boolean) filters[i + 2]).booleanValue());
        TestSupport.Rows source = tables();
        FilteredResultSet filtered = new FilteredResultSet();
        // The source and the cursor are set before initialize() so that the filter has both when
        // it starts.
        filtered.setSource(source, connection.errorFactory());
        filtered.setCursor(rowData);
        filtered.initialize();
        ResultSet rs = new ResultSetBase(new BaseCallable(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY),
            source.metadata, filtered);
        List<String> names = new ArrayList<String>();
        while (rs.next())
            names.add(rs.getString("NAME"));
        return names;
    }

    @Test
    public void likePatterns() throws SQLException {
        assertEquals(Arrays.asList("Account", "Account_History", "AccountXHistory"), names(2, "Account%", true));
        // An unescaped _ matches any single character, so the X in AccountXHistory matches too.
        assertEquals(Arrays.asList("Account_History", "AccountXHistory"), names(2, "Account_History", true));
        // The backslash makes _ literal, which drops AccountXHistory.
        assertEquals(Arrays.asList("Account_History"), names(2, "Account\\_History", true));
        assertEquals(Arrays.asList("Account_History", "AccountXHistory"), names(2, "%History", true));
        // A%_%H%y needs an A, then at least one character, then an H and a final y, so plain
        // "Account" fails and both History names pass.
        assertEquals(Arrays.asList("Account_History", "AccountXHistory"), names(2, "A%_%H%y", true));
        assertEquals(Arrays.asList("Invoice__c"), names(2, "%\\_\\_c", true));
        // With wildcards on, matching is case-sensitive here: "contact" in the OTHER schema is not
        // returned.
        assertEquals(Arrays.asList("Contact"), names(2, "C%", true));
        // With wildcards off, "account" is an exact, case-insensitive match, so the longer Account
        // names are excluded.
        assertEquals(Arrays.asList("Account"), names(2, "account", false));
    }

    @Test
    public void exactNamesIgnoreCaseAndSpaces() throws SQLException {
        assertEquals(Arrays.asList("Contact", "contact"), names(2, "CONTACT", false));
        assertEquals(Arrays.asList(" Opportunity "), names(2, "opportunity", false));
        // Column 1 is SCHEM; "other" matches "OTHER" without regard to case.
        assertEquals(Arrays.asList("contact"), names(1, "other", false));
    }

    @Test
    public void typedAndCombinedFilters() throws SQLException {
        // A String[] value lets a row through if it equals any element, again ignoring case.
        assertEquals(Arrays.asList("AccountXHistory", "Contact"),
            names(3, new String[] { "view", "System Table" }, false));
        assertEquals(Arrays.asList("Account"), names(4, Long.valueOf(5000000000L), false));
        assertEquals(Arrays.asList("Invoice__c", "contact"), names(5, Boolean.TRUE, false));
        assertEquals(Arrays.asList("Invoice__c"), names(1, "SFORCE", false, 5, Boolean.TRUE, false));
        // An Integer 12 matches the BIGINT values of 12, so numeric comparison does not depend on
        // the boxed type.
        assertEquals(Arrays.asList("Account_History", "AccountXHistory"), names(4, Integer.valueOf(12), false));
        // A null pattern with wildcards on filters nothing out: all seven rows come back.
        assertEquals(7, names(2, null, true).size());
    }
}
