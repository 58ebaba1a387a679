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
 *         &lt;element name="debugLog" type="{http://www.w3.org/2001/XMLSchema}string"/>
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

"debugLog" })
@XmlRootElement(name = "DebuggingInfo")
public class DebuggingInfo {

	@XmlElement(required = true)
	protected String debugLog;

	/**
	 * Gets the value of the debugLog property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getDebugLog() {
		return debugLog;
	}

	/**
	 * Sets the value of the debugLog property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setDebugLog(String value) {
		this.debugLog = value;
	}

}
