/*
 * Carries one failure reported by the service: a message, a status code and the names of the
 * affected fields, all filled by JAXB from an Error element.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Error", propOrder = {
    "fields",
    "message",
    "statusCode"
})
public class Error {

    protected List<String> fields;
    @XmlElement(required = true)
    protected String message;
    // The element is required but nillable, so getStatusCode may return null.
    @XmlElement(required = true, nillable = true)
    protected StatusCode statusCode;

    // Returns an empty, mutable list when the error named no fields, and the same list on later
    // calls.
    public List<String> getFields() {
        if (fields == null) {
            fields = new ArrayList<String>();
        }
        return this.fields;
    }

    public String getMessage() {
        return message;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

}
