/*
 * JAX-WS service client built from a WSDL URL. It hands out Soap port proxies, and their calls go
 * to the endpoint described in that WSDL.
 */
package com.sforce.soap.partner;

import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

import java.net.URL;

import javax.xml.namespace.QName;

@WebServiceClient(name = "SforceService",
                  wsdlLocation = "partner.wsdl",
                  targetNamespace = "urn:partner.soap.sforce.com")
public class SforceService extends Service {

    /**
     * These qualified names must match the service and port names in the WSDL for the runtime to
     * find them.
     */
    public final static QName SERVICE = new QName("urn:partner.soap.sforce.com", "SforceService");
    public final static QName Soap = new QName("urn:partner.soap.sforce.com", "Soap");

    public SforceService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    @WebEndpoint(name = "Soap")
    public Soap getSoap() {
        // The first Soap is the port QName constant and the second is the interface class; the
        // runtime builds the proxy from the two.
        return super.getPort(Soap, Soap.class);
    }

}
