/*
 * Checked exception for the InvalidSObjectFault SOAP fault, pairing a message and an optional
 * cause with the fault detail bean that getFaultInfo returns.
 */
package com.sforce.soap.partner;

import javax.xml.ws.WebFault;

@WebFault(name = "InvalidSObjectFault", targetNamespace = "urn:fault.partner.soap.sforce.com")
public class InvalidSObjectFault extends Exception {

    private com.sforce.soap.partner.fault.InvalidSObjectFault invalidSObjectFault;

    /**
     * Constructors without a detail bean leave getFaultInfo returning null.
     */
    public InvalidSObjectFault() {
    }

    public InvalidSObjectFault(String s) {
        super(s);
    }

    public InvalidSObjectFault(String s, Throwable throwable) {
        super(s, throwable);
    }

    public InvalidSObjectFault(String s, com.sforce.soap.partner.fault.InvalidSObjectFault invalidSObjectFault) {
        super(s);
        this.invalidSObjectFault = invalidSObjectFault;
    }

    public InvalidSObjectFault(String s, com.sforce.soap.partner.fault.InvalidSObjectFault invalidSObjectFault, Throwable throwable) {
        super(s, throwable);
        this.invalidSObjectFault = invalidSObjectFault;
    }

    /**
     * Returns the detail bean from construction, or null if none was given.
     */
    public com.sforce.soap.partner.fault.InvalidSObjectFault getFaultInfo() {
        return this.invalidSObjectFault;
    }

}
