package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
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
 *         &lt;element name="allOrNone" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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

"allOrNone" })
@XmlRootElement(name = "AllOrNoneHeader")
public class AllOrNoneHeader {

	protected boolean allOrNone;

	/**
	 * Gets the value of the allOrNone property.
	 *
	 */
	public boolean isAllOrNone() {
		return allOrNone;
	}

	/**
	 * Sets the value of the allOrNone property.
	 *
	 */
	public void setAllOrNone(boolean value) {
		this.allOrNone = value;
	}

}
