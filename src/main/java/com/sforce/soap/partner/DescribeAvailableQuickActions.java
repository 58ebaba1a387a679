package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p align="left">
 * Java class for anonymous complex type.
 * </p>
 *
 * <p align="left">
 * The following schema fragment specifies the expected content contained within
 * this class.
 * </p>
 *
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="contextType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {

"contextType" })
@XmlRootElement(name = "describeAvailableQuickActions")
public class DescribeAvailableQuickActions {

	@XmlElement(required = true, nillable = true)
	protected String contextType;

	/**
	 * Gets the value of the contextType property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getContextType() {
		return contextType;
	}

	/**
	 * Sets the value of the contextType property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setContextType(String value) {
		this.contextType = value;
	}

}
