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
@XmlRootElement(name = "describeSObjectResponse")
public class DescribeSObjectResponse {

    @XmlElement(required = true, nillable = true)
    protected DescribeSObjectResult result;

    public DescribeSObjectResult getResult() {
        return result;
    }

    public void setResult(DescribeSObjectResult value) {
        this.result = value;
    }

}
