/*
 * Checked exception that JAX-WS maps to the MalformedQueryFault SOAP fault, carrying a message, an
 * optional cause and the fault's detail bean, which getFaultInfo hands back to the caller.
 */
package com.sforce.soap.partner;

import javax.xml.ws.WebFault;

@WebFault(name = "MalformedQueryFault", targetNamespace = "urn:fault.partner.soap.sforce.com")
public class MalformedQueryFault extends Exception {

	private com.sforce.soap.partner.fault.MalformedQueryFault malformedQueryFault;

	public MalformedQueryFault() {
	}

	public MalformedQueryFault(String s) {
		super(s);
	}

	public MalformedQueryFault(String s, Throwable throwable) {
		super(s, throwable);
	}

	public MalformedQueryFault(String s,
			com.sforce.soap.partner.fault.MalformedQueryFault malformedQueryFault) {
		super(s);
		this.malformedQueryFault = malformedQueryFault;
	}

	public MalformedQueryFault(String s,
			com.sforce.soap.partner.fault.MalformedQueryFault malformedQueryFault,
			Throwable throwable) {
		super(s, throwable);
		this.malformedQueryFault = malformedQueryFault;
	}

	/**
	 * Returns null when one of the first three constructors was used, since only the two
	 * detail-taking constructors set the field.
	 */
	public com.sforce.soap.partner.fault.MalformedQueryFault getFaultInfo() {
		return this.malformedQueryFault;
	}

}
