/*
 * Relationship from a referencing column to a parent object, which may carry its own Salesforce
 * name. parseXml reads the optional sforceName attribute before base parsing.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.adapter.metadata.MetaColumn;
import com.obvivio.sforcecloud.adapter.metadata.EntityMetadata;
import com.obvivio.sforcecloud.adapter.metadata.ParentRelationship;

public class SforceParentRelationship extends ParentRelationship
{
    static String revision = "$Revision: #1 $";

    private String sforceName;

    protected SforceParentRelationship(
        EntityMetadata referencingTable, MetaColumn referencingColumn)
    {
        super(referencingTable, referencingColumn);
    }


    @Override
    protected void parseXml(XMLStreamReader in)
        throws XMLStreamException
    {

        sforceName = in.getAttributeValue(SforceMetaSchema.NAMESPACE,
            SforceMetaSchema.SFORCE_NAME_ATTR);

        super.parseXml(in);
    }

    final String getSforceName()
    {
        // With no sforceName attribute read, the inherited relationship name is returned instead.
        if (sforceName == null) {
            return name;
        } else{
            return sforceName;
        }
    }
}
