/*
 * Holds what a login response reports, filled by JAXB from its child elements in propOrder.
 * Callers read the session id, the server and metadata URLs, the sandbox flag and the user info.
 * The session id is the value that SessionHeader.setSessionId takes before later calls.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoginResult", propOrder = {
    "metadataServerUrl",
    "passwordExpired",
    "sandbox",
    "serverUrl",
    "sessionId",
    "userId",
    "userInfo"
})
public class LoginResult {

    // elements of the response that nothing reads have no accessors
    @XmlElement(required = true, nillable = true)
    protected String metadataServerUrl;
    // Primitive booleans read as false when their element is absent from the response.
    protected boolean passwordExpired;
    protected boolean sandbox;
    // Nillable strings come back null for an element sent as xsi:nil, so each string getter may
    // return null.
    @XmlElement(required = true, nillable = true)
    protected String serverUrl;
    @XmlElement(required = true, nillable = true)
    protected String sessionId;
    @XmlElement(required = true, nillable = true)
    protected String userId;
    // Not required, so userInfo stays null when the response omits it.
    protected GetUserInfoResult userInfo;

    public String getMetadataServerUrl() {
        return metadataServerUrl;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getSessionId() {
        return sessionId;
    }

    public GetUserInfoResult getUserInfo() {
        return userInfo;
    }

}
