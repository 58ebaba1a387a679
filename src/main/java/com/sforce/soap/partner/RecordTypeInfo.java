/*
 * Record type details that JAXB fills from four elements in propOrder. The class has no accessors,
 * so its protected fields can be reached only by JAXB, by subclasses or by code in this package.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordTypeInfo", propOrder = {
    "available",
    "defaultRecordTypeMapping",
    "name",
    "recordTypeId"
})
public class RecordTypeInfo {

    // elements of the response that nothing reads have no accessors
    protected boolean available;
    // Both booleans read as false when their elements are absent; recordTypeId may be nil, while
    // name is required.
    protected boolean defaultRecordTypeMapping;
    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true, nillable = true)
    protected String recordTypeId;

}
