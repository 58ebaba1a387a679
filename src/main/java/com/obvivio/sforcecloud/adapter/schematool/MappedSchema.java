/*
 * Represents a schema as a list of MappedTable objects that is loaded lazily, either from a
 * SchemaReader or from saved XML. getTables, findTable and writeXml call load on first use while
 * the list is still null. When there is no reader, load yields an empty list. readXml appends
 * tables built through the connection from Table child elements. writeXml emits a MappedSchema
 * element whose children are each table's own XML. readXml itself reads only the visible attribute
 * of the schema element, so the name is handled by its caller.
 */
package com.obvivio.sforcecloud.adapter.schematool;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.adapter.Connection2;
import com.obvivio.sforcecloud.adapter.metadata.XmlDocumentWriter;

import java.util.ArrayList;

public class MappedSchema extends SchemaNamed {
    static String revision = "$Revision: #2 $";
    /**
     * Source for load; it may be null, in which case the schema starts with no tables.
     */
    SchemaReader loader;
    /**
     * Null until the schema is loaded, added to or read from XML; a null list is what makes
     * getTables call load.
     */
    ArrayList<MappedTable> tables;

    public MappedSchema(String schemaName, SchemaReader schemaReader, boolean listed) {
        super(schemaName, listed);
        loader = schemaReader;
    }

    /**
     * Replaces any existing list, so tables added earlier through addTable are discarded.
     */
    public void load() throws com.obvivio.sforcecloud.error.AdapterException {
        if (loader == null) {
            tables = new ArrayList<MappedTable>();
            return;
        }
        tables = loader.listTables(this);
    }

    public void addTable(MappedTable table) {
        if (null == tables) {
            tables = new ArrayList<MappedTable>();
        }
        tables.add(table);
    }

    public void removeTable(MappedTable table) {
        if (null == tables) {
            return;
        }
        tables.remove(table);
    }

    public ArrayList<MappedTable> getTables() throws  com.obvivio.sforcecloud.error.AdapterException {
        if (null == tables) {
            load();
        }
        return tables;
    }

    /**
     * Matches with case-sensitive equals against either native or normalized names and returns the
     * first hit, or null; tables whose chosen name is null are skipped.
     */
    public MappedTable findTable(String name, boolean byNativeName) throws com.obvivio.sforcecloud.error.AdapterException {
        String tableName;
        getTables();
        for (MappedTable table : tables) {
            tableName = byNativeName ? table.getNativeName() : table.getNormalizedName();
            if (null == tableName || !tableName.equals(name)) continue;
            return table;
        }
        return null;
    }

    public void readXml(XMLStreamReader xmlStreamReader, Connection2 connection) throws XMLStreamException,
            com.obvivio.sforcecloud.error.AdapterException {
        String mappedName;
        String tableName;
        MappedTable mTable;
        // Adds to an existing list rather than replacing it, so tables that were already loaded
        // are kept.
        if (null == tables) {
            tables = new ArrayList<MappedTable>();
        }
        listed = readBooleanAttribute(xmlStreamReader, null, "visible", true);
        int event = xmlStreamReader.next();
        // In XMLStreamConstants, 2 is END_ELEMENT and 1 is START_ELEMENT. The loop ends at the
        // schema's end tag because each Table element is consumed fully by the table's own
        // readXml.
        while (event != 2) {
            if (event == 1) {
                requireStartElement(xmlStreamReader, "Table");
                mappedName = xmlStreamReader.getAttributeValue(null, "mappedName");
                tableName = xmlStreamReader.getAttributeValue(null, "nativeName");
                mTable = connection.openSession(tableName, this, caseInsensitive);
                // A table is marked native only if no table with the same native name is already
                // in the list; with two Table elements both named X, the first is native and the
                // second is not. MappedTable.readXml then sets the flag again from its type
                // attribute.
                mTable.setNativeTable(!hasTable(tableName));
                mTable.setNormalizedName(mappedName);
                mTable.readXml(xmlStreamReader, connection);
                tables.add(mTable);
            }
            event = xmlStreamReader.next();
        }
    }

    /**
     * Uses compareTo, so the match is exact; unlike findTable it reads the field directly and
     * never triggers load.
     */
    private final boolean hasTable(String name) {
        String tableName;
        for (MappedTable table : tables) {
            tableName = table.getNativeName();
            if (null == tableName || 0 != tableName.compareTo(name)) continue;
            return true;
        }
        return false;
    }

    public void writeXml(XmlDocumentWriter xmlDocumentWriter) throws XMLStreamException,
            com.obvivio.sforcecloud.error.AdapterException {
        xmlDocumentWriter.startElement("MappedSchema");
        xmlDocumentWriter.writeAttribute("name", getNativeName());
        xmlDocumentWriter.writeBooleanAttribute("visible", listed);
        writeExtra(xmlDocumentWriter);
        // getTables may load the tables here, so writing a schema that was never loaded queries
        // its reader.
        if (null != getTables()) {
            for (MappedTable table : tables) {
                table.writeXml(xmlDocumentWriter);
            }
        }
        xmlDocumentWriter.endIndentedElement();
    }

    public void writeExtra(XmlDocumentWriter writer) throws XMLStreamException {
    }

    @Override
    public void copyFlags(SchemaNamed other) {
        super.copyFlags(other);
    }
}
