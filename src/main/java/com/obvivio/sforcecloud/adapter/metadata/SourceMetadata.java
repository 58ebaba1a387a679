/*
 * Contract for a mapped source: a column ordinal by name, the entity name, and the MetaSchema it
 * maps onto.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import com.obvivio.sforcecloud.error.AdapterException;

public abstract class SourceMetadata extends MetadataElement {

    static String revision = "$Revision: #1 $";
    
    public abstract int getColumnOrdinal(String name) throws AdapterException;
    public abstract String getEntityName();
    public abstract MetaSchema getMapper();
}
