package com.sforce.soap.partner;

import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlAccessType;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlAccessorType;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlElement;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlRootElement;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "result"
})
@XmlRootElement(name = "describeGlobalThemeResponse")
public class DescribeGlobalThemeResponse {

    @XmlElement(required = true)
    protected DescribeGlobalTheme2 result;

    public DescribeGlobalTheme2 getResult() {
        return result;
    }

    public void setResult(DescribeGlobalTheme2 result) {
        this.result = result;
    }

}
