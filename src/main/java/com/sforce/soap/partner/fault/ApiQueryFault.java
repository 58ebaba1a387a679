/*
 * Fault layer between ApiFault and the four subclasses named in @XmlSeeAlso, adding integer row
 * and column elements. They have no getters, and as ints they read as 0 when the elements are
 * absent.
 */
package com.sforce.soap.partner.fault;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApiQueryFault", propOrder = {
    "row",
    "column"
})
@XmlSeeAlso({
    InvalidFieldFault.class,
    InvalidSObjectFault.class,
    MalformedQueryFault.class,
    MalformedSearchFault.class
})
public class ApiQueryFault extends ApiFault {

    // elements of the response that nothing reads have no accessors
    protected int row;
    protected int column;

}
