/*
 * JAXB binding for the describeSearchLayoutsResponse root element, whose repeated result children
 * map to a list of DescribeSearchLayoutResult.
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
@XmlRootElement(name = "describeSearchLayoutsResponse")
public class DescribeSearchLayoutsResponse {

    // nillable works per list item, so a null entry is written as an xsi:nil result element rather
    // than dropped, which keeps the count and order of entries intact.
    @XmlElement(nillable = true)
    protected List<DescribeSearchLayoutResult> result;

    // Lazily creates the list so that it is never null.
    public List<DescribeSearchLayoutResult> getResult() {
        if (result == null) {
            result = new ArrayList<DescribeSearchLayoutResult>();
        }
        return this.result;
    }

}
