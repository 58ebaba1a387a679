/*
 * Root element for InvalidIdFault details; it adds no fields, so it holds only ApiFault's
 * exception code and message.
 */
package com.sforce.soap.partner.fault;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidIdFault")
@XmlRootElement(name = "InvalidIdFault")
public class InvalidIdFault extends ApiFault {
}
