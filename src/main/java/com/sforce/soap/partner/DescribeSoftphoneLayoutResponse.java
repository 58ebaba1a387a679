/*
 * JAXB binding for the describeSoftphoneLayoutResponse root element, which holds one
 * DescribeSoftphoneLayoutResult through a getter and setter.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "result"
})
@XmlRootElement(name = "describeSoftphoneLayoutResponse")
public class DescribeSoftphoneLayoutResponse {

    // nillable makes a null result marshal as an xsi:nil element instead of being omitted, while
    // required keeps it in the schema.
    @XmlElement(required = true, nillable = true)
    protected DescribeSoftphoneLayoutResult result;

    public DescribeSoftphoneLayoutResult getResult() {
        return result;
    }

    public void setResult(DescribeSoftphoneLayoutResult value) {
        this.result = value;
    }

}
