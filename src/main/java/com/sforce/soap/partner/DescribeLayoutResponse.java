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
@XmlRootElement(name = "describeLayoutResponse")
public class DescribeLayoutResponse {

    @XmlElement(required = true, nillable = true)
    protected DescribeLayoutResult result;

    public DescribeLayoutResult getResult() {
        return result;
    }

    public void setResult(DescribeLayoutResult result) {
        this.result = result;
    }

}
