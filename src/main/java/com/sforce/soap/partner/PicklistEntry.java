/*
 * One picklist entry read from the service. JAXB fills all five elements in propOrder, but only
 * the default flag, the label and the value have getters.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PicklistEntry", propOrder = {
    "active",
    "defaultValue",
    "label",
    "validFor",
    "value"
})
public class PicklistEntry {

    // elements of the response that nothing reads have no accessors
    protected boolean active;
    protected boolean defaultValue;
    // label may come back null through xsi:nil, while value is required and not nillable.
    @XmlElement(required = true, nillable = true)
    protected String label;
    // JAXB maps byte[] to base64Binary, so this element's text arrives already decoded into bytes.
    protected byte[] validFor;
    @XmlElement(required = true)
    protected String value;

    public boolean isDefaultValue() {
        return defaultValue;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

}
