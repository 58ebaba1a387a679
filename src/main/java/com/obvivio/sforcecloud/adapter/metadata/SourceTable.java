/*
 * Maps one source table onto an EntityMetadata taken from the DatabaseMap's source schema.
 * parseXml reads the table name, schema and target object name, builds one ColumnMapping per
 * Column child, and then derives the query columns from the key columns. Access flags for the
 * table and each column combine the entity's permissions with the column's updateability.
 * matchesTable compares two mappings by name, entity name and column-by-column sameness.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;

import java.util.ArrayList;
import java.util.HashMap;

public class SourceTable extends SourceMetadata {

    static String          revision = "$Revision: #2 $";

    private String         schema;

    // The target of the mapping refers to an EntityMetadata which defines
    // logical columns abstractly from the implementation columns.
    private EntityMetadata entity;

    private DatabaseMap    adapter;

    private ColumnMapping  columns[];

    private HashMap<String, ColumnMapping> columnsByName;

    /**
     * The key columns in column order: those marked as primary key or carrying a primary-key
     * ordinal.
     */
    private ColumnMapping  queryColumns[];

    // ///
    // Constructors
    // ///

    SourceTable(DatabaseMap adapter) {
        this.columnsByName = new HashMap<String, ColumnMapping>();
        this.adapter = adapter;
    }

    // ///
    // Methods for external use.
    // ///

    public DatabaseMap getAdapter() {
        return adapter;
    }

    public void setAdapter(DatabaseMap adapter) {
        this.adapter = adapter;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public ColumnMapping getColumn(int i) {
        return columns[i];
    }

    public ColumnMapping getColumnByName(String name) {
        return columnsByName.get(name);
    }

    @Override
    public int getColumnOrdinal(String name) throws AdapterException {
        ColumnMapping column = getColumnByName(name);
        if (column == null) {
            throw ErrorCodes.createException(
                28,
                name);
        }

        return column.getIndex();
    }

    public ColumnMapping [] getQueryColumns() {
        return queryColumns;
    }

    // ///
    // Methods for initializing elements from XML.
    // ///

    final void parseXml(XMLStreamReader r) throws XMLStreamException {
        name = r.getAttributeValue(null, "name");
        schema = r.getAttributeValue(null, "schema");
        String targetName = r.getAttributeValue(
            null,
            "objectName");

        // The DatabaseMap's source must already hold the target entity when this runs.
        entity = adapter.getSource().findTable(targetName);

        ArrayList<ColumnMapping> columns = new ArrayList<ColumnMapping>();

        int event = r.next();
        while (event != XMLStreamConstants.END_ELEMENT) {
            if (event == XMLStreamConstants.START_ELEMENT) {
                requireStartElement(r, "Column");
                // The index passed is the name-map size before insertion. With unique names,
                // columns are numbered 0, 1, 2 in document order. With names A, B, A, C: A gets 0,
                // B gets 1, the second A gets 2 without growing the map, and C also gets 2.
                ColumnMapping column = new ColumnMapping(
                    this,
                    columnsByName.size());
                column.readXml(r);
                columns.add(column);
                columnsByName.put(column.getName(), column);
            }
            event = r.next();
        }

        // Create & populate column array.
        this.columns = new ColumnMapping[columns.size()];
        columns.toArray(this.columns);

        // Copy columns to temp list for creating query columns.
        columns.clear();
        
        // Reinserting each column leaves the index pointing at the last column of each name, as it
        // did during reading.
        for (int i = 0, cnt = this.columns.length; i < cnt; i++) {
            ColumnMapping column = this.columns[i];
            columnsByName.put(column.getName(), column);
            
            // A column counts as a query column if it is a primary key or its primary-key ordinal
            // is not -1.
            if (column.isPrimaryKey() || column.getPrimaryKeyOrdinal() != -1) {
                columns.add(column);
            }
        }

        // Create & populate query column array.
        queryColumns = new ColumnMapping[columns.size()];

        columns.toArray(queryColumns);
    }

    // Flag bits: 1 queryable, 8 updatable, 4 insertable.
    public int getColumnFlags(int ordinal) {
        // Write bits are granted only when both the column is updateable and the entity allows the
        // operation. Example: the entity allows query and insert but not update, and the column is
        // updateable, giving 1|4 = 5. A column that is not updateable gets at most 1.
        MetaColumn column = columns[ordinal].getColumn();
        int flags = 0;
        if (entity.isCanQuery()) {
            flags = 1;
        }

        if (column.isUpdateable()) {
            if (entity.isCanUpdate()) {
                flags |= 8;
            }
            if (entity.isCanInsert()) {
                flags |= 4;
            }
        }

        return flags;
    }

    // Flag bits: 1 queryable, 2 deletable, 8 updatable, 4 insertable.
    public int getTableFlags() {
        // Example: all four permissions give 1|2|8|4 = 15; query alone gives 1.
        int retVal = 0;
        if (entity.isCanQuery()) {
            retVal = 1;
        }

        if (entity.isCanDelete()) {
            retVal |= 2;
        }

        if (entity.isCanUpdate()) {
            retVal |= 8;
        }

        if (entity.isCanInsert()) {
            retVal |= 4;
        }

        return retVal;
    }

    public EntityMetadata getEntity() {
        return entity;
    }

    public boolean matchesTable(SourceTable table) {
        // //
        // Start with easy comparison.
        // //
        if (name.equals(table.name) &&
            ((MetadataElement) entity).name.equals(((MetadataElement) table.entity).name) &&
            columns.length == table.columns.length) {

            // //
            // Compare columns.
            // //
            for (int i = 0; i < columns.length; i++) {
                // //
                // If column doesn't match, these cannot be the same ...
                // //
                if (!columns[i].isSameColumn(table.columns[i])) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    // ///
    // Methods from SourceMetadata.
    // ///

    @Override
    public String getEntityName() {
        return entity.getName();
    }

    @Override
    public MetaSchema getMapper() {
        // Reads the source of the current adapter, so the result follows setAdapter.
        return adapter.getSource();
    }

    public String getSchema() {
        return schema;
    }
}
