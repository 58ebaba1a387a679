/*
 * Named complex type holding a sequence of quickActionListItems elements, unmarshalled into one
 * list of DescribeQuickActionListItemResult.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DescribeQuickActionListResult", propOrder = {
    "quickActionListItems"
})
public class DescribeQuickActionListResult {

    // The element is optional and there is no required flag. An absent element leaves the field
    // null until getQuickActionListItems creates it.
    protected List<DescribeQuickActionListItemResult> quickActionListItems;

    // Returns the live list and creates it when it is missing. Callers fill it directly, since the
    // class has no setter.
    public List<DescribeQuickActionListItemResult> getQuickActionListItems() {
        if (quickActionListItems == null) {
            quickActionListItems = new ArrayList<DescribeQuickActionListItemResult>();
        }
        return this.quickActionListItems;
    }

}
