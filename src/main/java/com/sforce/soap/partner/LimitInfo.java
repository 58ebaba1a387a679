package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LimitInfo", propOrder = {
    "current",
    "limit",
    "type"
})
public class LimitInfo {

    // elements of the response that nothing reads have no accessors
    protected int current;
    protected int limit;
    @XmlElement(required = true)
    protected String type;

}
