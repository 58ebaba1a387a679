/**
 * Binds every JAXB type in the fault package to its own namespace, with qualified local elements.
 */
@XmlSchema(namespace = "urn:fault.partner.soap.sforce.com", elementFormDefault = XmlNsForm.QUALIFIED)
package com.sforce.soap.partner.fault;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
