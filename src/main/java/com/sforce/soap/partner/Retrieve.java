/*
 * Request wrapper for retrieve: fieldList, sObjectType and ids are written in that order inside a
 * retrieve element. The ids list has no setter and is filled through getIds.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "fieldList",
    "sObjectType",
    "ids"
})
@XmlRootElement(name = "retrieve")
public class Retrieve {

    @XmlElement(required = true)
    protected String fieldList;
    @XmlElement(required = true)
    protected String sObjectType;
    // Not required, so a null or empty list writes no ids elements.
    protected List<String> ids;

    public void setFieldList(String value) {
        this.fieldList = value;
    }

    public void setSObjectType(String value) {
        this.sObjectType = value;
    }

    // Creates the list on the first call and returns the live list; callers add ids to it
    // directly.
    public List<String> getIds() {
        if (ids == null) {
            ids = new ArrayList<String>();
        }
        return this.ids;
    }

}
