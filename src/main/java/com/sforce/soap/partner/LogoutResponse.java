package com.sforce.soap.partner;

import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlAccessType;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlAccessorType;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlRootElement;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "logoutResponse")
public class LogoutResponse {
}
