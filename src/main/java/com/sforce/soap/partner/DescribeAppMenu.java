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
 *         &lt;element name="appMenuType" type="{urn:partner.soap.sforce.com}AppMenuType"/>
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

"appMenuType" })
@XmlRootElement(name = "describeAppMenu")
public class DescribeAppMenu {

	@XmlElement(required = true)
	protected AppMenuType appMenuType;

	/**
	 * Gets the value of the appMenuType property.
	 *
	 * @return possible object is {@link AppMenuType }
	 *
	 */
	public AppMenuType getAppMenuType() {
		return appMenuType;
	}

	/**
	 * Sets the value of the appMenuType property.
	 *
	 * @param value
	 *            allowed object is {@link AppMenuType }
	 *
	 */
	public void setAppMenuType(AppMenuType value) {
		this.appMenuType = value;
	}

}
