/*
 * JAXB root element "MruHeader" holding a single boolean, read and written through a plain getter
 * and setter.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "updateMru" })
@XmlRootElement(name = "MruHeader")
public class MruHeader {

	// Primitive, so it is false until set and is always written when marshalled.
	protected boolean updateMru;

	public boolean isUpdateMru() {
		return updateMru;
	}

	public void setUpdateMru(boolean updateMru) {
		this.updateMru = updateMru;
	}

}
