package com.sforce.soap.partner;

import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlAccessType;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlAccessorType;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlElement;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlRootElement;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sObjectType"
})
@XmlRootElement(name = "describeSObject")
public class DescribeSObject {

    @XmlElement(required = true)
    protected String sObjectType;

    public String getSObjectType() {
        return sObjectType;
    }

    public void setSObjectType(String value) {
        this.sObjectType = value;
    }

}
