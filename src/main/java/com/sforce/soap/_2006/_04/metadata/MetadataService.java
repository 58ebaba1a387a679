/*
 * Creates JAX-WS client proxies for the MetadataPortType operations by extending Service with a
 * fixed service QName and a default WSDL URL resolved once when the class loads. Callers build it
 * with that default or with their own WSDL URL and service name, then call getMetadata for a typed
 * port.
 */
package com.sforce.soap._2006._04.metadata;

import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

@WebServiceClient(name = "MetadataService", 
                  wsdlLocation = "file:/C:/BuildAgent/work/da4128b51921340e/SForce/src/com/obvivio/sforcecloud/adapter/sforce/metadata.wsdl",
                  targetNamespace = "http://soap.sforce.com/2006/04/metadata") 
public class MetadataService extends Service {

    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("http://soap.sforce.com/2006/04/metadata", "MetadataService");
    /**
     * This is the port QName that getMetadata passes to getPort, and it matches the WebEndpoint
     * name. It shares its simple name with the Metadata type; in expressions inside this class,
     * the bare name resolves to this field.
     */
    public final static QName Metadata = new QName("http://soap.sforce.com/2006/04/metadata", "Metadata");
    static {
        URL url = null;
        // If the URL cannot be parsed, the exception is only logged at INFO level and url stays
        // null. WSDL_LOCATION then becomes null, and the no-argument constructor passes that null
        // to Service.
        try {
            url = new URL("file:/C:/BuildAgent/work/da4128b51921340e/SForce/src/com/obvivio/sforcecloud/adapter/sforce/metadata.wsdl");
        } catch (MalformedURLException e) {
            Logger.getLogger(MetadataService.class.getName())
                .log(Level.INFO, 
                     "Can not initialize the default wsdl from {0}", "file:/C:/BuildAgent/work/da4128b51921340e/SForce/src/com/obvivio/sforcecloud/adapter/sforce/metadata.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public MetadataService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public MetadataService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public MetadataService() {
        super(WSDL_LOCATION, SERVICE);
    }
    

    /**
     *
     * @return
     *     returns MetadataPortType
     */
    @WebEndpoint(name = "Metadata")
    public MetadataPortType getMetadata() {
        return super.getPort(Metadata, MetadataPortType.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns MetadataPortType
     */
    @WebEndpoint(name = "Metadata")
    public MetadataPortType getMetadata(WebServiceFeature... features) {
        return super.getPort(Metadata, MetadataPortType.class, features);
    }

}
