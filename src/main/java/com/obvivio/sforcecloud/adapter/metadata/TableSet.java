/*
 * Lists a data source's tables once, through the statement's listObjects, when constructed. Each
 * table is stamped with the data source and indexed by name, while the array keeps the listed
 * order for access by position.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.error.AdapterException;

import java.util.HashMap;

public class TableSet {

    static String             revision = "$Revision: #1 $";

    private final DataSourceConfig dataSource;

    private TableDefinition   tables[];

    private HashMap<String, TableDefinition> tablesByName;

    // //
    // Construct the table set by invoking listObjects.
    // //
    public TableSet(DataSourceConfig dataSource, Statement2 esql)
        throws AdapterException {
        this.dataSource = dataSource;

        tables = esql.listObjects();

        // //
        // Create table name map.
        // //
        tablesByName = new HashMap<String, TableDefinition>();

        // For duplicate table names, both tables stay in the array but the later one wins in the
        // name index.
        for (int i = 0, cnt = tables.length; i < cnt; i++) {
            TableDefinition table = tables[i];
            table.setDataSource(dataSource);
            tablesByName.put(table.getName(), table);
        }
    }

    public int getTableCount() {
        return tables.length;
    }

    public TableDefinition getTableByName(String name) {
        return tablesByName.get(name);
    }

    public TableDefinition getTableAt(int index) {
        return tables[index];
    }

    public DataSourceConfig getDataSource() {
        return dataSource;
    }
}
