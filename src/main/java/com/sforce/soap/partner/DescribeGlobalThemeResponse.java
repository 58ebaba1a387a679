/*
 * JAXB binding for the describeGlobalThemeResponse root element, which holds one result child
 * through a plain getter and setter.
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
@XmlRootElement(name = "describeGlobalThemeResponse")
public class DescribeGlobalThemeResponse {

    // The payload type is DescribeGlobalTheme2, which is a different class from the empty
    // DescribeGlobalTheme request above. required is declared in the mapping only and is not
    // checked by the setter.
    @XmlElement(required = true)
    protected DescribeGlobalTheme2 result;

    public DescribeGlobalTheme2 getResult() {
        return result;
    }

    public void setResult(DescribeGlobalTheme2 result) {
        this.result = result;
    }

}
