/*
 * A relationship from an entity to its parent. parseXml stores the parent object and field names
 * as text, and resolve later turns them into the parent EntityMetadata and MetaColumn through the
 * owning entity's mapper. Until resolve succeeds, getParentEntity and getParentColumn return null.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.error.AdapterException;

public class ParentRelationship extends RelationshipBase {

    static String revision = "$Revision: #2 $";

    protected String       parentObject;

    private EntityMetadata parentEntity;

    protected String       parentField;

    private MetaColumn parentColumn;

    // ///
    // Constructor.
    // ///

    protected ParentRelationship(EntityMetadata entity, MetaColumn column) {
        super(entity, column);
    }

    // ///
    // Methods for constructing metadata tree.
    // ///

    @Override
    protected void parseXml(XMLStreamReader r) throws XMLStreamException {
        super.parseXml(r);

        parentObject = r.getAttributeValue(null, "parentObject");
        parentField = r.getAttributeValue(null, "parentField");

        // Consumes events up to the first END_ELEMENT, ignoring any content.
        int event = r.next();
        while (event != XMLStreamConstants.END_ELEMENT) {
            event = r.next();
        }
    }

    // ///
    // Methods for external use.
    // ///

    public EntityMetadata getParentEntity() {
        return parentEntity;
    }

    public MetaColumn getParentColumn() {
        return parentColumn;
    }

    public String getParentObject() {
        return parentObject;
    }

    // ///
    // Private methods for internal use.
    // ///

    final void resolve() throws AdapterException {
        // Resolution runs in two steps so each failure reports what was missing. An unknown parent
        // object raises a mapping error; a field missing from a found parent raises a schema
        // error. Both errors carry the entity name and the relationship name.
        parentEntity = entity.getMapper().findTable(parentObject);
        if (parentEntity == null) {
            throw ErrorBuilder.badMappingError(entity.getName(), name, parentObject);
        }

        parentColumn = parentEntity.getColumnByName(parentField);
        if (parentColumn == null) {
            throw ErrorBuilder.badSchemaError(entity.getName(), name, parentField);
        }
    }
}
