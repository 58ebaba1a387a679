package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of deleting one record. The outcome is read through isSuccess and getErrors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteResult", propOrder = {
    "errors",
    "id",
    "success"
})
public class DeleteResult {

    // elements of the response that nothing reads have no accessors
    protected List<Error> errors;
    @XmlElement(required = true, nillable = true)
    protected String id;
    // Primitive field, so a response without a success element reads as false.
    protected boolean success;

    // Lazily creates the list and returns it live, so a result with no error elements gives an
    // empty list, never null.
    public List<Error> getErrors() {
        if (errors == null) {
            errors = new ArrayList<Error>();
        }
        return this.errors;
    }

    public boolean isSuccess() {
        return success;
    }

}
