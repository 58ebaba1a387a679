package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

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
 *         &lt;element name="sObjectType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="recordTypeIds" type="{http://www.w3.org/2001/XMLSchema}ID" maxOccurs="unbounded" minOccurs="0"/>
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

"sObjectType", "recordTypeIds" })
@XmlRootElement(name = "describeCompactLayouts")
public class DescribeCompactLayouts {

	@XmlElement(required = true)
	protected String sObjectType;
	protected List<String> recordTypeIds;

	/**
	 * Gets the value of the sObjectType property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getSObjectType() {
		return sObjectType;
	}

	/**
	 * Sets the value of the sObjectType property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setSObjectType(String value) {
		this.sObjectType = value;
	}

	/**
	 * Gets the value of the recordTypeIds property.
	 *
	 * <p align="left">
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the recordTypeIds property.
	 * </p>
	 *
	 * <p align="left">
	 * For example, to add a new item, do as follows:
	 * </p>
	 *
	 *
	 * <pre>
	 * getRecordTypeIds().add(newItem);
	 * </pre>
	 *
	 *
	 * <p align="left">
	 * Objects of the following type(s) are allowed in the list
	 * {@link String }
	 * </p>
	 *
	 *
	 */
	public List<String> getRecordTypeIds() {
		if (recordTypeIds == null) {
			recordTypeIds = new ArrayList<String>();
		}
		return this.recordTypeIds;
	}

}
