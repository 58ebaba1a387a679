/*
 * JAXB-bound result of an asynchronous request, filled by unmarshalling straight into the fields,
 * whose elements follow the propOrder sequence. Only done, id, message, state and statusCode have
 * getters, so only they can be read through this class.
 */
package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AsyncResult", propOrder = {
    "checkOnly",
    "done",
    "id",
    "message",
    "numberComponentErrors",
    "numberComponentsDeployed",
    "numberComponentsTotal",
    "numberTestErrors",
    "numberTestsCompleted",
    "numberTestsTotal",
    "state",
    "stateDetail",
    "stateDetailLastModifiedDate",
    "statusCode"
})
public class AsyncResult {

    // elements of the response that nothing reads have no accessors
    protected boolean checkOnly;
    // Primitive fields cannot be null, so an absent done or count element reads as false or 0.
    protected boolean done;
    // id and state are required schema elements; every other element may be absent and then leaves
    // its field null, false or 0.
    @XmlElement(required = true)
    protected String id;
    protected String message;
    protected int numberComponentErrors;
    protected int numberComponentsDeployed;
    protected int numberComponentsTotal;
    protected int numberTestErrors;
    protected int numberTestsCompleted;
    protected int numberTestsTotal;
    @XmlElement(required = true)
    protected AsyncRequestState state;
    protected String stateDetail;
    // Carried as the XML Schema dateTime type.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar stateDetailLastModifiedDate;
    protected StatusCode statusCode;

    public boolean isDone() {
        return done;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public AsyncRequestState getState() {
        return state;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

}
