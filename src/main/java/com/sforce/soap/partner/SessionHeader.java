/*
 * Header bean that carries a session id. The value that LoginResult.getSessionId returns is what
 * setSessionId expects, and the header then goes to each Soap call that takes a SessionHeader.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionId"
})
@XmlRootElement(name = "SessionHeader")
public class SessionHeader {

    @XmlElement(required = true)
    protected String sessionId;

    public void setSessionId(String value) {
        this.sessionId = value;
    }

}
