/*
 * Checked exception that JAX-WS maps to the UnexpectedErrorFault SOAP fault, per its @WebFault
 * binding. The fault detail is a separate bean from the fault package with the same simple name,
 * so the fully qualified name is needed here. Constructors pair a message and optional cause with
 * that bean, and getFaultInfo hands the bean back for its code and message. The two constructors
 * without a bean leave getFaultInfo returning null.
 */
package com.sforce.soap.partner;

import javax.xml.ws.WebFault;

@WebFault(name = "UnexpectedErrorFault", targetNamespace = "urn:fault.partner.soap.sforce.com")
public class UnexpectedErrorFault extends Exception {

    /**
     * Unmarshalled fault detail; null when a constructor without a bean was used.
     */
    private com.sforce.soap.partner.fault.UnexpectedErrorFault unexpectedErrorFault;

    public UnexpectedErrorFault() {
    }

    public UnexpectedErrorFault(String s) {
        super(s);
    }

    public UnexpectedErrorFault(String s, Throwable throwable) {
        super(s, throwable);
    }

    public UnexpectedErrorFault(String s, com.sforce.soap.partner.fault.UnexpectedErrorFault unexpectedErrorFault) {
        super(s);
        this.unexpectedErrorFault = unexpectedErrorFault;
    }

    public UnexpectedErrorFault(String s, com.sforce.soap.partner.fault.UnexpectedErrorFault unexpectedErrorFault, Throwable throwable) {
        super(s, throwable);
        this.unexpectedErrorFault = unexpectedErrorFault;
    }

    public com.sforce.soap.partner.fault.UnexpectedErrorFault getFaultInfo() {
        return this.unexpectedErrorFault;
    }

}
