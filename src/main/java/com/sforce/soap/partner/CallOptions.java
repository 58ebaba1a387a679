/*
 * Carries the CallOptions root element with one client element, set by callers before the header
 * is marshalled.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "client"
})
@XmlRootElement(name = "CallOptions")
public class CallOptions {

    // Required by the schema, but setClient accepts null without checking.
    @XmlElement(required = true)
    protected String client;

    public void setClient(String value) {
        this.client = value;
    }

}
