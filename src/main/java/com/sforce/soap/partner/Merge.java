/*
 * JAXB root element "merge" whose only content is a repeated request element.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "request" })
@XmlRootElement(name = "merge")
public class Merge {

	protected List<MergeRequest> request;

	// Returns the live list, never null; with no setter, callers add merge requests to this list
	// directly.
	public List<MergeRequest> getRequest() {
		if (request == null) {
			request = new ArrayList<MergeRequest>();
		}
		return request;
	}
}
