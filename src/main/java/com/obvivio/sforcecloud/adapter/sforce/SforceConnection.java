/*
 * Wraps one Salesforce login session and sends every remote call through it: SOAP calls on the
 * partner API port, and plain HTTP GET and POST requests made with a commons-httpclient client.
 * login() must run first, because it builds the CXF port from the bundled WSDL, adds proxy,
 * logging, compression and response interceptors to that port, and stores the session id, session
 * header, client policy and endpoint base that every later call reads. Each SOAP wrapper then
 * follows the same steps: reapply the timeouts from the config, increment callCount, log the
 * entry, notify the RowCounter, call the port, convert faults into AdapterException through
 * SforceErrorMapper, and log the exit. The HTTP methods leave URL building, request setup and
 * response parsing to the parser or request object they are given, and sign each request with the
 * session id.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.cxf.configuration.security.ProxyAuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.ClientImpl;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.common.gzip.GZIPInInterceptor;
import org.apache.cxf.transport.common.gzip.GZIPOutInterceptor;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import com.obvivio.sforcecloud.adapter.RowCounter;
import com.obvivio.sforcecloud.error.AdapterException;
import com.sforce.soap.partner.CallOptions;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.GetDeletedResult;
import com.sforce.soap.partner.GetServerTimestampResult;
import com.sforce.soap.partner.GetUpdatedResult;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.InvalidFieldFault;
import com.sforce.soap.partner.InvalidIdFault;
import com.sforce.soap.partner.InvalidQueryLocatorFault;
import com.sforce.soap.partner.InvalidSObjectFault;
import com.sforce.soap.partner.LeadConvert;
import com.sforce.soap.partner.LeadConvertResult;
import com.sforce.soap.partner.LoginFault;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.MalformedQueryFault;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.SessionHeader;
import com.sforce.soap.partner.SforceService;
import com.sforce.soap.partner.Soap;
import com.sforce.soap.partner.UnexpectedErrorFault;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.sobject.SObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * This class encapsulates all access to SalesForce. The SOAP API calls and the HTTP API
 * calls are both implemented here. Long-lived state such as the HTTP Client and
 * a single copy of a Locale reside here.
 */
class SforceConnection
{
    static String revisionTag = "$Revision: #6 $";

    // necessary mapping of SF exceptions is found in SforceErrorMapper
    final Logger log;                // diagnostic logger
    /**
     * Every fault and transport error caught below is turned into an AdapterException by this
     * mapper and rethrown, so no method returns normally after a caught fault.
     */
    private final SforceErrorMapper errorTranslator;
    /**
     * Assigned in login() from a new SforceService; every SOAP wrapper calls through it, so none
     * of them can be used before login() has run.
     */
    private Soap port;                      // session information for SOAP calls
    /**
     * Copied from the LoginResult; executeGet and executePost send it either as a "sid" cookie or
     * as an X-SFDC-Session header, depending on the parser or request object.
     */
    String sessionId;               // session information for HTTP calls

    /**
     * Incremented once before each SOAP request, login included, and before the entry log line, so
     * WS_ENTER and WS_EXIT both show the number of the call in progress.
     */
    int callCount;                  // SOAP calls counter

    /**
     * Incremented just before each HTTP execute, so requests that then fail or return an error
     * status are counted too.
     */
    private int httpCallCount;      // REST calls counter

    /**
     * Shared by logMemoryUsage, logEnter and logExit; each clears it with setLength(0) before
     * building its message, so only one message is assembled at a time.
     */
    private StringBuilder logBuffer = new StringBuilder(); // diagnostic message assembler

    /**
     * Written by logEnter and read by logExit, so the exit line names the same operation as the
     * matching entry line.
     */
    private String lastOperation;   // operation under way

    // Primed after successful login() call:

    private String organizationName;// organization name

    /**
     * Set by login to protocol, "://", host and "/" of the session server URL; executeGet and
     * executePost pass it to decode() to form the full request URL.
     */
    private String endpointBase;    // beginning of URL Hierarchy for HTTP

    /**
     * Created in the constructor and reused by every HTTP request; executeGet and executePost
     * overwrite its socket timeout on each call.
     */
    private final HttpClient httpClient; // only one client per connection

    /**
     * Taken from the user locale in the login result, or from the JVM default when that string is
     * empty or cannot be turned into a Locale.
     */
    private Locale locale;

    /**
     * Built once per login around sessionId and passed as the session argument to every SOAP call
     * after login.
     */
    private SessionHeader sessionHeader; // shared for communication after login

    String metadataServerUrl;
    /**
     * Stores the address read from the WSDL before any login-host rewrite or switch to the session
     * server URL, so it always holds the WSDL value.
     */
    String endpointAddress;

    /**
     * The conduit's client policy from the last login; each SOAP wrapper rewrites its receive
     * timeout, connection timeout and chunking flag from the config it receives.
     */
    private HTTPClientPolicy clientPolicy;

    /**
     * Created on the first login and kept across later logins, so a new port reuses this same
     * interceptor and the type registry that handleEvent gave it.
     */
    private QueryResultInterceptor responseInterceptor;

    /**
     * Built lazily by getSession and returned unchanged on every later call.
     */
    private MetadataClient soapSession;


    // A single CallOptions carries the client id on every SOAP call.

    private final CallOptions callOptions = new CallOptions();

    // Proxy system properties are set once for all instances.

    static boolean proxyConfigured;

    // Maximum wait time in milliseconds (set to 1 minute here).

    public static int defaultTimeout = 60000;

    // Shared empty result for retrieve calls that return null.

    static ArrayList<SObject> emptyResults = new ArrayList<SObject>();

    /**
     * Static and final, so every connection in the JVM reports the same client name through
     * callOptions.
     */
    static final String clientName = "YOUR_CLIENT_ID";

    /**
     * Create a connection to Salesforce.
     * 
     * @param log
     * Logger for connection
     */
    SforceConnection(Logger log) {
        // The same logger is handed to the error mapper, so translation and call tracing write to
        // one logger.
        this.log = log;
        this.errorTranslator = new SforceErrorMapper(log);
        httpClient = new HttpClient();
        // These settings apply to every HTTP request. The socket timeout starts at defaultTimeout
        // (60000 ms) and is replaced by config.timeoutMillis at the start of each executeGet or
        // executePost.
        httpClient.getParams().setParameter("http.useragent", "Example Salesforce Driver");
        httpClient.getParams().setParameter("http.socket.timeout", defaultTimeout);
        // Set once here; because callOptions is final and passed to every SOAP call, login
        // included, each request carries this client name.
        callOptions.setClient(clientName);
    }

    /**
     * Creates the MetadataClient on first use and configures it with that call's config and row
     * counter. Later calls return the same instance and do not apply their own arguments again.
     */
    final MetadataClient getSession(ConnectionConfig config, RowCounter rowCounter)
            throws AdapterException {
        if (soapSession == null) {
            soapSession = new MetadataClient(this);
            soapSession.configureClient(config, rowCounter);
        }
        return soapSession;
    }

    /**
     * Number of SOAP calls attempted on this connection, login included; calls that fail are
     * counted because the increment happens before the request is sent.
     */
    final int getCallCount() {
        return callCount;
    }

    /**
     * Number of HTTP GET and POST requests attempted through executeGet and executePost.
     */
    final int getHttpCallCount() {
        return httpCallCount;
    }

    /**
     * Null until login succeeds; after a sandbox login it ends with " Sandbox".
     */
    final String getOrganizationName() {
        return organizationName;
    }

    /**
     * Null until login has parsed the server URL.
     */
    final String getEndpointBase() {
        return endpointBase;
    }

    /**
     * Null until login has finished the locale step.
     */
    final Locale getLocale() {
        return locale;
    }

    /**
     * Reports heap figures in whole mebibytes using integer division. For example, a total of
     * 268435456 bytes with 100663296 free logs TOTAL 256, FREE 96 and INUSE 160. Callers check
     * FINER first, since the message is logged at that level.
     */
    private final void logMemoryUsage() {
        Runtime r = Runtime.getRuntime();
        long maxMem = r.maxMemory();
        long totalMem = r.totalMemory();
        long freeMem = r.freeMemory();
        logBuffer.setLength(0);
        logBuffer.append("MEMORY USAGE # MAX: ");
        logBuffer.append(maxMem / (1024 * 1024));
        logBuffer.append(" TOTAL: ");
        logBuffer.append(totalMem / (1024 * 1024));
        logBuffer.append(" FREE: ");
        logBuffer.append(freeMem / (1024 * 1024));
        logBuffer.append(" INUSE: ");
        logBuffer.append((totalMem - freeMem) / (1024 * 1024));
        log.finer(logBuffer.toString());
    }

    /**
     * Memory is logged first only when FINER is enabled. The entry line is logged at FINE and
     * shows the current callCount, so callers increment callCount before calling here. A null
     * inParms leaves nothing after " # ".
     */
    final void logEnter(String operation, String inParms) {
        if (log.isLoggable(Level.FINER)) {
            logMemoryUsage();
        }
        lastOperation = operation;
        logBuffer.setLength(0);
        logBuffer.append("WS_ENTER[").append(callCount).append("] ").append(operation);
        logBuffer.append(" # ");
        if (inParms != null) {
            logBuffer.append(inParms);
        }
        log.fine(logBuffer.toString());
    }

    /**
     * Reuses the callCount and lastOperation left by the preceding logEnter, so it has to follow
     * the logEnter for the same call with no other call in between. A null outParms logs only the
     * header.
     */
    final void logExit(String outParms) {
        logBuffer.setLength(0);
        logBuffer.append("WS_EXIT[").append(callCount).append("] ").append(lastOperation);
        logBuffer.append(" # ");
        if (outParms != null) {
            logBuffer.append(outParms);
        }
        log.fine(logBuffer.toString());
    }

    /**
     * Converts the XML calendar to epoch milliseconds through GregorianCalendar, then lets
     * TimestampHandler format that number; here it is used only to build log text.
     */
    static String formatDate(final XMLGregorianCalendar sforceDate) {
        return TimestampHandler
                .formatMillis(sforceDate.toGregorianCalendar().getTimeInMillis());
    }

    /**
     * Passes the schema to the response interceptor, which exists only after the first login(), so
     * this must be called after login.
     */
    final void handleEvent(SforceMetaSchema types) {
        responseInterceptor.setTypeRegistry(types);
    }

    /**
     * Synchronized on the class and guarded by proxyConfigured, so the first config to reach here
     * sets the JVM-wide http.proxy* system properties, and later calls from any connection change
     * nothing. Empty strings and a port of 0 count as unset and leave any existing property as it
     * is. The config getters must return non-null strings, since length() is called on each.
     */
    private static synchronized void applyProxySettings(final ConnectionConfig config) {
        if (!proxyConfigured) {
            String proxyHost = config.getProxyHost();
            int proxyPort = config.getProxyPort();
            String proxyUser = config.getProxyUser();
            String proxyPassword = config.getProxyPassword();
            if (proxyHost.length() > 0) {
                System.setProperty("http.proxyHost", proxyHost);
            }
            if (proxyPort != 0) {
                System.setProperty("http.proxyPort", Integer.toString(proxyPort));
            }
            if (proxyUser.length() > 0) {
                System.setProperty("http.proxyUser", proxyUser);
            }
            if (proxyPassword.length() > 0) {
                System.setProperty("http.proxyPassword", proxyPassword);
            }
            proxyConfigured = true; // set once and for all instances.
        }
    }

    /**
     * Reads the property inside doPrivileged, so a security manager checks this code's permissions
     * rather than the caller's. Returns null when the property is absent, or when the read fails,
     * in which case the failure is logged at CONFIG.
     */
    final String getSystemProperty(final String name) {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
                public String run() {
                    return System.getProperty(name);
                }
            });
        }
        catch (PrivilegedActionException e) {
            if (log.isLoggable(Level.CONFIG)) {
                log.config("Unable to get system property: " + name);
            }
        }
        return null;
    }

    /**
     * Inside run(), getClass() is the anonymous action class, which is in this package, so a
     * relative name such as "partner.wsdl" resolves next to this class. Class.getResource returns
     * null when no such resource exists. A privileged-action failure becomes an AdapterException.
     */
    final URL getResourceUrl(final String resource) throws AdapterException {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<URL>() {
                public URL run() {
                    return getClass().getResource(resource);
                }
            });
        }
        catch (PrivilegedActionException e) {
            throw errorTranslator.privilegedActionError(e);
        }
    }

    /**
     * Config values take priority; only an empty user or password falls back to the http.proxyUser
     * or http.proxyPassword system property. For example, an empty config user with the system
     * property set to "u", and no password anywhere, gives a policy with user "u" and password "".
     * When both values stay empty the method returns null.
     */
    final ProxyAuthorizationPolicy buildProxyPolicy(ConnectionConfig config)
            throws AdapterException {
        String proxyUser = config.getProxyUser();
        String proxyPassword = config.getProxyPassword();
        if (proxyUser.length() == 0) {
            String systemUser = getSystemProperty("http.proxyUser");
            if (systemUser != null) {
                proxyUser = systemUser;
            }
        }
        if (proxyPassword.length() == 0) {
            String systemPass = getSystemProperty("http.proxyPassword");
            if (systemPass != null) {
                proxyPassword = systemPass;
            }
        }
        if (proxyUser.length() > 0 || proxyPassword.length() > 0) {
            ProxyAuthorizationPolicy proxyPolicy = new ProxyAuthorizationPolicy();
            proxyPolicy.setUserName(proxyUser);
            proxyPolicy.setPassword(proxyPassword);
            return proxyPolicy;
        }
        return null;
    }

    final void login(ConnectionConfig config, final RowCounter rowCounter)
            throws AdapterException {
        // Runs first so that any proxy values from the config are already system properties when
        // buildProxyPolicy reads them back as fallbacks below.
        applyProxySettings(config);

        SforceService service = null;
        Client cxfClient = null;
        // Compression is on only when the setting equals exactly 1; any other value leaves the
        // GZIP interceptors out.
        boolean hasCompression = config.getWsCompressData() == 1;
        // The WSDL is loaded from the classpath next to this class, and the default endpoint
        // address read below comes from it.
        URL wsdlUrl = getResourceUrl("partner.wsdl");
        service = new SforceService(wsdlUrl);
        // Each login replaces the port, so every later SOAP call goes through the new port and the
        // interceptors added below.
        port = service.getSoap();

        // Get the real endpoint from the BindingProvider

        Map<String, Object> context = ((BindingProvider) port).getRequestContext();
        // Read before any change, which is why endpointAddress keeps the WSDL address.
        String endpoint = (String) context.get("javax.xml.ws.service.endpoint.address");
        endpointAddress = endpoint;
        // A null login host leaves the WSDL endpoint as it is.
        String hostName = config.getLoginHost();
        if (hostName != null) {
            try {
                URL endpointUrl = new URL(endpoint);
                // The hosts are compared as an exact, case-sensitive string match; only a
                // different host triggers the rewrite.
                if (!endpointUrl.getHost().equals(hostName)) {
                    // Keeps the protocol and the path plus query from getFile() but replaces the
                    // host. For example, a WSDL endpoint on host A with login host B becomes the
                    // same path on host B. This URL constructor takes no port, so the protocol's
                    // default port is used.
                    endpoint = new URL(endpointUrl.getProtocol(), hostName, endpointUrl
                            .getFile()).toString();
                    context.put("javax.xml.ws.service.endpoint.address", endpoint);
                }
            }
            catch (MalformedURLException e) {
                throw errorTranslator.malformedUrlError(e);
            }
        }

        // Explicitly set the HTTP client policy for queries and proxying.

        cxfClient = ClientProxy.getClient(port);
        // The casts expect the CXF client to be a ClientImpl with an HTTP conduit. clientPolicy is
        // that conduit's policy object, which the wrappers later change in place before each call.
        HTTPConduit http = (HTTPConduit) ((ClientImpl) cxfClient).getConduit();
        clientPolicy = http.getClient();

        // Null when no proxy user or password is found, and then the conduit gets no proxy
        // authorization.
        ProxyAuthorizationPolicy policy = buildProxyPolicy(config);
        if (policy != null) {
            http.setProxyAuthorization(policy);
        }

        // Register the response interceptor, plus optional logging and compression
        // interceptors.

        List<Interceptor<? extends Message>> inInterceptors = cxfClient.getInInterceptors();
        List<Interceptor<? extends Message>> outInterceptors = cxfClient.getOutInterceptors();
        // Created once and kept, so a later login adds this same instance to the new client's
        // inbound chain.
        if (responseInterceptor == null) {
            responseInterceptor = new QueryResultInterceptor();
        }
        // Added to the inbound chain on every login; the optional logging and GZIP interceptors
        // are appended after it.
        inInterceptors.add(responseInterceptor);

        // Any nonzero value enables CXF message logging for both requests and responses.
        if (config.getLogSoap() != 0) {
            inInterceptors.add(new LoggingInInterceptor());
            outInterceptors.add(new LoggingOutInterceptor());
        }
        if (hasCompression) {
            inInterceptors.add(new GZIPInInterceptor());
            outInterceptors.add(new GZIPOutInterceptor());
        }

        // Finally, set timeouts.

        clientPolicy.setReceiveTimeout(config.timeoutMillis);
        // Both timeouts use the same config value in milliseconds. Every SOAP wrapper repeats
        // these settings, since the config it receives may carry a different value.
        clientPolicy.setConnectionTimeout(config.timeoutMillis);
        // Nothing in this class sets chunking back to true, so once a config turns it off it stays
        // off on this policy for later calls.
        if (!config.isEnableHttpChunking()) {
            clientPolicy.setAllowChunking(false);
        }

        // Despite its name, this flag tests FINE, the level at which logEnter and logExit write.
        boolean isFiner = log.isLoggable(Level.FINE);
        try {
            String userId = config.getUserId();
            String password = config.getPassword();
            String token = config.getSecurityToken();
            // The password argument sent to login is the password with the security token
            // appended.
            token = password + token;

            // Counted before the request, so WS_ENTER shows this call's number and a failed login
            // is still counted.
            callCount++;
            if (isFiner) {
                String parms = "SOAPADDRESS: " + endpoint + " | USERID: " + userId;
                // The entry line includes only the endpoint and the user id; neither the password
                // nor the token is logged.
                logEnter("LOGIN", parms);
            }
            // The row counter advances once per SOAP request, before the request is sent, here and
            // in every wrapper below.
            rowCounter.countRow();
            // No session exists yet, so this is the only SOAP call made without sessionHeader.
            LoginResult result = port.login(userId, token, null, callOptions);
            GetUserInfoResult userInfo = result.getUserInfo();

            // For example, an organization named "Org" logging in to a sandbox is stored as "Org
            // Sandbox".
            organizationName = userInfo.getOrganizationName();
            if (result.isSandbox()) {
                organizationName += " Sandbox";
            }

            // The user locale string is expected to be non-null; an empty string skips parsing and
            // falls through to the JVM default below.
            String localeString = userInfo.getUserLocale();
            boolean validLocale = localeString.length() > 0;
            if (validLocale) {
                // Splits at the first underscore only. "en_US" gives language "en" and country
                // "US", "fr" gives Locale("fr"), and "en_US_POSIX" gives language "en" with
                // country "US_POSIX".
                int firstUS = localeString.indexOf('_');
                boolean noUnderscore = (firstUS < 0);
                try {
                    if (noUnderscore) {
                        // One value, no country. Just use it.
                        locale = new Locale(localeString);
                    }
                    else {
                        String language = localeString.substring(0, firstUS);
                        String country = localeString.substring(firstUS + 1);
                        locale = new Locale(language, country);
                    }
                }
                catch (Exception e) {
                    // Fall back to the default locale below
                    validLocale = false;
                }
            }

            // Reached when the locale string is empty or when building the Locale threw.
            if (!validLocale) {
                // Default to server default locale if user locale not obtained
                locale = Locale.getDefault();
            }

            if (log.isLoggable(Level.CONFIG)) {
                log.config("locale init) string from login: " + localeString);
                log.config("locale settings) language: " + locale.getLanguage() + ", country: "
                        + locale.getCountry());
            }

            // From here the connection holds the session: sessionId for HTTP calls, the session
            // header for SOAP calls, and the port endpoint switched to the server URL, so later
            // SOAP calls go to the session server instead of the login address.
            sessionId = result.getSessionId();
            String serverUrl = result.getServerUrl();
            metadataServerUrl = result.getMetadataServerUrl();
            // Change the endpoint address to session server url.
            context.put("javax.xml.ws.service.endpoint.address", serverUrl);
            sessionHeader = new SessionHeader();
            sessionHeader.setSessionId(sessionId);

            // Build up the base of all URL's to the server.
            try {
                URL endpointUrl = new URL(serverUrl);
                endpointBase = endpointUrl.getProtocol();
                endpointBase += "://";
                endpointBase += endpointUrl.getHost();
                endpointBase += "/";
            }
            catch (MalformedURLException e) {
                throw errorTranslator.malformedUrlError(e);
            }
            if (isFiner) {
                String outParms = "ENDPOINT: " + serverUrl;
                logExit(outParms);
            }
        }
        catch (UnexpectedErrorFault e) {
            // Each fault type has its own translator method. The login path passes true to
            // webServiceError, while every other wrapper passes false.
            throw errorTranslator.unexpectedError(e);
        }
        catch (LoginFault e) {
            throw errorTranslator.loginError(e);
        }
        catch (InvalidIdFault e) {
            throw errorTranslator.invalidIdError(e);
        }
        catch (WebServiceException e) {
            throw errorTranslator.webServiceError(e, true);
        }
    }

    /**
     * Execute query, fetching entire table or fetching the first set of rows
     * matching the syntax.
     */
    final QueryResult query(final ConnectionConfig config, RowCounter rowCounter, String soql)
            throws AdapterException {
        // Timeouts and chunking are reapplied from this call's config because clientPolicy is
        // shared by every call on the port; the policy only exists after login().
        final boolean isFiner = log.isLoggable(Level.FINE);

        clientPolicy.setReceiveTimeout(config.timeoutMillis);
        clientPolicy.setConnectionTimeout(config.timeoutMillis);
        if (!config.isEnableHttpChunking()) {
            clientPolicy.setAllowChunking(false);
        }

        QueryResult result = null;
        // Counted before the entry log so that both log lines carry this call's number.
        callCount++;
        if (isFiner) {
            String parms = "SOQL: " + soql;
            logEnter("QUERY", parms);
        }
        try {
            rowCounter.countRow();
            // The query options from the config are passed through unchanged with each request.
            result = port.query(soql, sessionHeader, callOptions, config.queryOptions, null,
                    null, null);
        }
        catch (InvalidIdFault e) {
            throw errorTranslator.invalidIdError(e);
        }
        catch (InvalidFieldFault e) {
            throw errorTranslator.invalidFieldError(e);
        }
        catch (MalformedQueryFault e) {
            throw errorTranslator.malformedQueryError(e);
        }
        catch (InvalidSObjectFault e) {
            throw errorTranslator.invalidSObjectError(e);
        }
        catch (UnexpectedErrorFault e) {
            throw errorTranslator.unexpectedError(e);
        }
        catch (InvalidQueryLocatorFault e) {
            throw errorTranslator.invalidQueryLocatorError(e);
        }
        catch (WebServiceException e) {
            throw errorTranslator.webServiceError(e, false);
        }
        // A null record list is logged as a count of 0, and the locator is logged exactly as the
        // result returns it.
        if (isFiner) {
            String locator = result.getQueryLocator();
            List<SObject> sObjects = result.getRecords();
            int recordCount = (sObjects == null) ? 0 : sObjects.size();
            String outParms = "SOBJECTS COUNT:" + recordCount + " LOCATOR: " + locator;
            logExit(outParms);
        }
        return result;
    }

    /**
     * Execute a queryAll call, fetching the first set of rows matching the syntax.
     */
    final QueryResult queryAll(ConnectionConfig config, RowCounter rowCounter, String soql)
            throws AdapterException {
        // Follows the same steps as query and catches the same fault types with the same
        // translation, but calls the port's queryAll.
        final boolean isFiner = log.isLoggable(Level.FINE);

        clientPolicy.setReceiveTimeout(config.timeoutMillis);
        clientPolicy.setConnectionTimeout(config.timeoutMillis);
        if (!config.isEnableHttpChunking()) {
            clientPolicy.setAllowChunking(false);
        }

        QueryResult result = null;
        callCount++;
        if (isFiner) {
            String parms = "SOQL: " + soql;
            logEnter("QUERYALL", parms);
        }
        try {
            rowCounter.countRow();
            result = port
                    .queryAll(soql, sessionHeader, callOptions, config.queryOptions, null);
        }
        catch (InvalidIdFault e) {
            throw errorTranslator.invalidIdError(e);
        }
        catch (InvalidFieldFault e) {
            throw errorTranslator.invalidFieldError(e);
        }
        catch (MalformedQueryFault e) {
            throw errorTranslator.malformedQueryError(e);
        }
        catch (InvalidSObjectFault e) {
            throw errorTranslator.invalidSObjectError(e);
        }
        catch (UnexpectedErrorFault e) {
            throw errorTranslator.unexpectedError(e);
        }
        catch (InvalidQueryLocatorFault e) {
            throw errorTranslator.invalidQueryLocatorError(e);
        }
        catch (WebServiceException e) {
            throw errorTranslator.webServiceError(e, false);
        }
        if (isFiner) {
            String locator = result.getQueryLocator();
            List<SObject> sObjects = result.getRecords();
            int recordCount = (sObjects == null) ? 0 : sObjects.size();

            String outParms = "SOBJECTS COUNT:" + recordCount + " LOCATOR: " + locator;
            logExit(outParms);
        }
        return result;
    }

    /**
     * Sends the locator from an earlier query result to fetch the next batch, reusing the config's
     * query options. The faults caught differ from query: InvalidIdFault and InvalidSObjectFault
     * are not listed, and MalformedQueryFault is caught last.
     */
    final QueryResult queryMore(ConnectionConfig config, RowCounter rowCounter, String locator)
            throws AdapterException {
        final boolean isFiner = log.isLoggable(Level.FINE);
        clientPolicy.setReceiveTimeout(config.timeoutMillis);
        clientPolicy.setConnectionTimeout(config.timeoutMillis);
        if (!config.isEnableHttpChunking()) {
            clientPolicy.setAllowChunking(false);
        }

        QueryResult result = null;
        callCount++;
        if (isFiner) {
            String parms = "LOCATOR: " + locator;
            logEnter("QUERYMORE", parms);
        }
        try {
            rowCounter.countRow();
            result = port.queryMore(locator, sessionHeader, callOptions, config.queryOptions,
                    null);
        }
        catch (InvalidFieldFault e) {
            throw errorTranslator.invalidFieldError(e);
        }
        catch (UnexpectedErrorFault e) {
            throw errorTranslator.unexpectedError(e);
        }
        catch (InvalidQueryLocatorFault e) {
            throw errorTranslator.invalidQueryLocatorError(e);
        }
        catch (WebServiceException e) {
            throw errorTranslator.webServiceError(e, false);
        }
        catch (MalformedQueryFault e) {
            throw errorTranslator.malformedQueryError(e);
        }
        if (isFiner) {
            String newLocator = result.getQueryLocator();
            List<SObject> sObjects = result.getRecords();
            int recordCount = (sObjects == null) ? 0 : sObjects.size();

            String outParms = "SOBJECTS COUNT:" + recordCount + " LOCATOR: " + newLocator;
            logExit(outParms);
        }
        return result;
    }

    /**
     * Fetches the named fields of one object type for the given ids. fieldList is a single string
     * passed to the port as it is. ids.size() is read only for the entry log.
     */
    final List<SObject> retrieve(ConnectionConfig config, RowCounter rowCounter,
            String fieldList, String sObjectType, List<String> ids) throws AdapterException {
        final boolean isFiner = log.isLoggable(Level.FINE);
        clientPolicy.setReceiveTimeout(config.timeoutMillis);
        clientPolicy.setConnectionTimeout(config.timeoutMillis);
        if (!config.isEnableHttpChunking()) {
            clientPolicy.setAllowChunking(false);
        }

        List<SObject> list = null;
        callCount++;
        if (isFiner) {
            String parms = "OBJECT: " + sObjectType + " FIELDS: " + fieldList + " IDs length: "
                    + ids.size();
            logEnter("RETRIEVE", parms);
        }
        try {
            rowCounter.countRow();
            list = port.retrieve(fieldList, sObjectType, ids, sessionHeader, callOptions,
                    config.queryOptions, null, null, null);

            // Use a shared empty list for NULL results.
            if (list == null) {
                // A null reply is replaced by the static shared list so that callers and the exit
                // log can call size(). The same instance serves every connection, so callers must
                // not add to it.
                list = emptyResults;
            }
        }
        catch (InvalidIdFault e) {
            throw errorTranslator.invalidIdError(e);
        }
        catch (InvalidFieldFault e) {
            throw errorTranslator.invalidFieldError(e);
        }
        catch (MalformedQueryFault e) {
            throw errorTranslator.malformedQueryError(e);
        }
        catch (InvalidSObjectFault e) {
            throw errorTranslator.invalidSObjectError(e);
        }
        catch (UnexpectedErrorFault e) {
            throw errorTranslator.unexpectedError(e);
        }
        catch (WebServiceException e) {
            throw errorTranslator.webServiceError(e, false);
        }
        if (isFiner) {
            String outParms = "SOBJECTS COUNT: " + list.size();
            logExit(outParms);
        }
        return list;
    }

    /**
     * Sends all lead conversions in one request; only UnexpectedErrorFault and WebServiceException
     * are caught and translated here.
     */
    final List<LeadConvertResult> convertLead(ConnectionConfig config, RowCounter rowCounter,
            List<LeadConvert> leadConverts) throws AdapterException {
        final boolean isFiner = log.isLoggable(Level.FINE);
        clientPolicy.setReceiveTimeout(config.timeoutMillis);
        clientPolicy.setConnectionTimeout(config.timeoutMillis);
        if (!config.isEnableHttpChunking()) {
            clientPolicy.setAllowChunking(false);
        }

        List<LeadConvertResult> result = null;
        callCount++;
        if (isFiner) {
            String parms = "LeadConverts length: " + leadConverts.size();
            logEnter("CONVERTLEAD", parms);
        }
        try {
            rowCounter.countRow();
            result = port.convertLead(leadConverts, sessionHeader, callOptions, null, null,
                    null, null, null, null, null);
        }
        catch (UnexpectedErrorFault e) {
            throw errorTranslator.unexpectedError(e);
        }
        catch (WebServiceException e) {
            throw errorTranslator.webServiceError(e, false);
        }
        if (isFiner) {
            String outParms = "CONVERTLEAD RESULT COUNT: " + result.size();
            logExit(outParms);
        }
        return result;
    }

    /**
     * Takes no input beyond the session, so logEnter gets null and the entry line ends at " # ".
     * The exit line reports how many object types came back.
     */
    final DescribeGlobalResult describeGlobal(ConnectionConfig config, RowCounter rowCounter)
            throws AdapterException {
        final boolean isFiner = log.isLoggable(Level.FINE);
        clientPolicy.setReceiveTimeout(config.timeoutMillis);
        clientPolicy.setConnectionTimeout(config.timeoutMillis);
        if (!config.isEnableHttpChunking()) {
            clientPolicy.setAllowChunking(false);
        }

        DescribeGlobalResult result = null;
        callCount++;
        if (isFiner) {
            logEnter("DESCRIBEGLOBAL", null);
        }
        try {
            rowCounter.countRow();
            result = port.describeGlobal(sessionHeader, callOptions, null, null);
        }
        catch (UnexpectedErrorFault e) {
            throw errorTranslator.unexpectedError(e);
        }
        catch (WebServiceException e) {
            throw errorTranslator.webServiceError(e, false);
        }
        if (isFiner) {
            String outParms = "OBJECTCOUNT: " + result.getSobjects().size();
            logExit(outParms);
        }
        return result;
    }

    final List<DescribeSObjectResult> describeSObjects(ConnectionConfig config,
            RowCounter rowCounter, List<String> sObjectTypes) throws AdapterException {
        final boolean isFiner = log.isLoggable(Level.FINE);
        clientPolicy.setReceiveTimeout(config.timeoutMillis);
        clientPolicy.setConnectionTimeout(config.timeoutMillis);
        if (!config.isEnableHttpChunking()) {
            clientPolicy.setAllowChunking(false);
        }

        List<DescribeSObjectResult> result = null;
        callCount++;
        if (isFiner) {
            StringBuilder parms = new StringBuilder();
            parms.append("OBJECTCOUNT: ").append(sObjectTypes.size());
            // For example, 25 names log the first 20 separated by ", " and then ", ...", while 20
            // or fewer names are all listed with no ellipsis.
            int strLen = sObjectTypes.size();

            // Show at most the first 20 names
            int max = Math.min(20, sObjectTypes.size());
            parms.append(" Names: ");
            for (int i = 0; i < max; i++) {
                if (i != 0) {
                    parms.append(", ");
                }
                parms.append(sObjectTypes.get(i));
            }
            if (max < strLen) {
                parms.append(", ...");
            }
            logEnter("DESCRIBESOBJECTS", parms.toString());
        }
        try {
            rowCounter.countRow();
            // The whole list of type names goes in one request; only InvalidSObjectFault,
            // UnexpectedErrorFault and WebServiceException are translated.
            result = port.describeSObjects(sObjectTypes, sessionHeader, callOptions, null,
                    null, null);
        }
        catch (InvalidSObjectFault e) {
            throw errorTranslator.invalidSObjectError(e);
        }
        catch (UnexpectedErrorFault e) {
            throw errorTranslator.unexpectedError(e);
        }
        catch (WebServiceException e) {
            throw errorTranslator.webServiceError(e, false);
        }
        if (isFiner) {
            String outParms = "Descriptions returned: " + result.size();
            logExit(outParms);
        }
        return result;
    }

    /**
     * Sends the whole list in a single request and returns the port's per-record results; the exit
     * log line carries no details.
     */
    final List<SaveResult> create(ConnectionConfig config, RowCounter rowCounter,
            List<SObject> vsObjects) throws AdapterException {
        final boolean isFiner = log.isLoggable(Level.FINE);
        clientPolicy.setReceiveTimeout(config.timeoutMillis);
        clientPolicy.setConnectionTimeout(config.timeoutMillis);
        if (!config.isEnableHttpChunking()) {
            clientPolicy.setAllowChunking(false);
        }

        List<SaveResult> result = null;
        callCount++;
        if (isFiner) {
            logEnter("CREATE", "ROWCOUNT: " + vsObjects.size());
        }
        try {
            rowCounter.countRow();
            result = port.create(vsObjects, sessionHeader, callOptions, null, null, null,
                    null, null, null, null, null, null, null, null);
        }
        catch (InvalidIdFault e) {
            throw errorTranslator.invalidIdError(e);
        }
        catch (InvalidFieldFault e) {
            throw errorTranslator.invalidFieldError(e);
        }
        catch (InvalidSObjectFault e) {
            throw errorTranslator.invalidSObjectError(e);
        }
        catch (UnexpectedErrorFault e) {
            throw errorTranslator.unexpectedError(e);
        }
        catch (WebServiceException e) {
            throw errorTranslator.webServiceError(e, false);
        }
        if (isFiner) {
            logExit(null);
        }
        return result;
    }

    /**
     * externalIdentifier is passed to the port as given and also appears in the entry log; the
     * whole list goes in a single request.
     */
    final List<UpsertResult> upsert(ConnectionConfig config, RowCounter rowCounter,
            final String externalIdentifier, List<SObject> vsObjects) throws AdapterException {
        final boolean isFiner = log.isLoggable(Level.FINE);
        clientPolicy.setReceiveTimeout(config.timeoutMillis);
        clientPolicy.setConnectionTimeout(config.timeoutMillis);
        if (!config.isEnableHttpChunking()) {
            clientPolicy.setAllowChunking(false);
        }

        List<UpsertResult> result = null;
        callCount++;
        if (isFiner) {
            logEnter("UPSERT", "EXTERNAL ID: " + externalIdentifier + " ROWCOUNT: "
                    + vsObjects.size());
        }
        try {
            rowCounter.countRow();
            result = port.upsert(externalIdentifier, vsObjects, sessionHeader, callOptions,
                    null, null, null, null, null, null, null, null, null, null, null, null);
        }
        catch (InvalidIdFault e) {
            throw errorTranslator.invalidIdError(e);
        }
        catch (InvalidFieldFault e) {
            throw errorTranslator.invalidFieldError(e);
        }
        catch (InvalidSObjectFault e) {
            throw errorTranslator.invalidSObjectError(e);
        }
        catch (UnexpectedErrorFault e) {
            throw errorTranslator.unexpectedError(e);
        }
        catch (WebServiceException e) {
            throw errorTranslator.webServiceError(e, false);
        }
        if (isFiner) {
            logExit(null);
        }
        return result;
    }

    /**
     * Same steps and fault handling as create, but calls the port's update with one more trailing
     * argument.
     */
    final List<SaveResult> update(ConnectionConfig config, RowCounter rowCounter,
            List<SObject> vsObjects) throws AdapterException {
        final boolean isFiner = log.isLoggable(Level.FINE);
        clientPolicy.setReceiveTimeout(config.timeoutMillis);
        clientPolicy.setConnectionTimeout(config.timeoutMillis);
        if (!config.isEnableHttpChunking()) {
            clientPolicy.setAllowChunking(false);
        }

        List<SaveResult> result = null;
        callCount++;
        if (isFiner) {
            logEnter("UPDATE", "ROWCOUNT: " + vsObjects.size());
        }
        try {
            rowCounter.countRow();
            result = port.update(vsObjects, sessionHeader, callOptions, null, null, null,
                    null, null, null, null, null, null, null, null, null);
        }
        catch (InvalidIdFault e) {
            throw errorTranslator.invalidIdError(e);
        }
        catch (InvalidFieldFault e) {
            throw errorTranslator.invalidFieldError(e);
        }
        catch (InvalidSObjectFault e) {
            throw errorTranslator.invalidSObjectError(e);
        }
        catch (UnexpectedErrorFault e) {
            throw errorTranslator.unexpectedError(e);
        }
        catch (WebServiceException e) {
            throw errorTranslator.webServiceError(e, false);
        }
        if (isFiner) {
            logExit(null);
        }
        return result;
    }

    /**
     * Takes record ids rather than objects; only UnexpectedErrorFault and WebServiceException are
     * caught and translated here.
     */
    final List<DeleteResult> delete(ConnectionConfig config, RowCounter rowCounter,
            List<String> ids) throws AdapterException {
        final boolean isFiner = log.isLoggable(Level.FINE);
        clientPolicy.setReceiveTimeout(config.timeoutMillis);
        clientPolicy.setConnectionTimeout(config.timeoutMillis);
        if (!config.isEnableHttpChunking()) {
            clientPolicy.setAllowChunking(false);
        }

        List<DeleteResult> result = null;
        callCount++;
        if (isFiner) {
            logEnter("DELETE", "ROWCOUNT: " + ids.size());
        }
        try {
            rowCounter.countRow();
            result = port.delete(ids, sessionHeader, callOptions, null, null, null, null,
                    null, null, null, null, null, null);
        }
        catch (UnexpectedErrorFault e) {
            throw errorTranslator.unexpectedError(e);
        }
        catch (WebServiceException e) {
            throw errorTranslator.webServiceError(e, false);
        }
        if (isFiner) {
            logExit(null);
        }
        return result;
    }

    /**
     * The returned timestamp is formatted through formatDate only when FINE logging is on.
     */
    final GetServerTimestampResult getServerTimestamp(ConnectionConfig config,
            RowCounter rowCounter) throws AdapterException {
        final boolean isFiner = log.isLoggable(Level.FINE);
        clientPolicy.setReceiveTimeout(config.timeoutMillis);
        clientPolicy.setConnectionTimeout(config.timeoutMillis);
        if (!config.isEnableHttpChunking()) {
            clientPolicy.setAllowChunking(false);
        }

        callCount++;
        GetServerTimestampResult result = null;
        if (isFiner) {
            logEnter("GETSERVERTIMESTAMP", null);
        }
        try {
            rowCounter.countRow();
            result = port.getServerTimestamp(sessionHeader, callOptions, null);
        }
        catch (UnexpectedErrorFault e) {
            throw errorTranslator.unexpectedError(e);
        }
        catch (WebServiceException e) {
            throw errorTranslator.webServiceError(e, false);
        }
        if (isFiner) {
            String timestamp = formatDate(result.getTimestamp());
            String outParms = "TIMESTAMP: " + timestamp;
            logExit(outParms);
        }
        return result;
    }

    /**
     * Both dates go to the port unchanged and are formatted only for the entry log at FINE. Only
     * UnexpectedErrorFault and InvalidSObjectFault are caught here.
     */
    final GetUpdatedResult getUpdated(String sObjectType, XMLGregorianCalendar startDate,
            final XMLGregorianCalendar endDate, ConnectionConfig config, RowCounter rowCounter)
            throws AdapterException {
        final boolean isFiner = log.isLoggable(Level.FINE);
        clientPolicy.setReceiveTimeout(config.timeoutMillis);
        clientPolicy.setConnectionTimeout(config.timeoutMillis);
        if (!config.isEnableHttpChunking()) {
            clientPolicy.setAllowChunking(false);
        }

        callCount++;
        GetUpdatedResult result = null;
        if (isFiner) {
            String startDateAsString = formatDate(startDate);
            String endDateAsString = formatDate(endDate);
            String inParms = "OBJECT TYPE: " + sObjectType + " START DATE: "
                    + startDateAsString + " END DATE: " + endDateAsString;
            logEnter("GETUPDATED", inParms);
        }
        try {
            rowCounter.countRow();
            result = port.getUpdated(sObjectType, startDate, endDate, sessionHeader,
                    callOptions, null);
        }
        catch (UnexpectedErrorFault e) {
            throw errorTranslator.unexpectedError(e);
        }
        catch (InvalidSObjectFault e) {
            throw errorTranslator.invalidSObjectError(e);
        }
        if (isFiner) {
            // The exit line reports the number of ids returned and the latest date the result
            // covers.
            String lastFinalDate = formatDate(result.getLatestDateCovered());
            String outParms = "ID COUNT: " + result.getIds().size() + " LATEST DATE COVERED: "
                    + lastFinalDate;
            logExit(outParms);
        }
        return result;
    }

    /**
     * Same steps as getUpdated; the exit line also reports the deleted record count and
     * getEarliestDateAvailable().
     */
    final GetDeletedResult getDeleted(String sObjectType, XMLGregorianCalendar startDate,
            final XMLGregorianCalendar endDate, ConnectionConfig config, RowCounter rowCounter)
            throws AdapterException {
        final boolean isFiner = log.isLoggable(Level.FINE);
        clientPolicy.setReceiveTimeout(config.timeoutMillis);
        clientPolicy.setConnectionTimeout(config.timeoutMillis);
        if (!config.isEnableHttpChunking()) {
            clientPolicy.setAllowChunking(false);
        }

        callCount++;
        GetDeletedResult result = null;
        if (isFiner) {
            String startDateAsString = formatDate(startDate);
            String endDateAsString = formatDate(endDate);
            String inParms = "OBJECT TYPE: " + sObjectType + " START DATE: "
                    + startDateAsString + " END DATE: " + endDateAsString;
            logEnter("GETDELETED", inParms);
        }
        try {
            rowCounter.countRow();
            result = port.getDeleted(sObjectType, startDate, endDate, sessionHeader,
                    callOptions, null);
        }
        catch (UnexpectedErrorFault e) {
            throw errorTranslator.unexpectedError(e);
        }
        catch (InvalidSObjectFault e) {
            throw errorTranslator.invalidSObjectError(e);
        }
        if (isFiner) {
            String lastFinalDate = formatDate(result.getLatestDateCovered());
            String earliestDate = formatDate(result.getEarliestDateAvailable());
            String outParms = "DELETED ROW COUNT: " + result.getDeletedRecords().size()
                    + " LATEST DATE COVERED: " + lastFinalDate + " EARLIEST DATE AVAILABLE: "
                    + earliestDate;
            logExit(outParms);
        }
        return result;
    }

    /**
     * The parser controls the request: decode() turns endpointBase into the full URL, isComplete()
     * selects the form of session auth, and buildError() or parseStream() consumes the response.
     * Requires login() first so that endpointBase and sessionId are set.
     */
    final void executeGet(final ResultParser parser, final ConnectionConfig config)
            throws AdapterException {
        GetMethod get = null;
        // The client is shared, so each request sets its own socket timeout from the config.
        httpClient.getParams().setParameter("http.socket.timeout", config.timeoutMillis);

        String routePart = parser.decode(endpointBase);
        final String fileFormat = parser.getFormat();
        // At FINE the URL is logged before the request; memory figures are added only at FINER.
        if (log.isLoggable(Level.FINE)) {
            if (log.isLoggable(Level.FINER)) {
                logMemoryUsage();
            }
            log.fine("REST " + fileFormat + ": " + routePart);
        }
        try {
            get = new GetMethod(routePart);
            // When isComplete() is true the session goes in a "sid=" cookie; otherwise it goes in
            // the X-SFDC-Session header.
            if (parser.isComplete()) {
                // Sign with the session cookie
                StringBuilder tmpBuffer = new StringBuilder();
                tmpBuffer.append("sid=").append(sessionId);
                get.setRequestHeader("Cookie", tmpBuffer.toString());
            }
            else {
                get.setRequestHeader("X-SFDC-Session", sessionId);
            }
            // Counted before the request is executed, so requests that throw are counted too.
            httpCallCount++;
            // executeMethod returns the HTTP status instead of throwing on error statuses; the
            // status is checked below.
            int statusCode = httpClient.executeMethod(get);
            if (log.isLoggable(Level.FINE)) {
                log.fine("REST " + fileFormat + " RETURNED: " + statusCode);
            }

            InputStream ins = null;
            // At FINEST the whole body is read into memory once, so large responses are held in
            // full; at other levels the body streams straight to the parser.
            if (log.isLoggable(Level.FINEST)) {
                // Buffer the response so it can be both logged and parsed
                Header contentType = get.getResponseHeader("Content-Type");
                if (contentType != null) {
                    log.finest("REPORT " + fileFormat + " RESPONSE CONTENT TYPE: "
                            + contentType.getValue());
                }
                byte[] getStream = get.getResponseBody();
                // Decoded as UTF-8 only for the log; the parser receives the original bytes.
                String asUTF8 = new String(getStream, "UTF-8");
                log.finest("REPORT " + fileFormat + " RESPONSE: \n" + asUTF8);
                ins = new ByteArrayInputStream(getStream);
            }
            else {
                ins = get.getResponseBodyAsStream();
            }
            // Only 200 counts as success for a GET. Any other status, such as 404, passes the
            // unread stream, which may be null, to buildError, and the exception it returns is
            // thrown.
            if (statusCode != 200) {
                throw parser.buildError(statusCode, ins);
            }
            if (ins != null) {
                parser.parseStream(ins);
                // Closed only after a successful parse; on any exception, the finally block still
                // releases the connection.
                ins.close();
            }
        }
        catch (HttpException e) {
            // HttpException is a subclass of IOException, so it has to be caught first; in the
            // reverse order this catch could never be reached and the code would not compile.
            throw errorTranslator.httpError(e);
        }
        catch (IOException e) {
            throw errorTranslator.ioError(e);
        }
        finally {
            if (get != null) {
                // Runs on every path, including error statuses and parse failures, so the
                // connection always goes back to the HTTP client.
                get.releaseConnection();
            }
        }
    }

    /**
     * Works like executeGet, with two differences: request.configurePost adds the request's own
     * content after the session auth is set, and both 200 and 201 count as success.
     */
    final void executePost(final PostRequest request, final ConnectionConfig config)
            throws AdapterException {
        PostMethod post = null;
        httpClient.getParams().setParameter("http.socket.timeout", config.timeoutMillis);
        String routePart = request.decode(endpointBase);
        String subject = request.getFormat();
        if (log.isLoggable(Level.FINE)) {
            if (log.isLoggable(Level.FINER)) {
                logMemoryUsage();
            }
            log.fine("HTTP POST " + subject + ": " + routePart);
        }
        try {
            post = new PostMethod(routePart);
            if (request.isComplete()) {
                // Sign with the session cookie
                StringBuilder tmpBuffer = new StringBuilder();
                tmpBuffer.append("sid=").append(sessionId);
                post.setRequestHeader("Cookie", tmpBuffer.toString());
            }
            else {
                post.setRequestHeader("X-SFDC-Session", sessionId);
            }
            // Called after the auth header is set and before execution, so whatever the request
            // object adds is part of the POST that is sent.
            request.configurePost(post);
            // Counted before execution, as in executeGet.
            httpCallCount++;

            int statusCode = httpClient.executeMethod(post);

            if (log.isLoggable(Level.FINE)) {
                log.fine("HTTP POST " + subject + " RETURNED: " + statusCode);
            }

            InputStream ins = null;
            if (log.isLoggable(Level.FINEST)) {
                // Buffer the response so it can be both logged and parsed
                Header contentType = post.getResponseHeader("Content-Type");
                if (contentType != null) {
                    log.finest("REPORT " + subject + " RESPONSE CONTENT TYPE: "
                            + contentType.getValue());
                }
                byte[] getStream = post.getResponseBody();
                if (getStream != null) {  // the response may have no body
                    String asUTF8 = new String(getStream, "UTF-8");
                    log.finest("HTTP POST " + subject + "  RESPONSE: \n" + asUTF8);
                    ins = new ByteArrayInputStream(getStream);
                }
            }
            else {
                ins = post.getResponseBodyAsStream();
            }

            // Both 201 (created) and 200 (ok) are successful
            if (statusCode != 201 && statusCode != 200) {
                // Any other status, for example 204 or 400, goes to buildError together with the
                // possibly null body stream.
                throw request.buildError(statusCode, ins);
            }
            else if (ins != null) {
                // Reached only for 200 or 201 with a body stream; the stream is closed after
                // parsing.
                request.parseStream(ins);
                ins.close();
            }
        }
        catch (HttpException e) {
            throw errorTranslator.httpError(e);
        }
        catch (IOException e) {
            throw errorTranslator.ioError(e);
        }
        finally {
            if (post != null) {
                post.releaseConnection();
            }
        }
    }

    /**
     * Return true if a real proxy (host:port) is defined by system properties.
     */
    final boolean isProxyConfigured() {
        // Returns true only when both http.proxyHost and http.proxyPort are non-empty; a host
        // without a port returns false. The properties may have been set by applyProxySettings or
        // by anything else in the JVM.
        boolean configured = false;
        try {
            configured = AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() {
                public Boolean run() throws IOException {
                    boolean found = false;
                    String host = System.getProperty("http.proxyHost", "");
                    if (host.length() > 0) {
                        String port = System.getProperty("http.proxyPort", "");
                        if (port.length() > 0) {
                            found = true;
                        }
                    }
                    return found;
                }
            });
        }
        catch (PrivilegedActionException ex) {
            // A failed privileged read is treated as meaning no proxy is configured.
            configured = false;
        }
        return configured;
    }
}
