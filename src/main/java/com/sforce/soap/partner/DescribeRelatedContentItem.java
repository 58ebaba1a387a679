/*
 * Named complex type wrapping exactly one describeLayoutItem child of type DescribeLayoutItem,
 * exposed through a getter and setter.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DescribeRelatedContentItem", propOrder = {
    "describeLayoutItem"
})
public class DescribeRelatedContentItem {

    // Marked required in the mapping only. The setter accepts null, and with FIELD access JAXB
    // reads and writes this field directly.
    @XmlElement(required = true)
    protected DescribeLayoutItem describeLayoutItem;

    public DescribeLayoutItem getDescribeLayoutItem() {
        return describeLayoutItem;
    }

    public void setDescribeLayoutItem(DescribeLayoutItem value) {
        this.describeLayoutItem = value;
    }

}
