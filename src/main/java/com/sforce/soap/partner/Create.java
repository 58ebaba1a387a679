package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import com.sforce.soap.partner.sobject.SObject;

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
 *         &lt;element name="sObjects" type="{urn:partner.soap.sforce.com}sObject" maxOccurs="unbounded" minOccurs="0"/>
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

"sObjects" })
@XmlRootElement(name = "create")
public class Create {

	protected List<SObject> sObjects;

	/**
	 * Gets the value of the sObjects property.
	 *
	 * <p align="left">
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the sObjects property.
	 * </p>
	 *
	 * <p align="left">
	 * For example, to add a new item, do as follows:
	 * </p>
	 *
	 *
	 * <pre>
	 * getSObjects().add(newItem);
	 * </pre>
	 *
	 *
	 * <p align="left">
	 * Objects of the following type(s) are allowed in the list
	 * {@link SObject }
	 * </p>
	 *
	 *
	 */
	public List<SObject> getSObjects() {
		if (sObjects == null) {
			sObjects = new ArrayList<SObject>();
		}
		return this.sObjects;
	}

}
