/*
 * JAXB binding for the describeGlobalResponse root element, which carries one DescribeGlobalResult
 * in its result child through a plain getter and setter.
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
@XmlRootElement(name = "describeGlobalResponse")
public class DescribeGlobalResponse {

    // required marks the element as mandatory in the schema mapping, but setResult still accepts
    // null and nothing here checks for it.
    @XmlElement(required = true)
    protected DescribeGlobalResult result;

    public DescribeGlobalResult getResult() {
        return result;
    }

    public void setResult(DescribeGlobalResult result) {
        this.result = result;
    }

}
