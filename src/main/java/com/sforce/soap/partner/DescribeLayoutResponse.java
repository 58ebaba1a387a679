/*
 * Maps the describeLayoutResponse XML element to a Java object holding one DescribeLayoutResult,
 * which JAXB binds directly through the field.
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
@XmlRootElement(name = "describeLayoutResponse")
public class DescribeLayoutResponse {

    // Nillable lets the element arrive as xsi:nil, so getResult may return null.
    @XmlElement(required = true, nillable = true)
    protected DescribeLayoutResult result;

    public DescribeLayoutResult getResult() {
        return result;
    }

    public void setResult(DescribeLayoutResult result) {
        this.result = result;
    }

}
