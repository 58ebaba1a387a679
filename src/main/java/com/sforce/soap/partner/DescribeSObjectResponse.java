/*
 * JAXB binding for the describeSObjectResponse root element, which holds one DescribeSObjectResult
 * through a getter and setter.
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
@XmlRootElement(name = "describeSObjectResponse")
public class DescribeSObjectResponse {

    // nillable lets a null result marshal as an element marked xsi:nil instead of being left out,
    // and required keeps the element in the schema.
    @XmlElement(required = true, nillable = true)
    protected DescribeSObjectResult result;

    public DescribeSObjectResult getResult() {
        return result;
    }

    public void setResult(DescribeSObjectResult value) {
        this.result = value;
    }

}
