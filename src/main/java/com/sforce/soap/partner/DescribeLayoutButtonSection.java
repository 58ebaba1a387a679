/*
 * Named complex type DescribeLayoutButtonSection with no root element, so it appears only nested
 * inside other elements; its repeated detailButtons children map to one list.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DescribeLayoutButtonSection", propOrder = {
    "detailButtons"
})
public class DescribeLayoutButtonSection {

    // required applies to the element in the schema mapping. The getter still hands back an empty
    // list when no buttons were set.
    @XmlElement(required = true)
    protected List<DescribeLayoutButton> detailButtons;

    // Lazily creates the list, so it is never null. Items are added through this live reference,
    // because there is no setter.
    public List<DescribeLayoutButton> getDetailButtons() {
        if (detailButtons == null) {
            detailButtons = new ArrayList<DescribeLayoutButton>();
        }
        return this.detailButtons;
    }

}
