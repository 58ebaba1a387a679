/*
 * describeQuickActions request root element: each string in the list marshals as one quickActions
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
    "quickActions"
})
@XmlRootElement(name = "describeQuickActions")
public class DescribeQuickActions {

    protected List<String> quickActions;

    // Never returns null. Adding names to this returned list is the only way to fill the request,
    // because no setter exists.
    public List<String> getQuickActions() {
        if (quickActions == null) {
            quickActions = new ArrayList<String>();
        }
        return this.quickActions;
    }

}
