/*
 * Holds one action override from a partner API describe response. JAXB fills its four elements
 * directly through field access.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionOverride", propOrder = {
    "isAvailableInTouch",
    "name",
    "pageId",
    "url"
})
public class ActionOverride {

    // elements of the response that nothing reads have no accessors
    protected boolean isAvailableInTouch;
    // When name is absent, JAXB leaves it null.
    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected String pageId;
    // Nillable, so an element marked xsi:nil unmarshals to null rather than an empty string.
    @XmlElement(required = true, nillable = true)
    protected String url;

}
