/*
 * Base fault detail that every fault class in this package extends, holding a required exception
 * code and message. @XmlSeeAlso names the subclasses so JAXB knows them when unmarshalling, and
 * can build the most specific type for a detail element. Callers read both values through the
 * getters.
 */
package com.sforce.soap.partner.fault;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApiFault", propOrder = {
    "exceptionCode",
    "exceptionMessage"
})
@XmlSeeAlso({
    ApiQueryFault.class,
    InvalidIdFault.class,
    InvalidQueryLocatorFault.class,
    LoginFault.class,
    UnexpectedErrorFault.class
})
public class ApiFault {

    // Unmarshalled through ExceptionCode; text with no matching constant cannot become a value.
    @XmlElement(required = true)
    protected ExceptionCode exceptionCode;
    @XmlElement(required = true)
    protected String exceptionMessage;

    public ExceptionCode getExceptionCode() {
        return exceptionCode;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

}
