/*
 * Maps one table of a schema to its columns, which load lazily through a SchemaReader or come from
 * XML, and converts the table to and from XML. The column list is filled once and then cached. A
 * pre-order flattened copy of the column tree is also cached, and writeXml emits that copy.
 * getSize sums slot sizes from the column tree. For tables that are not native, it borrows the
 * figure from the native table in the same schema that has the same native name, and it caches the
 * result.
 */
package com.obvivio.sforcecloud.adapter.schematool;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.adapter.Connection2;
import com.obvivio.sforcecloud.adapter.metadata.XmlDocumentWriter;

import java.util.ArrayList;
import java.util.List;

public class MappedTable extends SchemaNamed {
    static String revision = "$Revision: #3 $";
    /**
     * Source for listColumns on first access. When it is null, getColumns yields an empty list
     * instead.
     */
    private SchemaReader loader;
    public MappedSchema schema;
    ArrayList<SchemaColumn> columns;
    /**
     * Pre-order flattening of columns: each parent comes before its descendants. It stays null
     * until getFlatColumns runs.
     */
    ArrayList<SchemaColumn> flatColumns;
    /**
     * Cached result of getSize; null means it has not been computed yet. A -1 result is never
     * stored, so a failed lookup is retried on the next call.
     */
    protected Integer size = null;
    /**
     * True for NATIVE tables and false for USER_DEFINED ones, as read and written in the XML type
     * attribute. It defaults to true.
     */
    boolean nativeTable;

    public MappedTable(String name, MappedSchema schema, SchemaReader loader, boolean listed) {
        super(name, listed);
        this.loader = loader;
        this.schema = schema;
        this.nativeTable = true;
    }

    public String getMappedName() {
        return this.schema.getNativeName();
    }

    public String getNativeName2() {
        return this.schema.getNormalizedName();
    }

    public void setNativeTable(boolean nativeTable) {
        this.nativeTable = nativeTable;
    }

    public boolean isNativeTable() {
        return this.nativeTable;
    }

    @Override
    public void copyFlags(SchemaNamed other) {
        super.copyFlags(other);
    }

    /**
     * Loads the columns once and caches the list. Later calls return the same list even if the
     * loader would now give something different.
     */
    public ArrayList<SchemaColumn> getColumns() throws com.obvivio.sforcecloud.error.AdapterException {
        if (null == this.columns) {
            if (this.loader == null) {
                this.columns = new ArrayList<SchemaColumn>();
                return this.columns;
            }
            this.columns = this.loader.listColumns(this);
        }
        return this.columns;
    }

    /**
     * Walks each top-level column. A leaf is added directly, and a column with children is
     * expanded by collectFlat. For example, A (leaf) plus B with children B1 and B2 gives [A, B,
     * B1, B2]. The result is cached, so any later change to the tree is not reflected.
     */
    public ArrayList<SchemaColumn> getFlatColumns() throws com.obvivio.sforcecloud.error.AdapterException {
        if (this.flatColumns != null) {
            return this.flatColumns;
        }
        if (null == this.columns) {
            this.getColumns();
        }
        this.flatColumns = new ArrayList<SchemaColumn>();
        for (SchemaColumn col : this.columns) {
            if (col.ensureChildren().isEmpty()) {
                this.flatColumns.add(col);
                continue;
            }
            this.collectFlat(col);
        }
        return this.flatColumns;
    }

    /**
     * Adds the parent, then recurses depth-first, so every interior node appears before its own
     * children.
     */
    private final void collectFlat(SchemaColumn parent) {
        this.flatColumns.add(parent);
        for (SchemaColumn col : parent.ensureChildren()) {
            if (col.ensureChildren().isEmpty()) {
                this.flatColumns.add(col);
                continue;
            }
            this.collectFlat(col);
        }
    }

    /**
     * Checks each top-level column's native name first, then searches that column's children
     * through findChild. Top-level columns with a null native name are skipped together with their
     * children. The name must not be null.
     */
    public SchemaColumn findColumn(String name) throws com.obvivio.sforcecloud.error.AdapterException {
        this.getColumns();
        for (SchemaColumn col : this.columns) {
            SchemaColumn child;
            if (null == col.getNativeName()) continue;
            if (name.equals(col.getNativeName())) {
                return col;
            }
            if (null == (child = col.findChild(name))) continue;
            return child;
        }
        return null;
    }

    public void readXml(XMLStreamReader xmlStreamReader, Connection2 connection) throws XMLStreamException,
            com.obvivio.sforcecloud.error.AdapterException {
        if (null == this.columns) {
            this.columns = new ArrayList<SchemaColumn>();
        }
        this.listed = readBooleanAttribute(xmlStreamReader, null, "visible", true);
        // Any type value other than exactly NATIVE marks the table as user-defined.
        this.nativeTable = 0 == xmlStreamReader.getAttributeValue(null, "type").compareTo("NATIVE");
        int event = xmlStreamReader.next();
        // In StAX, event 2 is END_ELEMENT and event 1 is START_ELEMENT. The loop therefore reads
        // child elements until the first end-element event it sees itself.
        while (event != 2) {
            if (event == 1) {
                requireStartElement(xmlStreamReader, "Column");
                String mappedName = xmlStreamReader.getAttributeValue(null, "mappedName");
                String nativeName = xmlStreamReader.getAttributeValue(null, "nativeName");
                String simpleName = xmlStreamReader.getAttributeValue(null, "simpleName");
                // The column object comes from the connection, built from the native and simple
                // names. The mapped name from XML then becomes its normalized name.
                SchemaColumn column = connection.resolveDatabase(nativeName, simpleName, this.caseInsensitive);
                column.setNormalizedName(mappedName);
                column.readXml(xmlStreamReader);
                this.columns.add(column);
            }
            event = xmlStreamReader.next();
        }
    }

    public void writeXml(XmlDocumentWriter xmlDocumentWriter) throws XMLStreamException,
            com.obvivio.sforcecloud.error.AdapterException {
        xmlDocumentWriter.startElement("Table");
        xmlDocumentWriter.writeAttribute("type", this.nativeTable ? "NATIVE" : "USER_DEFINED");
        if (null != this.normalizedName) {
            xmlDocumentWriter.writeAttribute("mappedName", this.normalizedName);
        }
        xmlDocumentWriter.writeAttribute("nativeName", this.rawName);
        xmlDocumentWriter.writeBooleanAttribute("visible", this.listed);
        this.writeExtra(xmlDocumentWriter);
        if (this.flatColumns == null) {
            this.getFlatColumns();
        }
        // Nested columns are written as one flat sequence, in the pre-order built by
        // getFlatColumns.
        for (SchemaColumn col : this.flatColumns) {
            col.writeXml(xmlDocumentWriter);
        }
        xmlDocumentWriter.endIndentedElement();
    }

    /**
     * Hook for subclasses to add attributes or elements after the standard attributes and before
     * the columns. It does nothing by default.
     */
    public void writeExtra(XmlDocumentWriter writer) throws XMLStreamException {
    }

    public int getSize() throws com.obvivio.sforcecloud.error.AdapterException {
        if (this.size != null) {
            return this.size;
        }
        this.getColumns();
        if (this.columns == null || this.columns.isEmpty()) {
            this.size = 0;
            return this.size;
        }
        // For a native table, the size is the sum of the slot sizes of the _id column's fields. If
        // there is no _id column, it returns -1 without caching.
        if (this.isNativeTable()) {
            int total = 0;
            SchemaColumn idColumn = this.findColumn("_id");
            if (idColumn == null) {
                return -1;
            }
            int fieldCount = idColumn.getFieldCount();
            for (int i = 0; i < fieldCount; ++i) {
                total += idColumn.slots[i].size;
            }
            this.size = total;
            return this.size;
        }
        List<SchemaColumn> cols = this.getColumns();
        String arrayColumnName = null;
        boolean hasArrayColumn = false;
        for (SchemaColumn col : cols) {
            // Uses the first column that has no fkTable and is flagged normalizedArray. Its native
            // name is then looked up in the matching native table.
            if (col.fkTable != null || !col.normalizedArray) continue;
            hasArrayColumn = true;
            arrayColumnName = col.getNativeName();
            break;
        }
        if (hasArrayColumn) {
            MappedTable baseTable = null;
            List<MappedTable> tables = this.schema.getTables();
            for (MappedTable table : tables) {
                if (!table.isNativeTable() || !table.getNativeName().equals(this.getNativeName())) continue;
                baseTable = table;
                break;
            }
            if (baseTable == null) {
                return -1;
            }
            SchemaColumn arrayColumn = baseTable.findColumn(arrayColumnName);
            // The size becomes the summed slot sizes of all children of that array column in the
            // native table. For example, two children with slot sizes 4 and 8 give 12.
            List<SchemaColumn> children = arrayColumn.ensureChildren();
            int total = 0;
            for (SchemaColumn col : children) {
                int fieldCount = col.getFieldCount();
                for (int i = 0; i < fieldCount; ++i) {
                    total += col.slots[i].size;
                }
            }
            this.size = total;
            return this.size;
        }
        // Without an array column, the size is copied from the native table with the same native
        // name. It is -1 if there is no such table.
        List<MappedTable> tables = this.schema.getTables();
        for (MappedTable table : tables) {
            if (!table.isNativeTable() || !table.getNativeName().equals(this.getNativeName())) continue;
            this.size = table.getSize();
            return this.size;
        }
        return -1;
    }

    public void addColumn(SchemaColumn column) throws com.obvivio.sforcecloud.error.AdapterException {
        if (this.columns == null) {
            this.columns = new ArrayList<SchemaColumn>();
            this.columns.add(column);
        } else {
            this.columns.add(column);
        }
        // Only the column itself is appended to an existing flattened list, not its children. An
        // unbuilt list picks the column up when it is first built.
        if (this.flatColumns != null) {
            this.flatColumns.add(column);
        }
    }
}
