package com.sforce.soap.partner;

import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlAccessType;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlAccessorType;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlElement;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DescribeLayoutButtonSection", propOrder = {
    "detailButtons"
})
public class DescribeLayoutButtonSection {

    @XmlElement(required = true)
    protected List<DescribeLayoutButton> detailButtons;

    public List<DescribeLayoutButton> getDetailButtons() {
        if (detailButtons == null) {
            detailButtons = new ArrayList<DescribeLayoutButton>();
        }
        return this.detailButtons;
    }

}
