/*
 * Named complex type holding one itemApiName string child, read and written through a plain getter
 * and setter.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DescribeSoftphoneLayoutItem", propOrder = {
    "itemApiName"
})
public class DescribeSoftphoneLayoutItem {

    // required is declared in the mapping only. The setter still accepts null and does not
    // validate the value.
    @XmlElement(required = true)
    protected String itemApiName;

    public String getItemApiName() {
        return itemApiName;
    }

    public void setItemApiName(String value) {
        this.itemApiName = value;
    }

}
