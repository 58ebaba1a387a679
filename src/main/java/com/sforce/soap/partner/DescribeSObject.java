/*
 * describeSObject request root element that carries a single sObjectType string naming the type to
 * describe.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sObjectType"
})
@XmlRootElement(name = "describeSObject")
public class DescribeSObject {

    // With FIELD access the XML name comes from this field, so the element is sObjectType even
    // though the accessors are spelled getSObjectType and setSObjectType.
    @XmlElement(required = true)
    protected String sObjectType;

    public String getSObjectType() {
        return sObjectType;
    }

    public void setSObjectType(String value) {
        this.sObjectType = value;
    }

}
