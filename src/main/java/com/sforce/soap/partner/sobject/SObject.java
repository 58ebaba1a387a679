/*
 * Generic record that lets one class stand for any object type, with elements written in
 * propOrder: type, fieldsToNull, Id, then the free-form fields. Every field element other than
 * those three lands in any. Id is required but nillable, so a null id is written as an xsi:nil
 * element rather than left out. Both lists are created on first get, and callers fill them in
 * place.
 */
package com.sforce.soap.partner.sobject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sObject", propOrder = {
    "type",
    "fieldsToNull",
    "id",
    "any"
})
public class SObject {

    @XmlElement(required = true)
    protected String type;
    // Repeated, nillable string elements. A record that lists none still reads back as an empty
    // list through getFieldsToNull.
    @XmlElement(nillable = true)
    protected List<String> fieldsToNull;
    @XmlElement(name = "Id", required = true, nillable = true)
    protected String id;
    // With lax=true, JAXB unmarshals an element into a known class when its name matches a
    // registered root element. Any other element stays a DOM Element, so the list can hold both
    // kinds.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public List<String> getFieldsToNull() {
        if (fieldsToNull == null) {
            fieldsToNull = new ArrayList<String>();
        }
        return this.fieldsToNull;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

}
