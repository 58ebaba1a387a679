/*
 * Base for relationships owned by one entity and column. It keeps both from construction and reads
 * the shared name and canNavigate attributes; subclasses call this parser first and then read
 * their own attributes.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class RelationshipBase extends MetadataElement {

    static String revision = "$Revision: #2 $";

    protected EntityMetadata entity;

    protected MetaColumn column;

    protected boolean canNavigate;

    // ///
    // Constructor.
    // ///

    protected RelationshipBase(EntityMetadata entity, MetaColumn column) {
        this.entity = entity;
        this.column = column;
    }

    // ///
    // Methods for constructing metadata tree.
    // ///

    protected void parseXml(XMLStreamReader r) throws XMLStreamException {
        name = r.getAttributeValue(null, "name");
        // canNavigate passes true as the default for a missing attribute.
        canNavigate = readBooleanAttribute(
            r,
            null,
            "canNavigate",
            true);
    }

    // ///
    // Methods for external use.
    // ///

    public EntityMetadata getEntity() {
        return entity;
    }

    public MetaColumn getColumn() {
        return column;
    }

    public boolean isCanNavigate() {
        return canNavigate;
    }
}
