/*
 * Request wrapper that the JAX-WS runtime fills from the login arguments; JAXB writes username
 * before password, following propOrder, inside a login element.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "username",
    "password"
})
@XmlRootElement(name = "login")
public class Login {

    // Both elements are required in the schema, yet neither setter checks its value, so a null is
    // accepted and stored as is.
    @XmlElement(required = true)
    protected String username;
    @XmlElement(required = true)
    protected String password;

    public void setUsername(String value) {
        this.username = value;
    }

    public void setPassword(String value) {
        this.password = value;
    }

}
