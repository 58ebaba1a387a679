/*
 * Exercises the generated partner and metadata SOAP clients against the SforceStub server. Each
 * test builds a partner port from the packaged WSDL, redirects it to localhost, adds gzip and
 * timeouts, and logs in; the login's server and metadata URLs become the endpoints for later
 * calls, and its session id rides in a SessionHeader. One test covers a rejected and an accepted
 * login, then query and create; the other creates a custom object and then its field through the
 * metadata API and checks that the partner describe shows the field.
 */
package com.sforce.soap.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.BindingProvider;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.ClientImpl;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.common.gzip.GZIPInInterceptor;
import org.apache.cxf.transport.common.gzip.GZIPOutInterceptor;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import com.sforce.soap._2006._04.metadata.AsyncRequestState;
import com.sforce.soap._2006._04.metadata.AsyncResult;
import com.sforce.soap._2006._04.metadata.CustomField;
import com.sforce.soap._2006._04.metadata.CustomObject;
import com.sforce.soap._2006._04.metadata.DeploymentStatus;
import com.sforce.soap._2006._04.metadata.Metadata;
import com.sforce.soap._2006._04.metadata.MetadataPortType;
import com.sforce.soap._2006._04.metadata.MetadataService;
import com.sforce.soap._2006._04.metadata.SharingModel;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.sobject.SObject;
import com.obvivio.stubs.sforce.SforceStub;

/**
 * The SOAP types and the packaged WSDLs against the Salesforce stand-in (stubs/), with the clients made the way
 * SforceConnection.login and MetadataClient.configureClient make them (without the driver's own interceptor).
 */
public class SoapClientTest {

    private static final String WSDL_DIR = "/com/obvivio/sforcecloud/adapter/sforce/";
    /**
     * JAX-WS request-context key for the endpoint address; putting a new value there redirects
     * that port's later calls.
     */
    private static final String ENDPOINT = BindingProvider.ENDPOINT_ADDRESS_PROPERTY;
    private static final String USER = "admin@standin.example.com";

    /**
     * One SforceStub server serves every test in the class; it starts before the first test and
     * stops after the last.
     */
    @BeforeClass
    public static void startStandIn() throws Exception {
        SforceStub.start();
    }

    @AfterClass
    public static void stopStandIn() {
        SforceStub.stop();
    }

    /** The partner port as SforceConnection.login makes it: the WSDL's address with the login host put in. */
    private static Soap partnerPort() throws Exception {
        Soap port = new SforceService(SoapClientTest.class.getResource(WSDL_DIR + "partner.wsdl")).getSoap();
        Map<String, Object> context = ((BindingProvider) port).getRequestContext();
        URL address = new URL((String) context.get(ENDPOINT));
        assertEquals("https://login.salesforce.com/services/Soap/u/29.0", address.toString());
        // new URL(protocol, host, file) keeps the protocol and path but swaps the host for
        // localhost, and with no port given the protocol's default port applies.
        context.put(ENDPOINT, new URL(address.getProtocol(), "localhost", address.getFile()).toString());
        configure(ClientProxy.getClient(port));
        return port;
    }

    /** The driver's defaults: gzip both ways (wscompressdata=compress), chunking on, wstimeout 120 s. */
    private static void configure(Client client) {
        // The casts assume a CXF ClientImpl with an HTTP conduit, whose HTTPClientPolicy is
        // changed in place. The in interceptor unzips gzip-encoded responses, the out interceptor
        // compresses requests, and both timeouts are in milliseconds.
        HTTPClientPolicy policy = ((HTTPConduit) ((ClientImpl) client).getConduit()).getClient();
        client.getInInterceptors().add(new GZIPInInterceptor());
        client.getOutInterceptors().add(new GZIPOutInterceptor());
        policy.setReceiveTimeout(120000);
        policy.setConnectionTimeout(120000);
    }

    private static CallOptions callOptions() {
        // Each call gets a fresh CallOptions that carries only the client id.
        CallOptions callOptions = new CallOptions();
        callOptions.setClient("YOUR_CLIENT_ID");
        return callOptions;
    }

    private static SessionHeader session(LoginResult login) {
        SessionHeader session = new SessionHeader();
        session.setSessionId(login.getSessionId());
        return session;
    }

    @Test
    public void partnerLoginQueryAndCreate() throws Exception {
        Soap port = partnerPort();
        try {
            // A wrong password must raise LoginFault, whose message starts with the code and whose
            // fault info holds the same ExceptionCode; reaching fail means the login succeeded.
            port.login(USER, "wrong", null, callOptions());
            fail("login with a wrong password");
        }
        catch (LoginFault e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("INVALID_LOGIN"));
            assertEquals(ExceptionCode.INVALID_LOGIN, e.getFaultInfo().getExceptionCode());
        }

        // The password is followed by the security token, as Salesforce logins take them.
        LoginResult login = port.login(USER, "standin1" + "STANDINTOKEN", null, callOptions());
        assertEquals("Stand-in Org", login.getUserInfo().getOrganizationName());
        assertEquals("en_US", login.getUserInfo().getUserLocale());
        assertFalse(login.isSandbox());
        assertTrue(login.getMetadataServerUrl().startsWith("https://localhost/services/Soap/m/29.0"));
        ((BindingProvider) port).getRequestContext().put(ENDPOINT, login.getServerUrl());
        // From here, calls go to the server URL returned by login, which was set into the request
        // context just above, and each carries that login's session id.
        SessionHeader session = session(login);
        QueryOptions options = new QueryOptions();
        options.setBatchSize(2000);

        // The asserts need every Account in this one response: done, and as many records as the
        // size reports.
        QueryResult accounts = port.query("SELECT Name FROM Account", session, callOptions(), options, null, null, null);
        assertTrue(accounts.isDone());
        assertTrue(accounts.getSize() > 0);
        assertEquals(accounts.getSize(), accounts.getRecords().size());
        SObject first = accounts.getRecords().get(0);
        assertEquals("Account", first.getType());
        // Selected fields arrive as DOM elements in getAny, each named by its field.
        assertEquals("Name", ((Element) first.getAny().get(0)).getLocalName());

        // fields go out unqualified, as ValueCodec.toElement builds them
        SObject account = new SObject();
        account.setType("Account");
        Element name = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Name");
        name.setTextContent("Soap Client Test");
        account.getAny().add(name);
        SObject nameless = new SObject();
        nameless.setType("Account");
        // Results come one per object in list order: the first, with a Name, is created, and the
        // second, without one, fails with REQUIRED_FIELD_MISSING. The trailing nulls leave the
        // generated method's other header parameters unset.
        List<SaveResult> saved = port.create(Arrays.asList(account, nameless), session, callOptions(), null, null, null,
                null, null, null, null, null, null, null, null);
        assertTrue(saved.get(0).isSuccess());
        assertFalse(saved.get(1).isSuccess());
        assertEquals(StatusCode.REQUIRED_FIELD_MISSING, saved.get(1).getErrors().get(0).getStatusCode());

        // Querying by the new id shows that the Name was stored; the id from the SaveResult goes
        // into the SOQL as a quoted literal.
        QueryResult created = port.query("SELECT Name FROM Account WHERE Id = '" + saved.get(0).getId() + "'", session,
                callOptions(), options, null, null, null);
        assertEquals(1, created.getSize());
        assertEquals("Soap Client Test", ((Element) created.getRecords().get(0).getAny().get(0)).getTextContent());
    }

    @Test
    public void metadataCreateAndCheckStatus() throws Exception {
        Soap partner = partnerPort();
        // The partner login supplies both the session id and the metadata server URL; the partner
        // port also moves to the server URL for the describeSObjects call at the end.
        LoginResult login = partner.login(USER, "standin1" + "STANDINTOKEN", null, callOptions());
        ((BindingProvider) partner).getRequestContext().put(ENDPOINT, login.getServerUrl());

        // as MetadataClient.configureClient
        MetadataPortType port = new MetadataService(SoapClientTest.class.getResource(WSDL_DIR + "metadata.wsdl")).getMetadata();
        // The metadata port gets the same gzip and timeout setup as the partner port before its
        // endpoint becomes the login's metadata server URL.
        configure(ClientProxy.getClient(port));
        ((BindingProvider) port).getRequestContext().put(ENDPOINT, login.getMetadataServerUrl());
        // The metadata WSDL has its own CallOptions and SessionHeader classes, so the partner ones
        // can't be reused; only the session id carries over.
        com.sforce.soap._2006._04.metadata.CallOptions callOptions = new com.sforce.soap._2006._04.metadata.CallOptions();
        callOptions.setClient("CLIENT_ID_PLACEHOLDER");
        com.sforce.soap._2006._04.metadata.SessionHeader session = new com.sforce.soap._2006._04.metadata.SessionHeader();
        session.setSessionId(login.getSessionId());

        // as SObjectTable.toCustomObject and SforceFieldDefinition: the object first, then its fields
        CustomObject object = new CustomObject();
        object.setFullName("SoapTest__c");
        object.setDeploymentStatus(DeploymentStatus.DEPLOYED);
        object.setEnableActivities(true);
        object.setLabel("SoapTest");
        object.setPluralLabel("SoapTests");
        object.setSharingModel(SharingModel.READ_WRITE);
        CustomField nameField = new CustomField();
        nameField.setLabel("Name");
        // The name field's full name is the object's own, while other fields, like Amount below,
        // use Object.Field.
        nameField.setFullName("SoapTest__c");
        nameField.setType(com.sforce.soap._2006._04.metadata.FieldType.TEXT);
        object.setNameField(nameField);
        CustomField amount = new CustomField();
        amount.setFullName("SoapTest__c.Amount__c");
        amount.setLabel("Amount");
        amount.setType(com.sforce.soap._2006._04.metadata.FieldType.NUMBER);
        amount.setPrecision(18);
        amount.setScale(2);

        // Each entity is created alone, the object before its field, and checkStatus is polled up
        // to 10 times with no pause; the test fails unless the last status is done and COMPLETED,
        // and it shows the result message on failure.
        for (Metadata entity : Arrays.<Metadata>asList(object, amount)) {
            List<AsyncResult> results = port.create(Collections.singletonList(entity), session, callOptions);
            assertEquals(1, results.size());
            List<String> ids = new ArrayList<String>();
            ids.add(results.get(0).getId());
            AsyncResult status = results.get(0);
            for (int i = 0; i < 10 && !status.isDone(); i++) {
                status = port.checkStatus(ids, session, callOptions).get(0);
            }
            assertTrue(status.isDone());
            assertEquals(status.getMessage(), AsyncRequestState.COMPLETED, status.getState());
        }

        // A metadata NUMBER field must appear in the partner describe as a DOUBLE named Amount__c;
        // found stays true once any field matches.
        DescribeSObjectResult described = partner.describeSObjects(Collections.singletonList("SoapTest__c"), session(login),
                callOptions(), null, null, null).get(0);
        assertTrue(described.isCustom());
        boolean found = false;
        for (Field field : described.getFields()) {
            found |= field.getName().equals("Amount__c") && field.getType() == FieldType.DOUBLE;
        }
        assertTrue(found);
    }
}
