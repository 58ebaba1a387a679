/*
 * A table listed by a data source. It keeps a column array with a name index, a description, and
 * the DataSourceConfig that TableSet assigns after listing. hasColumns tells whether setColumns
 * has run, which getColumnCount and the lookups require.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import java.util.HashMap;

public class TableDefinition extends MetadataElement {

    static String revision = "$Revision: #1 $";


    private ColumnDefinition   columns[];

    private HashMap<String, ColumnDefinition> columnsByName;

    private DataSourceConfig   dataSource;

    protected String           description;

    final void setDataSource(DataSourceConfig dataSource) {
        this.dataSource = dataSource;
    }

    public DataSourceConfig getDataSource() {
        return dataSource;
    }

    public String getName3() {
        return name;
    }

    public boolean hasColumns() {
        return columns != null;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public ColumnDefinition getColumn(int ordinal) {
        return columns[ordinal];
    }

    public ColumnDefinition getColumnByName(String name) {
        return columnsByName.get(name);
    }

    /**
     * The given array is stored as is, and a fresh name index replaces the old one. For duplicate
     * names, both columns stay in the array but the later one wins in the index.
     */
    protected void setColumns(ColumnDefinition columns[]) {
        this.columns = columns;

        // //
        // Create column name map.
        // //
        columnsByName = new HashMap<String, ColumnDefinition>();

        for (int i = 0; i < columns.length; i++) {
            ColumnDefinition column = columns[i];
            columnsByName.put(column.getName(), column);
        }
    }
}
