/*
 * Checked exception for the InvalidFieldFault SOAP fault. JAX-WS builds it from a message and the
 * fault detail bean, and getFaultInfo returns that bean.
 */
package com.sforce.soap.partner;

import javax.xml.ws.WebFault;

@WebFault(name = "InvalidFieldFault", targetNamespace = "urn:fault.partner.soap.sforce.com")
public class InvalidFieldFault extends Exception {

    private com.sforce.soap.partner.fault.InvalidFieldFault invalidFieldFault;

    /**
     * Constructors without a detail bean leave getFaultInfo returning null.
     */
    public InvalidFieldFault() {
    }

    public InvalidFieldFault(String s) {
        super(s);
    }

    public InvalidFieldFault(String s, Throwable throwable) {
        super(s, throwable);
    }

    public InvalidFieldFault(String s, com.sforce.soap.partner.fault.InvalidFieldFault invalidFieldFault) {
        super(s);
        this.invalidFieldFault = invalidFieldFault;
    }

    public InvalidFieldFault(String s, com.sforce.soap.partner.fault.InvalidFieldFault invalidFieldFault, Throwable throwable) {
        super(s, throwable);
        this.invalidFieldFault = invalidFieldFault;
    }

    /**
     * Returns the detail bean from construction, or null if none was given.
     */
    public com.sforce.soap.partner.fault.InvalidFieldFault getFaultInfo() {
        return this.invalidFieldFault;
    }

}
