/*
 * JAXB binding for the describeTabsResponse root element, whose repeated result children map to a
 * list of DescribeTabSetResult.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "result"
})
@XmlRootElement(name = "describeTabsResponse")
public class DescribeTabsResponse {

    // nillable is per item, so a null entry in the list marshals as an xsi:nil result element and
    // keeps its position.
    @XmlElement(nillable = true)
    protected List<DescribeTabSetResult> result;

    // Creates the list on first use, so callers can iterate it without a null check.
    public List<DescribeTabSetResult> getResult() {
        if (result == null) {
            result = new ArrayList<DescribeTabSetResult>();
        }
        return this.result;
    }

}
