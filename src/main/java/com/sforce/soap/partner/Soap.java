/*
 * Service endpoint interface that the JAX-WS runtime turns into a proxy. Each method is a
 * wrapper-style SOAP operation: plain parameters become children of the request wrapper bean,
 * parameters marked header = true go into the SOAP header, and the result is unwrapped from the
 * response bean. Control starts with login, whose LoginResult supplies the session id that a
 * SessionHeader then carries on every other call. OUT parameters are Holders that the runtime
 * fills from response headers, and service faults surface as the checked exceptions in each throws
 * clause. Arguments are positional, so header order must match each signature exactly.
 */
package com.sforce.soap.partner;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Holder;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

import com.sforce.soap.partner.sobject.SObject;

import java.util.List;

@WebService(targetNamespace = "urn:partner.soap.sforce.com", name = "Soap")
@XmlSeeAlso({ObjectFactory.class})
public interface Soap {

    // Sends username and password in a Login wrapper, with LoginScopeHeader and CallOptions as
    // headers, and returns the LoginResult unwrapped from LoginResponse. It is the only operation
    // here without a SessionHeader parameter, so it is the call that produces the session id the
    // others need. A rejected login arrives as LoginFault, whose getFaultInfo returns the fault
    // detail when the runtime supplied one. LoginScopeHeader declares no fields, so passing an
    // instance adds no values to the header. No OUT holders are filled by this call.
    @WebResult(name = "result", targetNamespace = "urn:partner.soap.sforce.com")
    @RequestWrapper(localName = "login", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.Login")
    @WebMethod
    @ResponseWrapper(localName = "loginResponse", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.LoginResponse")
    public LoginResult login(
        @WebParam(name = "username", targetNamespace = "urn:partner.soap.sforce.com")
        String username,
        @WebParam(name = "password", targetNamespace = "urn:partner.soap.sforce.com")
        String password,
        @WebParam(name = "LoginScopeHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        LoginScopeHeader loginScopeHeader,
        @WebParam(name = "CallOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        CallOptions callOptions
    ) throws LoginFault, InvalidIdFault, UnexpectedErrorFault;

    // Runs queryString and returns the first page as a QueryResult. When isDone is false, pass
    // getQueryLocator to queryMore to fetch the next page, and repeat with each new result's
    // locator. The QueryOptions header's batchSize asks for a page size, and a null batchSize
    // sends no size. The runtime sets the limitInfoHeader Holder's value from the LimitInfoHeader
    // in the response, so pass a Holder whenever those figures are wanted. MruHeader and
    // PackageVersionHeader travel only as headers and never reach the Query wrapper, which holds
    // the query string alone.
    @WebResult(name = "result", targetNamespace = "urn:partner.soap.sforce.com")
    @RequestWrapper(localName = "query", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.Query")
    @WebMethod
    @ResponseWrapper(localName = "queryResponse", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.QueryResponse")
    public QueryResult query(
        @WebParam(name = "queryString", targetNamespace = "urn:partner.soap.sforce.com")
        String queryString,
        @WebParam(name = "SessionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        SessionHeader sessionHeader,
        @WebParam(name = "CallOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        CallOptions callOptions,
        @WebParam(name = "QueryOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        QueryOptions queryOptions,
        @WebParam(name = "MruHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        MruHeader mruHeader,
        @WebParam(name = "PackageVersionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        PackageVersionHeader packageVersionHeader,
        @WebParam(mode = WebParam.Mode.OUT, name = "LimitInfoHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<LimitInfoHeader> limitInfoHeader
    ) throws InvalidSObjectFault, MalformedQueryFault, InvalidFieldFault, InvalidIdFault, UnexpectedErrorFault, InvalidQueryLocatorFault;

    // Same request and result shape as query, but sent as queryAll and answered through
    // QueryAllResponse. Its header list drops MruHeader and PackageVersionHeader, so the argument
    // count differs from query: queryString, then session, call options, query options and the
    // limit Holder. Pages after the first are still fetched with queryMore, using the locator from
    // the returned QueryResult. It declares the same six faults as query.
    @WebResult(name = "result", targetNamespace = "urn:partner.soap.sforce.com")
    @RequestWrapper(localName = "queryAll", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.QueryAll")
    @WebMethod
    @ResponseWrapper(localName = "queryAllResponse", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.QueryAllResponse")
    public QueryResult queryAll(
        @WebParam(name = "queryString", targetNamespace = "urn:partner.soap.sforce.com")
        String queryString,
        @WebParam(name = "SessionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        SessionHeader sessionHeader,
        @WebParam(name = "CallOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        CallOptions callOptions,
        @WebParam(name = "QueryOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        QueryOptions queryOptions,
        @WebParam(mode = WebParam.Mode.OUT, name = "LimitInfoHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<LimitInfoHeader> limitInfoHeader
    ) throws InvalidSObjectFault, MalformedQueryFault, InvalidFieldFault, InvalidIdFault, UnexpectedErrorFault, InvalidQueryLocatorFault;

    // Fetches the next page for a queryLocator taken from a previous QueryResult. The returned
    // QueryResult carries its own done flag and locator, so a paging loop keeps calling until done
    // is true. QueryOptions can be resent with each call. Its fault list is narrower than query's:
    // there is no InvalidSObjectFault or InvalidIdFault, and InvalidQueryLocatorFault comes first.
    @WebResult(name = "result", targetNamespace = "urn:partner.soap.sforce.com")
    @RequestWrapper(localName = "queryMore", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.QueryMore")
    @WebMethod
    @ResponseWrapper(localName = "queryMoreResponse", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.QueryMoreResponse")
    public QueryResult queryMore(
        @WebParam(name = "queryLocator", targetNamespace = "urn:partner.soap.sforce.com")
        String queryLocator,
        @WebParam(name = "SessionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        SessionHeader sessionHeader,
        @WebParam(name = "CallOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        CallOptions callOptions,
        @WebParam(name = "QueryOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        QueryOptions queryOptions,
        @WebParam(mode = WebParam.Mode.OUT, name = "LimitInfoHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<LimitInfoHeader> limitInfoHeader
    ) throws InvalidQueryLocatorFault, UnexpectedErrorFault, InvalidFieldFault, MalformedQueryFault;

    // Fetches records of sObjectType by id and returns the fields named in fieldList. fieldList is
    // one string that goes into the Retrieve wrapper unchanged, and each entry of ids becomes a
    // repeated ids element. The result is the list that JAXB collected from the result elements of
    // RetrieveResponse. The header set matches query's: session, call options, query options,
    // MruHeader, PackageVersionHeader and the limit Holder.
    @WebResult(name = "result", targetNamespace = "urn:partner.soap.sforce.com")
    @RequestWrapper(localName = "retrieve", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.Retrieve")
    @WebMethod
    @ResponseWrapper(localName = "retrieveResponse", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.RetrieveResponse")
    public List<SObject> retrieve(
        @WebParam(name = "fieldList", targetNamespace = "urn:partner.soap.sforce.com")
        String fieldList,
        @WebParam(name = "sObjectType", targetNamespace = "urn:partner.soap.sforce.com")
        String sObjectType,
        @WebParam(name = "ids", targetNamespace = "urn:partner.soap.sforce.com")
        List<String> ids,
        @WebParam(name = "SessionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        SessionHeader sessionHeader,
        @WebParam(name = "CallOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        CallOptions callOptions,
        @WebParam(name = "QueryOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        QueryOptions queryOptions,
        @WebParam(name = "MruHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        MruHeader mruHeader,
        @WebParam(name = "PackageVersionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        PackageVersionHeader packageVersionHeader,
        @WebParam(mode = WebParam.Mode.OUT, name = "LimitInfoHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<LimitInfoHeader> limitInfoHeader
    ) throws InvalidSObjectFault, MalformedQueryFault, InvalidFieldFault, InvalidIdFault, UnexpectedErrorFault;

    // Sends a list of LeadConvert beans, which ObjectFactory can create, and returns a list of
    // LeadConvertResult. Besides SessionHeader and CallOptions, it takes the field truncation,
    // feed tracking, streaming, debugging and package version headers. It fills two OUT holders,
    // DebuggingInfo and then LimitInfoHeader, in that order at the end of the argument list.
    // UnexpectedErrorFault is the only declared fault.
    @WebResult(name = "result", targetNamespace = "urn:partner.soap.sforce.com")
    @RequestWrapper(localName = "convertLead", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.ConvertLead")
    @WebMethod
    @ResponseWrapper(localName = "convertLeadResponse", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.ConvertLeadResponse")
    public List<LeadConvertResult> convertLead(
        @WebParam(name = "leadConverts", targetNamespace = "urn:partner.soap.sforce.com")
        List<LeadConvert> leadConverts,
        @WebParam(name = "SessionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        SessionHeader sessionHeader,
        @WebParam(name = "CallOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        CallOptions callOptions,
        @WebParam(name = "AllowFieldTruncationHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        AllowFieldTruncationHeader allowFieldTruncationHeader,
        @WebParam(name = "DisableFeedTrackingHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        DisableFeedTrackingHeader disableFeedTrackingHeader,
        @WebParam(name = "StreamingEnabledHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        StreamingEnabledHeader streamingEnabledHeader,
        @WebParam(name = "DebuggingHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        DebuggingHeader debuggingHeader,
        @WebParam(name = "PackageVersionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        PackageVersionHeader packageVersionHeader,
        @WebParam(mode = WebParam.Mode.OUT, name = "DebuggingInfo", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<DebuggingInfo> debuggingInfo,
        @WebParam(mode = WebParam.Mode.OUT, name = "LimitInfoHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<LimitInfoHeader> limitInfoHeader
    ) throws UnexpectedErrorFault;

    // Takes no body parameters, so the describeGlobal request wrapper has no content. Only
    // SessionHeader, CallOptions and PackageVersionHeader go out, LimitInfoHeader comes back
    // through its Holder, and the reply is unwrapped into a DescribeGlobalResult.
    @WebResult(name = "result", targetNamespace = "urn:partner.soap.sforce.com")
    @RequestWrapper(localName = "describeGlobal", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.DescribeGlobal")
    @WebMethod
    @ResponseWrapper(localName = "describeGlobalResponse", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.DescribeGlobalResponse")
    public DescribeGlobalResult describeGlobal(
        @WebParam(name = "SessionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        SessionHeader sessionHeader,
        @WebParam(name = "CallOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        CallOptions callOptions,
        @WebParam(name = "PackageVersionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        PackageVersionHeader packageVersionHeader,
        @WebParam(mode = WebParam.Mode.OUT, name = "LimitInfoHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<LimitInfoHeader> limitInfoHeader
    ) throws UnexpectedErrorFault;

    // Describes each type name in sObjectType, which is sent as repeated elements, and returns
    // DescribeSObjectResult beans. The LocaleOptions header declares no fields, so passing one
    // adds no locale values. InvalidSObjectFault is declared alongside UnexpectedErrorFault.
    @WebResult(name = "result", targetNamespace = "urn:partner.soap.sforce.com")
    @RequestWrapper(localName = "describeSObjects", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.DescribeSObjects")
    @WebMethod
    @ResponseWrapper(localName = "describeSObjectsResponse", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.DescribeSObjectsResponse")
    public List<DescribeSObjectResult> describeSObjects(
        @WebParam(name = "sObjectType", targetNamespace = "urn:partner.soap.sforce.com")
        List<String> sObjectType,
        @WebParam(name = "SessionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        SessionHeader sessionHeader,
        @WebParam(name = "CallOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        CallOptions callOptions,
        @WebParam(name = "PackageVersionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        PackageVersionHeader packageVersionHeader,
        @WebParam(name = "LocaleOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        LocaleOptions localeOptions,
        @WebParam(mode = WebParam.Mode.OUT, name = "LimitInfoHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<LimitInfoHeader> limitInfoHeader
    ) throws InvalidSObjectFault, UnexpectedErrorFault;

    // Inserts the records in sObjects and returns SaveResult beans. Check isSuccess on each result
    // and read getErrors when it is false, because failures for single records come back in the
    // list rather than as exceptions. This call takes the widest header set among inserts,
    // including AssignmentRuleHeader, AllOrNoneHeader and EmailHeader, and it fills the
    // DebuggingInfo and LimitInfoHeader holders. It declares InvalidSObjectFault, InvalidIdFault,
    // InvalidFieldFault and UnexpectedErrorFault.
    @WebResult(name = "result", targetNamespace = "urn:partner.soap.sforce.com")
    @RequestWrapper(localName = "create", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.Create")
    @WebMethod
    @ResponseWrapper(localName = "createResponse", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.CreateResponse")
    public List<SaveResult> create(
        @WebParam(name = "sObjects", targetNamespace = "urn:partner.soap.sforce.com")
        List<SObject> sObjects,
        @WebParam(name = "SessionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        SessionHeader sessionHeader,
        @WebParam(name = "CallOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        CallOptions callOptions,
        @WebParam(name = "AssignmentRuleHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        AssignmentRuleHeader assignmentRuleHeader,
        @WebParam(name = "MruHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        MruHeader mruHeader,
        @WebParam(name = "AllowFieldTruncationHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        AllowFieldTruncationHeader allowFieldTruncationHeader,
        @WebParam(name = "DisableFeedTrackingHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        DisableFeedTrackingHeader disableFeedTrackingHeader,
        @WebParam(name = "StreamingEnabledHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        StreamingEnabledHeader streamingEnabledHeader,
        @WebParam(name = "AllOrNoneHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        AllOrNoneHeader allOrNoneHeader,
        @WebParam(name = "DebuggingHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        DebuggingHeader debuggingHeader,
        @WebParam(name = "PackageVersionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        PackageVersionHeader packageVersionHeader,
        @WebParam(name = "EmailHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        EmailHeader emailHeader,
        @WebParam(mode = WebParam.Mode.OUT, name = "DebuggingInfo", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<DebuggingInfo> debuggingInfo,
        @WebParam(mode = WebParam.Mode.OUT, name = "LimitInfoHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<LimitInfoHeader> limitInfoHeader
    ) throws InvalidSObjectFault, InvalidIdFault, InvalidFieldFault, UnexpectedErrorFault;

    // Same inputs, faults and SaveResult list as create, plus the OwnerChangeOptions header, which
    // declares no fields here. OwnerChangeOptions sits after EmailHeader and before the two
    // holders, so a call adapted from create needs one more argument in that position.
    @WebResult(name = "result", targetNamespace = "urn:partner.soap.sforce.com")
    @RequestWrapper(localName = "update", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.Update")
    @WebMethod
    @ResponseWrapper(localName = "updateResponse", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.UpdateResponse")
    public List<SaveResult> update(
        @WebParam(name = "sObjects", targetNamespace = "urn:partner.soap.sforce.com")
        List<SObject> sObjects,
        @WebParam(name = "SessionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        SessionHeader sessionHeader,
        @WebParam(name = "CallOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        CallOptions callOptions,
        @WebParam(name = "AssignmentRuleHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        AssignmentRuleHeader assignmentRuleHeader,
        @WebParam(name = "MruHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        MruHeader mruHeader,
        @WebParam(name = "AllowFieldTruncationHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        AllowFieldTruncationHeader allowFieldTruncationHeader,
        @WebParam(name = "DisableFeedTrackingHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        DisableFeedTrackingHeader disableFeedTrackingHeader,
        @WebParam(name = "StreamingEnabledHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        StreamingEnabledHeader streamingEnabledHeader,
        @WebParam(name = "AllOrNoneHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        AllOrNoneHeader allOrNoneHeader,
        @WebParam(name = "DebuggingHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        DebuggingHeader debuggingHeader,
        @WebParam(name = "PackageVersionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        PackageVersionHeader packageVersionHeader,
        @WebParam(name = "EmailHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        EmailHeader emailHeader,
        @WebParam(name = "OwnerChangeOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        OwnerChangeOptions ownerChangeOptions,
        @WebParam(mode = WebParam.Mode.OUT, name = "DebuggingInfo", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<DebuggingInfo> debuggingInfo,
        @WebParam(mode = WebParam.Mode.OUT, name = "LimitInfoHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<LimitInfoHeader> limitInfoHeader
    ) throws InvalidSObjectFault, InvalidIdFault, InvalidFieldFault, UnexpectedErrorFault;

    // Like update, but externalIDFieldName comes first, naming the field that matches each sObject
    // to an existing record. It returns UpsertResult beans rather than SaveResult, takes the same
    // headers as update including OwnerChangeOptions, and declares the same four faults as create
    // and update.
    @WebResult(name = "result", targetNamespace = "urn:partner.soap.sforce.com")
    @RequestWrapper(localName = "upsert", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.Upsert")
    @WebMethod
    @ResponseWrapper(localName = "upsertResponse", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.UpsertResponse")
    public List<UpsertResult> upsert(
        @WebParam(name = "externalIDFieldName", targetNamespace = "urn:partner.soap.sforce.com")
        String externalIDFieldName,
        @WebParam(name = "sObjects", targetNamespace = "urn:partner.soap.sforce.com")
        List<SObject> sObjects,
        @WebParam(name = "SessionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        SessionHeader sessionHeader,
        @WebParam(name = "CallOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        CallOptions callOptions,
        @WebParam(name = "AssignmentRuleHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        AssignmentRuleHeader assignmentRuleHeader,
        @WebParam(name = "MruHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        MruHeader mruHeader,
        @WebParam(name = "AllowFieldTruncationHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        AllowFieldTruncationHeader allowFieldTruncationHeader,
        @WebParam(name = "DisableFeedTrackingHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        DisableFeedTrackingHeader disableFeedTrackingHeader,
        @WebParam(name = "StreamingEnabledHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        StreamingEnabledHeader streamingEnabledHeader,
        @WebParam(name = "AllOrNoneHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        AllOrNoneHeader allOrNoneHeader,
        @WebParam(name = "DebuggingHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        DebuggingHeader debuggingHeader,
        @WebParam(name = "PackageVersionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        PackageVersionHeader packageVersionHeader,
        @WebParam(name = "EmailHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        EmailHeader emailHeader,
        @WebParam(name = "OwnerChangeOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        OwnerChangeOptions ownerChangeOptions,
        @WebParam(mode = WebParam.Mode.OUT, name = "DebuggingInfo", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<DebuggingInfo> debuggingInfo,
        @WebParam(mode = WebParam.Mode.OUT, name = "LimitInfoHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<LimitInfoHeader> limitInfoHeader
    ) throws InvalidSObjectFault, InvalidIdFault, InvalidFieldFault, UnexpectedErrorFault;

    // Deletes by id, taking plain id strings rather than SObjects, and returns DeleteResult beans.
    // Its header order differs from create's: PackageVersionHeader, UserTerritoryDeleteHeader and
    // EmailHeader come before the truncation and feed headers, and there is no
    // AssignmentRuleHeader or MruHeader. UnexpectedErrorFault is the only declared fault.
    @WebResult(name = "result", targetNamespace = "urn:partner.soap.sforce.com")
    @RequestWrapper(localName = "delete", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.Delete")
    @WebMethod
    @ResponseWrapper(localName = "deleteResponse", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.DeleteResponse")
    public List<DeleteResult> delete(
        @WebParam(name = "ids", targetNamespace = "urn:partner.soap.sforce.com")
        List<String> ids,
        @WebParam(name = "SessionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        SessionHeader sessionHeader,
        @WebParam(name = "CallOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        CallOptions callOptions,
        @WebParam(name = "PackageVersionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        PackageVersionHeader packageVersionHeader,
        @WebParam(name = "UserTerritoryDeleteHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        UserTerritoryDeleteHeader userTerritoryDeleteHeader,
        @WebParam(name = "EmailHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        EmailHeader emailHeader,
        @WebParam(name = "AllowFieldTruncationHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        AllowFieldTruncationHeader allowFieldTruncationHeader,
        @WebParam(name = "DisableFeedTrackingHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        DisableFeedTrackingHeader disableFeedTrackingHeader,
        @WebParam(name = "StreamingEnabledHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        StreamingEnabledHeader streamingEnabledHeader,
        @WebParam(name = "AllOrNoneHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        AllOrNoneHeader allOrNoneHeader,
        @WebParam(name = "DebuggingHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        DebuggingHeader debuggingHeader,
        @WebParam(mode = WebParam.Mode.OUT, name = "DebuggingInfo", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<DebuggingInfo> debuggingInfo,
        @WebParam(mode = WebParam.Mode.OUT, name = "LimitInfoHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<LimitInfoHeader> limitInfoHeader
    ) throws UnexpectedErrorFault;

    // Has no body parameters, so the request wrapper has no content. The reply is a
    // GetServerTimestampResult, with LimitInfoHeader set through its Holder. Only SessionHeader
    // and CallOptions go out as headers.
    @WebResult(name = "result", targetNamespace = "urn:partner.soap.sforce.com")
    @RequestWrapper(localName = "getServerTimestamp", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.GetServerTimestamp")
    @WebMethod
    @ResponseWrapper(localName = "getServerTimestampResponse", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.GetServerTimestampResponse")
    public GetServerTimestampResult getServerTimestamp(
        @WebParam(name = "SessionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        SessionHeader sessionHeader,
        @WebParam(name = "CallOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        CallOptions callOptions,
        @WebParam(mode = WebParam.Mode.OUT, name = "LimitInfoHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<LimitInfoHeader> limitInfoHeader
    ) throws UnexpectedErrorFault;

    // Asks for records of sObjectType updated between startDate and endDate, both passed as
    // XMLGregorianCalendar values, and returns a GetUpdatedResult. Only the session, call option
    // and limit headers take part, and an unknown type name can surface as InvalidSObjectFault.
    @WebResult(name = "result", targetNamespace = "urn:partner.soap.sforce.com")
    @RequestWrapper(localName = "getUpdated", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.GetUpdated")
    @WebMethod
    @ResponseWrapper(localName = "getUpdatedResponse", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.GetUpdatedResponse")
    public GetUpdatedResult getUpdated(
        @WebParam(name = "sObjectType", targetNamespace = "urn:partner.soap.sforce.com")
        String sObjectType,
        @WebParam(name = "startDate", targetNamespace = "urn:partner.soap.sforce.com")
        XMLGregorianCalendar startDate,
        @WebParam(name = "endDate", targetNamespace = "urn:partner.soap.sforce.com")
        XMLGregorianCalendar endDate,
        @WebParam(name = "SessionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        SessionHeader sessionHeader,
        @WebParam(name = "CallOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        CallOptions callOptions,
        @WebParam(mode = WebParam.Mode.OUT, name = "LimitInfoHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<LimitInfoHeader> limitInfoHeader
    ) throws InvalidSObjectFault, UnexpectedErrorFault;

    // Takes the same parameters and headers as getUpdated but asks for deleted records and returns
    // a GetDeletedResult. It declares the same two faults, InvalidSObjectFault and
    // UnexpectedErrorFault.
    @WebResult(name = "result", targetNamespace = "urn:partner.soap.sforce.com")
    @RequestWrapper(localName = "getDeleted", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.GetDeleted")
    @WebMethod
    @ResponseWrapper(localName = "getDeletedResponse", targetNamespace = "urn:partner.soap.sforce.com", className = "com.sforce.soap.partner.GetDeletedResponse")
    public GetDeletedResult getDeleted(
        @WebParam(name = "sObjectType", targetNamespace = "urn:partner.soap.sforce.com")
        String sObjectType,
        @WebParam(name = "startDate", targetNamespace = "urn:partner.soap.sforce.com")
        XMLGregorianCalendar startDate,
        @WebParam(name = "endDate", targetNamespace = "urn:partner.soap.sforce.com")
        XMLGregorianCalendar endDate,
        @WebParam(name = "SessionHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        SessionHeader sessionHeader,
        @WebParam(name = "CallOptions", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        CallOptions callOptions,
        @WebParam(mode = WebParam.Mode.OUT, name = "LimitInfoHeader", targetNamespace = "urn:partner.soap.sforce.com", header = true)
        Holder<LimitInfoHeader> limitInfoHeader
    ) throws InvalidSObjectFault, UnexpectedErrorFault;
}
