/*
 * Describes a foreign key between two source tables, read from one XML element. parseXml resolves
 * the primary-key side and the foreign-key side to a data source, table and column through the
 * owning DatabaseMap. It then looks up the named child-to-parent and parent-to-child relationships
 * on the two tables' entities and derives a navigability code from them. Those tables and entities
 * must already be loaded in the DatabaseMap before parseXml runs; after that the object is only
 * read through its getters.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ForeignKeyRelation extends MetadataElement {

    static String revision = "$Revision: #2 $";

    /**
     * One of the navigability codes parseXml assigns; isForwardNavigable and isReverseNavigable
     * each test against one code.
     */
    private static final int NAVIGABLE_BOTH = 1;

    private static final int NAVIGABLE_ONE_WAY = 2;

    private static final int NAVIGABLE_PARENT_ONLY = 3;

    private final DatabaseMap adapter;

    private DataSourceConfig primaryKeyDataSource;

    private SourceTable primaryKeyTable;

    private ColumnMapping primaryKeyColumn;

    private DataSourceConfig foreignKeyDataSource;

    private SourceTable foreignKeyTable;

    private ColumnMapping foreignKeyColumn;

    private ParentRelationship childToParent;

    private MetaRelationship parentToChild;

    private boolean cascadeDelete;

    private int cardinality;

    // ///
    // Constructor.
    // ///

    ForeignKeyRelation(DatabaseMap adapter) {
        this.adapter = adapter;
    }

    // ///
    // Methods for initializing elements from XML.
    // ///

    final void parseXml(XMLStreamReader r) throws XMLStreamException {
        name = r.getAttributeValue(null, "name");

        String pkSchemaName = r
            .getAttributeValue(null, "pkSchema");

        String pkTableName = r.getAttributeValue(
            null,
            "pkTable");

        String pkColumnName = r.getAttributeValue(
            null,
            "pkColumn");

        String fkSchemaName = r
            .getAttributeValue(null, "fkSchema");

        String fkTableName = r.getAttributeValue(
            null,
            "fkTable");

        String fkColumnName = r.getAttributeValue(
            null,
            "fkColumn");

        // With a schema attribute, the side is looked up under that named schema of the map;
        // without one, the map's owner and its own table list are used. The foreign-key side below
        // follows the same rule.
        if (pkSchemaName != null) {
            primaryKeyDataSource = adapter.getSchema(pkSchemaName);
            primaryKeyTable = adapter.getColumn(pkSchemaName, pkTableName);
        } else {
            primaryKeyDataSource = adapter.getOwner();
            primaryKeyTable = adapter.getTable(pkTableName);
        }

        primaryKeyColumn = primaryKeyTable.getColumnByName(pkColumnName);

        if (fkSchemaName != null) {
            foreignKeyDataSource = adapter.getSchema(fkSchemaName);
            foreignKeyTable = adapter.getColumn(fkSchemaName, fkTableName);
        } else {
            foreignKeyDataSource = adapter.getOwner();
            foreignKeyTable = adapter.getTable(fkTableName);
        }

        foreignKeyColumn = foreignKeyTable.getColumnByName(fkColumnName);

        EntityMetadata parent = primaryKeyTable.getEntity();
        EntityMetadata child = foreignKeyTable.getEntity();

        String childToParentName = r.getAttributeValue(
            null,
            "childToParent");

        String parentToChildName = r.getAttributeValue(
            null,
            "parentToChild");

        // Both names must match relationships on the entities, since the navigability test below
        // calls methods on the results.
        childToParent = child.getParentRelationship(childToParentName);

        parentToChild = parent.getChildRelationship(parentToChildName);

        // cascadeDelete is false when the attribute is missing.
        cascadeDelete = readBooleanAttribute(
            r,
            null,
            "cascadeDelete",
            false);

        // Compute cardinality.
        if (childToParent.isCanNavigate() && parentToChild.isCanNavigate()) {
            cardinality = NAVIGABLE_BOTH;
        } else if (childToParent.isCanNavigate()) {
            cardinality = NAVIGABLE_PARENT_ONLY;
        } else {
            cardinality = NAVIGABLE_ONE_WAY;
        }

        // The loop stops at the first END_ELEMENT, so the element is expected to have no child
        // elements.
        int event = r.next();
        while (event != XMLStreamConstants.END_ELEMENT) {
            event = r.next();
        }
    }

    // ///
    // Methods for external use.
    // ///

    public SourceTable getPrimaryKeyTable() {
        return primaryKeyTable;
    }

    public ColumnMapping getPrimaryKeyColumn() {
        return primaryKeyColumn;
    }

    public SourceTable getForeignKeyTable() {
        return foreignKeyTable;
    }

    public ColumnMapping getForeignKeyColumn() {
        return foreignKeyColumn;
    }

    public boolean isCascadeDelete() {
        return cascadeDelete;
    }

    public MetaRelationship getParentToChild() {
        return parentToChild;
    }

    public ParentRelationship getChildToParent() {
        return childToParent;
    }

    public boolean isForwardNavigable() {
        return cardinality != NAVIGABLE_PARENT_ONLY;
    }

    public boolean isReverseNavigable() {
        return cardinality != NAVIGABLE_ONE_WAY;
    }

    public DataSourceConfig getForeignKeyDataSource() {
        return foreignKeyDataSource;
    }

    public DataSourceConfig getPrimaryKeyDataSource() {
        return primaryKeyDataSource;
    }
}
