package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p align="left">
 * Java class for DescribeFlexiPageRegion complex type.
 * </p>
 *
 *
 * <pre>
 * &lt;complexType name="DescribeFlexiPageRegion">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="components" type="{urn:partner.soap.sforce.com}DescribeComponentInstance" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DescribeFlexiPageRegion", propOrder = {

"components", "name" })
public class DescribeFlexiPageRegion {

	protected List<DescribeComponentInstance> components;
	@XmlElement(required = true)
	protected String name;

	/**
	 * Gets the value of the components property.
	 *
	 * <p align="left">
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the components property.
	 * </p>
	 *
	 * <p align="left">
	 * For example, to add a new item, do as follows:
	 * </p>
	 *
	 *
	 * <pre>
	 * getComponents().add(newItem);
	 * </pre>
	 *
	 *
	 * <p align="left">
	 * Objects of the following type(s) are allowed in the list
	 * {@link DescribeComponentInstance }
	 * </p>
	 *
	 *
	 */
	public List<DescribeComponentInstance> getComponents() {
		if (components == null) {
			components = new ArrayList<DescribeComponentInstance>();
		}
		return this.components;
	}

	/**
	 * Gets the value of the name property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setName(String value) {
		this.name = value;
	}

}
