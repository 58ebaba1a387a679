/*
 * Holds the metadata for one entity: five capability flags, an ordered column array with a name
 * index, and lists of parent and child relationships. parseXml reads the entity's attributes, then
 * builds one column per Field child through the subclass's createColumn, then hands the list to
 * setColumns. Relationships are added one at a time through readParentRelationship and
 * readChildRelationship and are later linked by resolveReferences. The lookups scan the lists,
 * matching either by exact name or by object identity.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.error.AdapterException;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class EntityMetadata extends MetadataElement {

    static String revision = "$Revision: #3 $";

    private String               name;

    protected MetaSchema         mapper;

    private boolean              canQuery;

    private boolean              canInsert;
    
    private boolean              canUpdate;
    
    private boolean              canDelete;

    private boolean              canQueryDeleted;

    /**
     * Stays null until setColumns runs, so getColumns, getColumnCount and getColumn need parsing
     * or setColumns to have happened first.
     */
    private MetaColumn           columns[];

    /**
     * Keyed by column name; it is filled by setColumns and never cleared, so a second call adds to
     * the entries already there.
     */
    private Hashtable<String, MetaColumn> columnsByName;

    private String               pluralName;

    // Child relationships.
    protected ArrayList<MetaRelationship> childRelationships;

    // Parent relationships.
    protected ArrayList<ParentRelationship> parentRelationships;

    // ///
    // Constructor.
    // ///

    public EntityMetadata(MetaSchema mapper) {
        this.mapper = mapper;

        parentRelationships = new ArrayList<ParentRelationship>();
        childRelationships = new ArrayList<MetaRelationship>();
        columnsByName = new Hashtable<String, MetaColumn>();
    }

    public MetaSchema getMapper() {
        return mapper;
    }

    // ///
    // Methods for constructing metadata tree.
    // ///

    protected abstract MetaColumn createColumn(int ordinal);

    protected ParentRelationship createParentRelationship(MetaColumn column) {
        return new ParentRelationship(this, column);
    }

    protected MetaRelationship createChildRelationship(MetaColumn column) {
        return new MetaRelationship(this, column);
    }

    @Override
    protected void copyFrom(MetadataElement element) {
        super.copyFrom(element);

        EntityMetadata metadata = (EntityMetadata) element;

        canQuery = metadata.canQuery;
        canInsert = metadata.canInsert;
        canUpdate = metadata.canUpdate;
        canDelete = metadata.canDelete;
        canQueryDeleted = metadata.canQueryDeleted;
    }

    protected void parseXml(XMLStreamReader r) throws XMLStreamException {
        super.name = r.getAttributeValue(null, "name");
        pluralName = r.getAttributeValue(
            "http//datadirect.com/cloud/native/sforce/1.0",
            "pluralName");
        // Each flag passes true as the last argument to readBooleanAttribute.
        canQuery = readBooleanAttribute(
            r,
            null,
            "canQuery",
            true);
        canInsert = readBooleanAttribute(
            r,
            null,
            "canInsert",
            true);
        canUpdate = readBooleanAttribute(
            r,
            null,
            "canUpdate",
            true);
        canDelete = readBooleanAttribute(
            r,
            null,
            "canDelete",
            true);
        canQueryDeleted = readBooleanAttribute(
            r,
            null,
            "canQueryDeleted",
            true);

        // Read the columns.
        ArrayList<MetaColumn> cols = new ArrayList<MetaColumn>();
        // The loop stops at the first END_ELEMENT it sees, so it relies on readColumn consuming
        // each Field through its own end tag; that way the END_ELEMENT that ends the loop belongs
        // to the entity.
        int event = r.next();
        while (event != XMLStreamConstants.END_ELEMENT) {
            if (event == XMLStreamConstants.START_ELEMENT) {
                requireStartElement(r, "Field");
                // The ordinal is the column's position in parse order, so the first Field gets 0,
                // the second 1, and so on.
                MetaColumn column = createColumn(cols.size());
                column.readColumn(r);
                cols.add(column);
            }
            event = r.next();
        }
        setColumns(cols);
    }

    /**
     * Copies the list into a new array in the same order and indexes every column by name; if two
     * columns share a name, the later one replaces the earlier in the map, and Hashtable throws
     * NullPointerException on a null name.
     */
    public void setColumns(ArrayList<MetaColumn> list) {
        columns = new MetaColumn[list.size()];
        list.toArray(columns);

        for (int i = 0; i < columns.length; i++) {
            MetaColumn col = columns[i];
            columnsByName.put(col.getName(), col);
        }
    }

    /**
     * Swaps rather than shifts: for columns [A, B, C, D], moving D to 1 gives [A, D, C, B]. If the
     * column is not in the array nothing changes, and a dest outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public void moveColumn(MetaColumn column, int dest) {
        for (int i = 0; i < columns.length; i++) {
            if (column == columns[i]) {
                if (i != dest) {
                    columns[i] = columns[dest];
                    columns[dest] = column;
                }
                break;
            }
        }
    }

    /**
     * The relationship is created with this entity as owner, parses its own XML, then is appended,
     * so list order follows read order.
     */
    protected void readChildRelationship(XMLStreamReader r, MetaColumn column)
        throws XMLStreamException {
        MetaRelationship relation = createChildRelationship(column);
        relation.parseXml(r);
        childRelationships.add(relation);
    }

    protected void readParentRelationship(XMLStreamReader r, MetaColumn column)
        throws XMLStreamException {
        ParentRelationship relation = createParentRelationship(column);
        relation.parseXml(r);
        parentRelationships.add(relation);
    }

    public boolean isCanQuery() {
        return canQuery;
    }

    public boolean isCanInsert() {
        return canInsert;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public boolean isCanUpdate() {
        return canUpdate;
    }

    public boolean isCanQueryDeleted() {
        return canQueryDeleted;
    }

    public MetaColumn[] getColumns() {
        return columns;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public MetaColumn getColumn(int index) {
        return columns[index];
    }

    public MetaColumn getColumnByName(String name) {
        return columnsByName.get(name);
    }

    public int getChildRelationshipCount() {
        return childRelationships.size();
    }

    public MetaRelationship getChildRelationshipAt(int index) {
        return childRelationships.get(index);
    }

    public int getParentRelationshipCount() {
        return parentRelationships.size();
    }

    /**
     * compareTo returning 0 means an exact, case-sensitive match; the first match in list order
     * wins, null means none found, and a null pathName throws NullPointerException.
     */
    public ParentRelationship getParentRelationship(String pathName) {
        for (int i = 0, cnt = parentRelationships.size(); i < cnt; i++) {
            ParentRelationship relation = parentRelationships.get(i);
            if (pathName.compareTo(relation.getName()) == 0) {
                return relation;
            }
        }
        return null;
    }

    public MetaRelationship getChildRelationship(String pathName) {
        for (int i = 0, cnt = childRelationships.size(); i < cnt; i++) {
            MetaRelationship relation = childRelationships.get(i);
            if (pathName.compareTo(relation.getName()) == 0) {
                return relation;
            }
        }
        return null;
    }

    public ParentRelationship getParentRelationshipAt(int index) {
        return parentRelationships.get(index);
    }

    /**
     * Matches by reference, not equals, so only the same MetaColumn instance that built the
     * relationship is found.
     */
    public ParentRelationship findParentRelationshipByColumn(MetaColumn column) {
        for (int i = 0, cnt = parentRelationships.size(); i < cnt; i++) {
            ParentRelationship relation = parentRelationships.get(i);
            if (relation.getColumn() == column) {
                return relation;
            }
        }
        return null;
    }

    /**
     * removeAll uses equals and drops every occurrence of each given relationship.
     */
    final void removeChildRelationships(ArrayList<MetaRelationship> relations) {
        childRelationships.removeAll(relations);
    }

    /**
     * All three parts are compared by reference, and the first relationship matching all of them
     * is returned, or null if none does.
     */
    public MetaRelationship findChildRelationship(MetaColumn column,
        EntityMetadata childEntity, MetaColumn childColumn) {
        for (int i = 0, cnt = childRelationships.size(); i < cnt; i++) {
            MetaRelationship relation = childRelationships.get(i);
            if (relation.getColumn() == column &&
                relation.getChildTable() == childEntity &&
                relation.getChildColumn() == childColumn) {
                return relation;
            }
        }
        return null;
    }

    public ParentRelationship findParentRelationship(MetaColumn column,
        EntityMetadata parentEntity, MetaColumn parentColumn) {
        for (int i = 0, cnt = parentRelationships.size(); i < cnt; i++) {
            ParentRelationship relation = parentRelationships.get(i);
            if (relation.getColumn() == column &&
                relation.getParentEntity() == parentEntity &&
                relation.getParentColumn() == parentColumn) {
                return relation;
            }
        }
        return null;
    }

    /**
     * All parent relationships are resolved before any child relationship; if a resolve throws
     * AdapterException, the rest stay unresolved.
     */
    final void resolveReferences() throws AdapterException {
        int cnt = parentRelationships.size();

        for (int i = 0; i < cnt; i++) {
            parentRelationships.get(i).resolve();
        }

        cnt = childRelationships.size();

        for (int i = 0; i < cnt; i++) {
            childRelationships.get(i).resolve();
        }
    }

    /**
     * Returns the private name set through setName, which is a separate field from the superclass
     * name that parseXml assigns.
     */
    public String getName2() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPluralName() {
        return pluralName;
    }

    public void setPluralName(String pluralName) {
        this.pluralName = pluralName;
    }
}
