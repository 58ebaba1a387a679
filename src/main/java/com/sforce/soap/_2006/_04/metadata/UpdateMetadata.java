/*
 * Pairs the name a component currently has with the Metadata describing it, so an update can
 * target an existing item.
 */
package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateMetadata", propOrder = {
    "currentName",
    "metadata"
})
public class UpdateMetadata {

    // Both elements are required by the schema, in the order currentName then metadata, but
    // neither setter checks for null.
    @XmlElement(required = true)
    protected String currentName;
    @XmlElement(required = true)
    protected Metadata metadata;

    public void setCurrentName(String value) {
        this.currentName = value;
    }

    public void setMetadata(Metadata value) {
        this.metadata = value;
    }

}
