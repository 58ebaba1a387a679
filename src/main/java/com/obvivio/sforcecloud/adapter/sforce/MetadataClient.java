package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import org.apache.cxf.configuration.security.ProxyAuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.ClientImpl;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.transport.common.gzip.GZIPInInterceptor;
import org.apache.cxf.transport.common.gzip.GZIPOutInterceptor;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import com.sforce.soap._2006._04.metadata.AsyncResult;
import com.sforce.soap._2006._04.metadata.CallOptions;
import com.sforce.soap._2006._04.metadata.Metadata;
import com.sforce.soap._2006._04.metadata.MetadataPortType;
import com.sforce.soap._2006._04.metadata.MetadataService;
import com.sforce.soap._2006._04.metadata.SessionHeader;
import com.sforce.soap._2006._04.metadata.UpdateMetadata;

import com.obvivio.sforcecloud.adapter.RowCounter;
import com.obvivio.sforcecloud.error.AdapterException;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class that accesses the metadata API to perform a create, update or delete on
 * a metadata object.
 */

class MetadataClient {

	/**
	 * Revision identifier.
	 */
	
	static String revision = "$Revision: #1 $";

	/**
	 * Metadata service port.
	 */
	
	private MetadataPortType port;
	
	/**
	 * Session header sent with each request.
	 */
	
	private final SessionHeader sessionHeader;
	
	/**
	 * Call options sent with each request.
	 */
	
	private final CallOptions callOptions;
	
	/**
	 * Owning connection.
	 */
	
	private final SforceConnection session;
	
	/**
	 * HTTP client policy used to set the timeouts.
	 */
	
	private HTTPClientPolicy clientPolicy;
	
	/**
	 * Connection logger.
	 */
	
	private final Logger logger;
	
	/**
	 * Translator for web service errors.
	 */
	
	private final SforceErrorMapper errorTranslator;
	
	/**
	 * Constructor for web services request.
	 * 
	 * @param c the connection for this request
	 */
	
	MetadataClient(SforceConnection c) {
		this.session = c;
		this.logger = c.log;
		this.errorTranslator = new SforceErrorMapper(logger);
		callOptions = new CallOptions();
		callOptions.setClient("CLIENT_ID_PLACEHOLDER");
		sessionHeader = new SessionHeader();
		sessionHeader.setSessionId(c.sessionId);
	}
	
	/**
	 * Configure the metadata client.
	 *
	 * @param config driver configuration information
	 * @param counter connection's request counter
	 * @throws AdapterException if the configuration fails
	 */
	
	final void configureClient(ConnectionConfig config, RowCounter counter) throws AdapterException {
		
		// Load the metadata WSDL.
		
		URL url = this.session.getResourceUrl("metadata.wsdl");
		MetadataService service = new MetadataService(url);

		// Determine if gzip compression is configured.
		
		boolean zip = config.getWsCompressData() == 1;
		port = service.getMetadata();

		Client cxfClient = ClientProxy.getClient(port);
		
		HTTPConduit conduit = (HTTPConduit) ((ClientImpl)cxfClient).getConduit();
		clientPolicy = conduit.getClient();
		ProxyAuthorizationPolicy credentials = session.buildProxyPolicy(config);
		if (credentials != null)
			conduit.setProxyAuthorization(credentials);
		
		// Hook the gzip and logging support.
		
		List inInterceptors = cxfClient.getInInterceptors();
		List outInterceptors = cxfClient.getOutInterceptors();
		inInterceptors.add(new QueryResultInterceptor());
		
		// Hook the SOAP message logging support.
		
		if (config.getLogSoap() != 0) {
			inInterceptors.add(new LoggingInInterceptor());
			outInterceptors.add(new LoggingOutInterceptor());
		}
		
		// Insert inbound and outbound gzip support if compression is configured.
		
		if (zip) {
			inInterceptors.add(new GZIPInInterceptor());
			outInterceptors.add(new GZIPOutInterceptor());
		}
		
		// Assign the endpoint address to the metadata port.
		
		BindingProvider bp = (BindingProvider) port;
		Map<String, Object> requestContext = bp.getRequestContext();
		requestContext.put("javax.xml.ws.service.endpoint.address", this.session.metadataServerUrl);
	}
	
	/**
	 * Issue a create metadata request.
	 *
	 * @param config driver configuration information
	 * @param counter connection's request counter
	 * @param entities metadata entities to create
	 * @return the list of async results
	 * @throws AdapterException if an error occurs on processing
	 */
	
	final List<AsyncResult> createMetadata(final ConnectionConfig config, RowCounter counter, List<Metadata> entities) throws AdapterException {
		
		AdapterException thrown = null;
		boolean fine = logger.isLoggable(Level.FINE);
		clientPolicy.setReceiveTimeout(config.timeoutMillis);
		clientPolicy.setConnectionTimeout(config.timeoutMillis);
		session.callCount++;
		if (fine)
			logMetadataRequest("CREATE", entities);
		counter.countRow();
		
		List<AsyncResult> results = null;
		try {
			results = port.create(entities, sessionHeader, callOptions);
		}
		catch (WebServiceException e) {
			throw errorTranslator.webServiceError(e, false);
		}
		if (fine) {
			String logged = formatResults(results);
			session.logExit(logged);
		}
		return results;
	}
	
	/**
	 * Issue a deleteMetadata request
	 *
	 * @param config driver configuration information
	 * @param counter connection's request counter
	 * @param entities metadata entities to delete
	 * @return the list of async results
	 * @throws AdapterException if an error occurs on processing
	 */
	
	final List<AsyncResult> deleteMetadata(final ConnectionConfig config, RowCounter counter, List<Metadata> entities) throws AdapterException {
		
		AdapterException thrown = null;
		boolean fine = logger.isLoggable(Level.FINE);
		clientPolicy.setReceiveTimeout(config.timeoutMillis);
		clientPolicy.setConnectionTimeout(config.timeoutMillis);
		session.callCount++;
		if (fine)
			logMetadataRequest("DELETE", entities);
		counter.countRow();
		
		List<AsyncResult> results = null;
		try {
			results = port.delete(entities, sessionHeader, callOptions);
		}
		catch (WebServiceException e) {
			throw errorTranslator.webServiceError(e, false);
		}
		if (fine) {
			String logged = formatResults(results);
			session.logExit(logged);
		}
		return results;
	}
	
	/**
	 * Issue a updateMetadata request
	 *
	 * @param config driver configuration information
	 * @param counter connection's request counter
	 * @param entities metadata updates to submit
	 * @return the list of async results
	 * @throws AdapterException if an error occurs on processing
	 */

	final List<AsyncResult> updateMetadata(final ConnectionConfig config, RowCounter counter, List<UpdateMetadata> entities) throws AdapterException {
		
		AdapterException thrown = null;
		boolean fine = logger.isLoggable(Level.FINE);
		clientPolicy.setReceiveTimeout(config.timeoutMillis);
		clientPolicy.setConnectionTimeout(config.timeoutMillis);
		session.callCount++;
		if (fine)
			session.logEnter("METADATA UPDATE", "METADATA: " + entities.size());
		counter.countRow();
		
		List<AsyncResult> results = null;
		try {
			results = port.update(entities, sessionHeader, callOptions);
		}
		catch (WebServiceException e) {
			throw errorTranslator.webServiceError(e, false);
		}
		if (fine) {
			String logged = formatResults(results);
			session.logExit(logged);
		}
		return results;
	}
	
	/**
	 * Issue a checkStatus request.
	 *
	 * @param config driver configuration information
	 * @param counter connection's request counter
	 * @param results identifiers of prior asynchronous operations
	 * @return the list of async results
	 * @throws AdapterException if an error occurs on processing
	 */

	final List<AsyncResult> checkMetadataStatus(final ConnectionConfig config, RowCounter counter, List<String> results) throws AdapterException {
		
		AdapterException thrown = null;
		boolean fine = logger.isLoggable(Level.FINE);
		clientPolicy.setReceiveTimeout(config.timeoutMillis);
		clientPolicy.setConnectionTimeout(config.timeoutMillis);
		session.callCount++;
		if (fine)
			session.logEnter("METADATA CHECKSTATUS", "IDS: " + results.size());
		counter.countRow();
		
		List<AsyncResult> report = null;
		try {
			report = port.checkStatus(results, sessionHeader, callOptions);
		}
		catch (WebServiceException e) {
			throw errorTranslator.webServiceError(e, false);
		}
		if (fine) {
			String logged = formatResults(report);
			session.logExit(logged);
		}
		return report;
	}
	
	/**
	 * Format the metadata request into a string for tracing.
	 *
	 * @param activity name of the requested operation
	 * @param entities entities included in the request
	 */

	private final void logMetadataRequest(String activity, List<Metadata> entities) {
		
		StringBuilder b = new StringBuilder();
		b.append("METADATA COUNT: ");
		b.append(entities.size());
		b.append(" Names: ");
		for (int ix = 0; ix < entities.size(); ++ix) {
			if (ix != 0)
				b.append(", ");
			b.append(entities.get(ix).getFullName());
		}
		session.logEnter("METADATA " + activity, b.toString());
	}
	
	/**
	 * Format a results response.
	 * 
	 * @param results results to format
	 *
	 * @return the formatted data
	 */
	
	private final String formatResults(List<AsyncResult> results) {
		
		StringBuilder b = new StringBuilder();
		boolean multiLine = results.size() > 1;
		b.setLength(0);
		if (multiLine)
			b.append("\n");
		for (int ix = 0; ix < results.size(); ++ix) {
			AsyncResult result = results.get(ix);
	    	b.append("AsyncResult: ");
	    	b.append(result.getId());
	    	b.append(" State: ");
	    	b.append(result.getState());
	    	b.append(" StatusCode: ");
	    	b.append(result.getStatusCode());
	    	b.append(" Message: ");
	    	b.append(result.getMessage());
	    	if (multiLine)
	    		b.append("\n");
		}
		return b.toString();
	}
}
