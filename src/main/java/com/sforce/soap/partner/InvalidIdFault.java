/*
 * Checked exception for the InvalidIdFault SOAP fault, pairing a message with the fault detail
 * bean that getFaultInfo returns.
 */
package com.sforce.soap.partner;

import javax.xml.ws.WebFault;

@WebFault(name = "InvalidIdFault", targetNamespace = "urn:fault.partner.soap.sforce.com")
public class InvalidIdFault extends Exception {

    private com.sforce.soap.partner.fault.InvalidIdFault invalidIdFault;

    /**
     * Constructors without a detail bean leave getFaultInfo returning null.
     */
    public InvalidIdFault() {
    }

    public InvalidIdFault(String s) {
        super(s);
    }

    public InvalidIdFault(String s, Throwable throwable) {
        super(s, throwable);
    }

    public InvalidIdFault(String s, com.sforce.soap.partner.fault.InvalidIdFault invalidIdFault) {
        super(s);
        this.invalidIdFault = invalidIdFault;
    }

    public InvalidIdFault(String s, com.sforce.soap.partner.fault.InvalidIdFault invalidIdFault, Throwable throwable) {
        super(s, throwable);
        this.invalidIdFault = invalidIdFault;
    }

    /**
     * Returns the detail bean from construction, or null if none was given.
     */
    public com.sforce.soap.partner.fault.InvalidIdFault getFaultInfo() {
        return this.invalidIdFault;
    }

}
