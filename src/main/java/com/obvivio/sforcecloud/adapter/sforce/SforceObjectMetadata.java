/*
 * Builds the Salesforce view of one object from the schema XML. parseXml takes the custom,
 * keyPrefix, canRetrieve and label attributes off the current element before handing the reader to
 * the base parser. The two factory overrides make the base class create SforceColumn and
 * SforceParentRelationship members tied to this object.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.adapter.metadata.MetaColumn;
import com.obvivio.sforcecloud.adapter.metadata.EntityMetadata;
import com.obvivio.sforcecloud.adapter.metadata.ParentRelationship;

class SforceObjectMetadata extends EntityMetadata
{
    static String revision = "$Revision: #1 $";

    private boolean custom;
    private String keyPrefix;
    private boolean canRetrieve;
    private String label;

    SforceObjectMetadata(SforceMetaSchema schema)
    {
        super(schema);
    }

    @Override
    protected MetaColumn createColumn(int ordinal)
    {
        return new SforceColumn(this, ordinal);
    }

    @Override
    protected ParentRelationship createParentRelationship(MetaColumn referencingColumn)
    {
        return new SforceParentRelationship(this, referencingColumn);
    }

    @Override
    protected void parseXml(XMLStreamReader in)
        throws XMLStreamException
    {
        // Missing attributes fall back: custom to false and canRetrieve to true, while keyPrefix
        // and label stay null.
        custom = readBooleanAttribute(in, SforceMetaSchema.NAMESPACE,
            SforceMetaSchema.CUSTOM_ATTR, false);

        keyPrefix = in.getAttributeValue(SforceMetaSchema.NAMESPACE,
            SforceMetaSchema.KEY_PREFIX_ATTR);

        canRetrieve = readBooleanAttribute(in, SforceMetaSchema.NAMESPACE,
            SforceMetaSchema.CAN_RETRIEVE_ATTR, true);

        label = in.getAttributeValue(SforceMetaSchema.NAMESPACE,
            SforceMetaSchema.LABEL_ATTR2);

        super.parseXml(in);
    }

    final boolean isCustom()
    {
        return custom;
    }

    final String getKeyPrefix()
    {
        return keyPrefix;
    }

    final boolean isRetrievable()
    {
        return canRetrieve;
    }

    final String getLabel()
    {
        return label;
    }
}
