/*
 * Request body for the getDeleted operation, naming an object type and a dateTime window. Callers
 * fill it through the setters before JAXB marshals it under the getDeleted root element.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sObjectType",
    "startDate",
    "endDate"
})
@XmlRootElement(name = "getDeleted")
public class GetDeleted {

    @XmlElement(required = true)
    protected String sObjectType;
    // XmlSchemaType makes JAXB write the calendar in xsd:dateTime form.
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar startDate;
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar endDate;

    // Each setter only stores its argument. Nothing checks that startDate comes before endDate.
    public void setSObjectType(String value) {
        this.sObjectType = value;
    }

    public void setStartDate(XMLGregorianCalendar value) {
        this.startDate = value;
    }

    public void setEndDate(XMLGregorianCalendar value) {
        this.endDate = value;
    }

}
