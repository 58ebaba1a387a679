/*
 * Declares the JAX-WS endpoint interface for the metadata SOAP operations. A proxy built from it
 * turns each Java call into a wrapped document/literal request: the arguments are marshalled
 * through the named request wrapper class, and the "result" element is taken from the response
 * wrapper. Every operation also sends a SessionHeader and CallOptions as SOAP headers beside its
 * body arguments. By their types, operations that return AsyncResult pair with check methods that
 * take asyncProcessId strings, but the interface itself imposes no order of calls.
 */
package com.sforce.soap._2006._04.metadata;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Holder;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

import java.util.List;

/**
 * The XmlSeeAlso entry pulls the ObjectFactory's types into the JAXB context used for this port,
 * so values declared only as a base type such as Metadata can be marshalled as their concrete
 * subtypes.
 */
@WebService(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "MetadataPortType")
@XmlSeeAlso({com.sforce.soap._2006._04.metadata.ObjectFactory.class})
public interface MetadataPortType {

    // update sends a list of UpdateMetadata items in the body and returns the AsyncResult list
    // unwrapped from UpdateResponse; the SessionHeader and CallOptions arguments are written as
    // SOAP header elements rather than as body content.
    @ResponseWrapper(localName = "updateResponse", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.UpdateResponse")
    @RequestWrapper(localName = "update", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.Update")
    @WebResult(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "result")
    @WebMethod
    public List<AsyncResult> update(
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "UpdateMetadata")
        java.util.List<UpdateMetadata> updateMetadata,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "SessionHeader", header = true)
        SessionHeader sessionHeader,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "CallOptions", header = true)
        CallOptions callOptions
    );

    // delete takes the same shape as create below: a list of Metadata goes in the body and a list
    // of AsyncResult comes back, one entry per result element in the response; only the wrapper
    // element names differ.
    @ResponseWrapper(localName = "deleteResponse", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.DeleteResponse")
    @RequestWrapper(localName = "delete", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.Delete")
    @WebResult(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "result")
    @WebMethod
    public List<AsyncResult> delete(
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "metadata")
        java.util.List<Metadata> metadata,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "SessionHeader", header = true)
        SessionHeader sessionHeader,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "CallOptions", header = true)
        CallOptions callOptions
    );

    // asOfVersion is a primitive double, so it can never be null and is always written into the
    // request; passing zero sends a zero value rather than leaving the element out.
    @ResponseWrapper(localName = "describeMetadataResponse", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.DescribeMetadataResponse")
    @RequestWrapper(localName = "describeMetadata", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.DescribeMetadata")
    @WebResult(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "result")
    @WebMethod
    public DescribeMetadataResult describeMetadata(
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "asOfVersion")
        double asOfVersion,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "SessionHeader", header = true)
        SessionHeader sessionHeader,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "CallOptions", header = true)
        CallOptions callOptions
    );

    // deploy takes the archive as raw bytes, which JAXB encodes as base64Binary in the message
    // body, together with DeployOptions. It is the only operation that also sends a
    // DebuggingHeader, and it returns a single AsyncResult rather than a list.
    @ResponseWrapper(localName = "deployResponse", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.DeployResponse")
    @RequestWrapper(localName = "deploy", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.Deploy")
    @WebResult(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "result")
    @WebMethod
    public AsyncResult deploy(
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "ZipFile")
        byte[] zipFile,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "DeployOptions")
        com.sforce.soap._2006._04.metadata.DeployOptions deployOptions,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "SessionHeader", header = true)
        SessionHeader sessionHeader,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "DebuggingHeader", header = true)
        DebuggingHeader debuggingHeader,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "CallOptions", header = true)
        CallOptions callOptions
    );

    // checkStatus accepts several asyncProcessId strings in one request and returns a list of
    // AsyncResult; an empty list still produces a request, just with no asyncProcessId elements
    // inside the wrapper.
    @ResponseWrapper(localName = "checkStatusResponse", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.CheckStatusResponse")
    @RequestWrapper(localName = "checkStatus", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.CheckStatus")
    @WebResult(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "result")
    @WebMethod
    public List<AsyncResult> checkStatus(
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "asyncProcessId")
        java.util.List<String> asyncProcessId,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "SessionHeader", header = true)
        SessionHeader sessionHeader,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "CallOptions", header = true)
        CallOptions callOptions
    );

    // retrieve wraps a single RetrieveRequest in the body and, like deploy, returns one
    // AsyncResult instead of a list.
    @ResponseWrapper(localName = "retrieveResponse", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.RetrieveResponse")
    @RequestWrapper(localName = "retrieve", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.Retrieve")
    @WebResult(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "result")
    @WebMethod
    public AsyncResult retrieve(
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "retrieveRequest")
        RetrieveRequest retrieveRequest,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "SessionHeader", header = true)
        SessionHeader sessionHeader,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "CallOptions", header = true)
        CallOptions callOptions
    );

    // checkRetrieveStatus takes one asyncProcessId and returns a RetrieveResult, whereas
    // checkStatus takes many ids and returns AsyncResult values.
    @ResponseWrapper(localName = "checkRetrieveStatusResponse", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.CheckRetrieveStatusResponse")
    @RequestWrapper(localName = "checkRetrieveStatus", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.CheckRetrieveStatus")
    @WebResult(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "result")
    @WebMethod
    public RetrieveResult checkRetrieveStatus(
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "asyncProcessId")
        java.lang.String asyncProcessId,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "SessionHeader", header = true)
        SessionHeader sessionHeader,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "CallOptions", header = true)
        CallOptions callOptions
    );

    // listMetadata sends a list of ListMetadataQuery together with the same primitive asOfVersion
    // used by describeMetadata, both as children of the ListMetadata wrapper, and returns
    // FileProperties entries.
    @ResponseWrapper(localName = "listMetadataResponse", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.ListMetadataResponse")
    @RequestWrapper(localName = "listMetadata", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.ListMetadata")
    @WebResult(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "result")
    @WebMethod
    public List<FileProperties> listMetadata(
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "queries")
        java.util.List<ListMetadataQuery> queries,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "asOfVersion")
        double asOfVersion,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "SessionHeader", header = true)
        SessionHeader sessionHeader,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "CallOptions", header = true)
        CallOptions callOptions
    );

    // create mirrors delete in both argument and result types, so code switching between the two
    // only changes which operation it calls.
    @ResponseWrapper(localName = "createResponse", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.CreateResponse")
    @RequestWrapper(localName = "create", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.Create")
    @WebResult(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "result")
    @WebMethod
    public List<AsyncResult> create(
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "metadata")
        java.util.List<Metadata> metadata,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "SessionHeader", header = true)
        SessionHeader sessionHeader,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "CallOptions", header = true)
        CallOptions callOptions
    );

    // checkDeployStatus is the only operation with an OUT parameter: the DebuggingInfo header from
    // the response is stored in the Holder's value, so the caller passes a Holder and reads it
    // after the call returns. includeDetails is a primitive boolean and is always sent.
    @ResponseWrapper(localName = "checkDeployStatusResponse", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.CheckDeployStatusResponse")
    @RequestWrapper(localName = "checkDeployStatus", targetNamespace = "http://soap.sforce.com/2006/04/metadata", className = "com.sforce.soap._2006._04.metadata.CheckDeployStatus")
    @WebResult(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "result")
    @WebMethod
    public DeployResult checkDeployStatus(
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "asyncProcessId")
        java.lang.String asyncProcessId,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "includeDetails")
        boolean includeDetails,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "SessionHeader", header = true)
        SessionHeader sessionHeader,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", name = "CallOptions", header = true)
        CallOptions callOptions,
        @WebParam(targetNamespace = "http://soap.sforce.com/2006/04/metadata", mode = WebParam.Mode.OUT, name = "DebuggingInfo", header = true)
        Holder<DebuggingInfo> debuggingInfo
    );
}
