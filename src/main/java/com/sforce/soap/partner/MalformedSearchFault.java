/*
 * Checked exception that JAX-WS maps to the MalformedSearchFault SOAP fault, carrying a message,
 * an optional cause and the fault's detail bean, which getFaultInfo hands back to the caller.
 */
package com.sforce.soap.partner;

import javax.xml.ws.WebFault;

@WebFault(name = "MalformedSearchFault", targetNamespace = "urn:fault.partner.soap.sforce.com")
public class MalformedSearchFault extends Exception {

	private com.sforce.soap.partner.fault.MalformedSearchFault malformedSearchFault;

	public MalformedSearchFault() {
	}

	public MalformedSearchFault(String s) {
		super(s);
	}

	public MalformedSearchFault(String s, Throwable throwable) {
		super(s, throwable);
	}

	public MalformedSearchFault(String s,
			com.sforce.soap.partner.fault.MalformedSearchFault malformedSearchFault) {
		super(s);
		this.malformedSearchFault = malformedSearchFault;
	}

	public MalformedSearchFault(String s,
			com.sforce.soap.partner.fault.MalformedSearchFault malformedSearchFault, Throwable throwable) {
		super(s, throwable);
		this.malformedSearchFault = malformedSearchFault;
	}

	/**
	 * Returns null when one of the first three constructors was used, because only the two
	 * constructors that take the detail object ever set it.
	 */
	public com.sforce.soap.partner.fault.MalformedSearchFault getFaultInfo() {
		return this.malformedSearchFault;
	}

}
