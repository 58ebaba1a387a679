/*
 * describeSearchLayouts request root element: each string in the list marshals as one sObjectType
 * child, in list order.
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
    "sObjectType"
})
@XmlRootElement(name = "describeSearchLayouts")
public class DescribeSearchLayouts {

    protected List<String> sObjectType;

    // Never returns null. Callers add type names to the returned list, since the class offers no
    // setter.
    public List<String> getSObjectType() {
        if (sObjectType == null) {
            sObjectType = new ArrayList<String>();
        }
        return this.sObjectType;
    }

}
