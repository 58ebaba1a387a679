package com.sforce.soap.partner;

import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlAccessType;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlAccessorType;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlElement;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlRootElement;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "result"
})
@XmlRootElement(name = "describeSObjectsResponse")
public class DescribeSObjectsResponse {

    @XmlElement(nillable = true)
    protected List<DescribeSObjectResult> result;

    public List<DescribeSObjectResult> getResult() {
        if (result == null) {
            result = new ArrayList<DescribeSObjectResult>();
        }
        return this.result;
    }

}
