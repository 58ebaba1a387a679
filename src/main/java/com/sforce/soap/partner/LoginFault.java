/*
 * Checked exception that the JAX-WS runtime raises when a login call answers with a LoginFault
 * SOAP fault in the fault namespace. The fault's detail bean, which has the same simple name but
 * lives in the fault package, is kept next to the message and the optional cause.
 */
package com.sforce.soap.partner;

import javax.xml.ws.WebFault;

@WebFault(name = "LoginFault", targetNamespace = "urn:fault.partner.soap.sforce.com")
public class LoginFault extends Exception {

    /**
     * Stays null when one of the first three constructors is used, so getFaultInfo can return
     * null.
     */
    private com.sforce.soap.partner.fault.LoginFault loginFault;

    public LoginFault() {
    }

    public LoginFault(String s) {
        super(s);
    }

    public LoginFault(String s, Throwable throwable) {
        super(s, throwable);
    }

    public LoginFault(String s, com.sforce.soap.partner.fault.LoginFault loginFault) {
        super(s);
        this.loginFault = loginFault;
    }

    public LoginFault(String s, com.sforce.soap.partner.fault.LoginFault loginFault, Throwable throwable) {
        super(s, throwable);
        this.loginFault = loginFault;
    }

    public com.sforce.soap.partner.fault.LoginFault getFaultInfo() {
        return this.loginFault;
    }

}
