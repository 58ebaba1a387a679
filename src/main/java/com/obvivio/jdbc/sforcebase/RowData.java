package com.obvivio.jdbc.sforcebase;

import java.util.ArrayList;

/**
 * The column filters a FilteredResultSet applies: each names a column and the value it must match,
 * a LIKE pattern when it has wildcards.
 */
public class RowData {
    private final ArrayList<Object[]> filters = new ArrayList<Object[]>();

    /** Adds a filter; a null value filters nothing. */
    public void add(int column, Object value, boolean wildcards) {
        filters.add(new Object[] { Integer.valueOf(column), value, Boolean.valueOf(wildcards) });
    }

    public int size() {
        return filters.size();
    }

    public Object getFilter(int index) {
        return filters.get(index)[1];
    }

    public int getColumnIndex(int index) {
        return ((Integer) filters.get(index)[0]).intValue();
    }

    public boolean hasWildcards(int index) {
        return ((Boolean) filters.get(index)[2]).booleanValue();
    }
}
