package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "limitInfo"
})
@XmlRootElement(name = "LimitInfoHeader")
public class LimitInfoHeader {

    // elements of the response that nothing reads have no accessors
    protected List<LimitInfo> limitInfo;

}
