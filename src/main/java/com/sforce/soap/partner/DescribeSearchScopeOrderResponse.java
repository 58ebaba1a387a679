/*
 * JAXB binding for the describeSearchScopeOrderResponse root element, whose repeated result
 * children become a list of DescribeSearchScopeOrderResult.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "result"
})
@XmlRootElement(name = "describeSearchScopeOrderResponse")
public class DescribeSearchScopeOrderResponse {

    // An optional element with no nillable flag. It stays null until the getter creates it.
    protected List<DescribeSearchScopeOrderResult> result;

    // Returns the live list and creates it when missing. An empty response therefore yields an
    // empty list, never null.
    public List<DescribeSearchScopeOrderResult> getResult() {
        if (result == null) {
            result = new ArrayList<DescribeSearchScopeOrderResult>();
        }
        return this.result;
    }

}
