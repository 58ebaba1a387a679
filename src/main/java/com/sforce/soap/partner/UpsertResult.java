/*
 * One record's upsert outcome as JAXB reads it: a success flag, the record id, any errors, and a
 * created flag that has no getter. getErrors creates its list lazily, so a result with no error
 * elements gives an empty list. The id is nillable, so an xsi:nil id reads as null.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpsertResult", propOrder = {
    "created",
    "errors",
    "id",
    "success"
})
public class UpsertResult {

    // elements of the response that nothing reads have no accessors
    protected boolean created;
    protected List<Error> errors;
    // Required in the schema yet nillable, so the element is always present but may be nil.
    @XmlElement(required = true, nillable = true)
    protected String id;
    protected boolean success;

    public List<Error> getErrors() {
        if (errors == null) {
            errors = new ArrayList<Error>();
        }
        return this.errors;
    }

    public String getId() {
        return id;
    }

    public boolean isSuccess() {
        return success;
    }

}
