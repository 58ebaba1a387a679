package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p align="left">
 * Java class for WorkspaceMappings complex type.
 * </p>
 *
 *
 * <pre>
 * &lt;complexType name="WorkspaceMappings">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="mapping" type="{http://soap.sforce.com/2006/04/metadata}WorkspaceMapping" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkspaceMappings", propOrder = {

"mapping" })
public class WorkspaceMappings {

	protected List<WorkspaceMapping> mapping;

	/**
	 * Gets the value of the mapping property.
	 *
	 * <p align="left">
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the mapping property.
	 * </p>
	 *
	 * <p align="left">
	 * For example, to add a new item, do as follows:
	 * </p>
	 *
	 *
	 * <pre>
	 * getMapping().add(newItem);
	 * </pre>
	 *
	 *
	 * <p align="left">
	 * Objects of the following type(s) are allowed in the list
	 * {@link WorkspaceMapping }
	 * </p>
	 *
	 *
	 */
	public List<WorkspaceMapping> getMapping() {
		if (mapping == null) {
			mapping = new ArrayList<WorkspaceMapping>();
		}
		return this.mapping;
	}

}
