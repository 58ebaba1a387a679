package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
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
 *         &lt;element name="result" type="{urn:partner.soap.sforce.com}LeadConvertResult" maxOccurs="unbounded" minOccurs="0"/>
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

"result" })
@XmlRootElement(name = "convertLeadResponse")
public class ConvertLeadResponse {

	protected List<LeadConvertResult> result;

	/**
	 * Gets the value of the result property.
	 *
	 * <p align="left">
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the result property.
	 * </p>
	 *
	 * <p align="left">
	 * For example, to add a new item, do as follows:
	 * </p>
	 *
	 *
	 * <pre>
	 * getResult().add(newItem);
	 * </pre>
	 *
	 *
	 * <p align="left">
	 * Objects of the following type(s) are allowed in the list
	 * {@link LeadConvertResult }
	 * </p>
	 *
	 *
	 */
	public List<LeadConvertResult> getResult() {
		if (result == null) {
			result = new ArrayList<LeadConvertResult>();
		}
		return this.result;
	}

}
