/*
 * Checked exception for the InvalidQueryLocatorFault SOAP fault. JAX-WS builds it from a message,
 * an optional cause and the fault detail bean, which getFaultInfo returns.
 */
package com.sforce.soap.partner;

import javax.xml.ws.WebFault;

@WebFault(name = "InvalidQueryLocatorFault", targetNamespace = "urn:fault.partner.soap.sforce.com")
public class InvalidQueryLocatorFault extends Exception {

    private com.sforce.soap.partner.fault.InvalidQueryLocatorFault invalidQueryLocatorFault;

    /**
     * Constructors without a detail bean leave getFaultInfo returning null.
     */
    public InvalidQueryLocatorFault() {
    }

    public InvalidQueryLocatorFault(String s) {
        super(s);
    }

    public InvalidQueryLocatorFault(String s, Throwable throwable) {
        super(s, throwable);
    }

    public InvalidQueryLocatorFault(String s, com.sforce.soap.partner.fault.InvalidQueryLocatorFault invalidQueryLocatorFault) {
        super(s);
        this.invalidQueryLocatorFault = invalidQueryLocatorFault;
    }

    public InvalidQueryLocatorFault(String s, com.sforce.soap.partner.fault.InvalidQueryLocatorFault invalidQueryLocatorFault, Throwable throwable) {
        super(s, throwable);
        this.invalidQueryLocatorFault = invalidQueryLocatorFault;
    }

    /**
     * Returns the detail bean from construction, or null if none was given.
     */
    public com.sforce.soap.partner.fault.InvalidQueryLocatorFault getFaultInfo() {
        return this.invalidQueryLocatorFault;
    }

}
