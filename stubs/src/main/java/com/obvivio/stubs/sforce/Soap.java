/*
 * Stand-in for Salesforce, used by the driver's tests and runs (not Salesforce itself):
 * the Partner SOAP API (urn:partner.soap.sforce.com) and the Metadata SOAP API
 * (http://soap.sforce.com/2006/04/metadata), answered in the public WSDLs' element names and order.
 */
package com.obvivio.stubs.sforce;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.obvivio.stubs.sforce.Store.ChildRel;
import com.obvivio.stubs.sforce.Store.Fault;
import com.obvivio.stubs.sforce.Store.Field;
import com.obvivio.stubs.sforce.Store.ParentRef;
import com.obvivio.stubs.sforce.Store.Row;
import com.obvivio.stubs.sforce.Store.RowErr;
import com.obvivio.stubs.sforce.Store.SObj;

/**
 * Answers Partner and Metadata SOAP calls for SforceStub. partner() and metadata() take the parsed
 * envelope, check the session header (except for login), dispatch on the operation element's local
 * name and wrap the result in a response envelope. Any Fault is turned into a SOAP fault. Reads go
 * through the shared Soql engine, and the rendered records are kept as cursors that queryMore
 * pages through by the offset after the locator's last dash. Writes, deletes and lead conversions
 * go to Store one sObject at a time, each returning success or row errors. Metadata create and
 * delete run at once and store their outcome for checkStatus.
 */
final class Soap {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/", XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String PARTNER = "urn:partner.soap.sforce.com", SOBJECT = "urn:sobject.partner.soap.sforce.com",
            FAULT = "urn:fault.partner.soap.sforce.com", META = "http://soap.sforce.com/2006/04/metadata";
    private static final int MAX_ROWS = 200;

    private final SforceStub srv;
    private final Store st;
    private final Soql soql;
    /** Open query cursors: locator -> {rendered records, position}. */
    private final LinkedHashMap<String, Object[]> cursors = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
        // Open cursors are limited only by count, 500 kept in access order, and never expire while
        // idle, whereas Salesforce caps open cursors per user and drops a cursor after a period
        // without use.
        @Override protected boolean removeEldestEntry(Map.Entry<String, Object[]> e) { return size() > 500; }
    };
    /** Metadata async results: id -> {state, statusCode, message}. */
    private final HashMap<String, String[]> async = new HashMap<>();

    Soap(SforceStub srv, Store st, Soql soql) { this.srv = srv; this.st = st; this.soql = soql; }

    // ---------------------------------------------------------------- envelopes and faults
    private static String envelope(String ns, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV + "\" xmlns=\"" + ns
                + "\" xmlns:xsi=\"" + XSI + "\" xmlns:sf=\"" + (ns.equals(PARTNER) ? SOBJECT : ns) + "\"><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>";
    }

    static SforceStub.Resp fault(Fault f, boolean partner) {
        String ns = partner ? FAULT : META;
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"")
                .append(ENV).append("\" xmlns:sf=\"").append(ns).append("\" xmlns:xsi=\"").append(XSI)
                .append("\"><soapenv:Body><soapenv:Fault><faultcode>").append(f.kind.equals("Client") ? "soapenv:Client" : "sf:" + f.code)
                .append("</faultcode><faultstring>").append(Store.esc(f.kind.equals("Client") ? f.getMessage() : f.code + ": " + f.getMessage()))
                .append("</faultstring>");
        if (partner && !f.kind.equals("Client")) {
            b.append("<detail><sf:").append(f.kind).append(" xsi:type=\"sf:").append(f.kind).append("\"><sf:exceptionCode>").append(f.code)
                    .append("</sf:exceptionCode><sf:exceptionMessage>").append(Store.esc(f.getMessage())).append("</sf:exceptionMessage>");
            // Row and column are always -1 here, whereas Salesforce reports the position of the
            // error in the query text.
            if (f.kind.equals("MalformedQueryFault") || f.kind.equals("InvalidFieldFault") || f.kind.equals("InvalidSObjectFault"))
                b.append("<sf:row>-1</sf:row><sf:column>-1</sf:column>");
            b.append("</sf:").append(f.kind).append("></detail>");
        }
        b.append("</soapenv:Fault></soapenv:Body></soapenv:Envelope>");
        return SforceStub.Resp.of(500, "text/xml; charset=utf-8", b.toString());
    }

    private static SforceStub.Resp ok(String ns, String op, CharSequence inner) {
        return SforceStub.Resp.of(200, "text/xml; charset=utf-8", envelope(ns, "<" + op + "Response>" + inner + "</" + op + "Response>"));
    }

    private static Element operation(Element env) {
        if (env == null || !"Envelope".equals(env.getLocalName()) || !ENV.equals(env.getNamespaceURI()))
            throw new Fault("Client", "", "Expected a SOAP 1.1 Envelope");
        List<Element> ops = Store.kids(Store.kid(env, "Body"), null);
        if (ops.isEmpty()) throw new Fault("Client", "", "Empty SOAP Body");
        return ops.get(0);
    }

    private static StringBuilder el(StringBuilder b, String tag, Object v) {
        if (v == null) return b.append('<').append(tag).append(" xsi:nil=\"true\"/>");
        return b.append('<').append(tag).append('>').append(Store.esc(v.toString())).append("</").append(tag).append('>');
    }

    private static Fault invalidSession() {
        return new Fault("UnexpectedErrorFault", "INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
    }

    // ---------------------------------------------------------------- Partner API
    SforceStub.Resp partner(Element env, String version) {
        String name = null;
        try {
            Element op = operation(env);
            name = op.getLocalName();
            srv.log("partner " + name);
            if (name.equals("login")) return ok(PARTNER, name, login(op, version));
            Element header = Store.kid(env, "Header");
            String user = srv.session(Store.txt(Store.kid(header, "SessionHeader"), "sessionId"));
            if (user == null) throw invalidSession();
            String size = Store.txt(Store.kid(header, "QueryOptions"), "batchSize");
            // A batchSize is clamped to between 1 and 2000, so values under 200 take effect here,
            // while Salesforce treats 200 as its minimum batch size.
            int batch = size == null || size.trim().isEmpty() ? 500 : Math.max(1, Math.min(2000, Integer.parseInt(size.trim())));
            switch (name) {
                case "query": return ok(PARTNER, name, query(Store.txt(op, "queryString"), false, batch, user));
                case "queryAll": return ok(PARTNER, name, query(Store.txt(op, "queryString"), true, batch, user));
                case "queryMore": return ok(PARTNER, name, page(Store.txt(op, "queryLocator"), batch));
                case "retrieve": return ok(PARTNER, name, retrieve(op));
                case "create": case "update": return ok(PARTNER, name, save(op, name.equals("create"), user));
                case "upsert": return ok(PARTNER, name, upsert(op, user));
                case "delete": return ok(PARTNER, name, delete(op, user));
                case "describeGlobal": return ok(PARTNER, name, describeGlobal());
                case "describeSObjects": case "describeSObject": return ok(PARTNER, name, describe(op));
                case "getServerTimestamp": return ok(PARTNER, name, el(new StringBuilder("<result>"), "timestamp", Store.DATETIME.format(st.now())).append("</result>"));
                case "getUpdated": case "getDeleted": return ok(PARTNER, name, changes(op, name.equals("getDeleted")));
                case "convertLead": return ok(PARTNER, name, convertLead(op, user));
                default: throw new Fault("Client", "", "No operation available for request {" + PARTNER + "}" + name);
            }
        } catch (Fault f) {
            srv.log("  fault " + f.code + ": " + f.getMessage());
            return fault(f, true);
        }
    }

    private String login(Element op, String version) {
        String username = Store.txt(op, "username"), pw = Store.txt(op, "password");
        Row u = st.live(st.userId);
        // Only the single user named in the data can log in, and only with the password followed
        // by the token, whereas Salesforce also accepts the bare password from trusted IP ranges.
        if (username == null || !username.equalsIgnoreCase(st.username) || pw == null || !pw.equals(st.password + st.token)
                || u == null || Boolean.FALSE.equals(u.v.get("isactive")))
            throw new Fault("LoginFault", "INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
        String sid = srv.newSession(st.userId);
        String org15 = st.orgId.substring(0, 15);
        StringBuilder b = new StringBuilder("<result>");
        el(b, "metadataServerUrl", srv.base + "services/Soap/m/" + version + "/" + org15);
        el(b, "passwordExpired", false);
        el(b, "sandbox", st.sandbox);
        el(b, "serverUrl", srv.base + "services/Soap/u/" + version + "/" + org15);
        el(b, "sessionId", sid);
        el(b, "userId", u.id);
        b.append("<userInfo>");
        el(b, "accessibilityMode", false);
        el(b, "currencySymbol", "$");
        el(b, "orgAttachmentFileSizeLimit", 5242880);
        el(b, "orgDefaultCurrencyIsoCode", st.currency);
        el(b, "orgDisallowHtmlAttachments", false);
        el(b, "orgHasPersonAccounts", false);
        el(b, "organizationId", st.orgId);
        el(b, "organizationMultiCurrency", false);
        el(b, "organizationName", st.orgName);
        // The profileId is a fixed value for every login, whereas Salesforce returns the profile
        // of the user who logged in.
        el(b, "profileId", "00e5e0000000001AAA");
        el(b, "roleId", null);
        el(b, "sessionSecondsValid", srv.sessionSeconds);
        el(b, "userDefaultCurrencyIsoCode", null);
        el(b, "userEmail", u.v.get("email"));
        el(b, "userFullName", u.v.get("name"));
        el(b, "userId", u.id);
        el(b, "userLanguage", u.v.get("languagelocalekey"));
        el(b, "userLocale", u.v.get("localesidkey"));
        el(b, "userName", u.v.get("username"));
        el(b, "userTimeZone", u.v.get("timezonesidkey"));
        el(b, "userType", "Standard");
        el(b, "userUiSkin", "Theme3");
        return b.append("</userInfo></result>").toString();
    }

    private String query(String text, boolean all, int batch, String user) {
        if (text == null) throw Soql.bad("queryString is required");
        srv.log("  " + (all ? "queryAll " : "query ") + text);
        Soql.Query q = soql.parse(text);
        List<Row> rows = soql.run(q, null, all);
        if (q.count) return "<result><done>true</done><queryLocator xsi:nil=\"true\"/><size>" + rows.size() + "</size></result>";
        List<String> recs = new ArrayList<>(rows.size());
        for (Row r : rows) {
            StringBuilder b = new StringBuilder();
            soql.record(b, "records", q.tree, r, all);
            recs.add(b.toString());
        }
        String locator = st.newId("01g").substring(0, 15);
        cursors.put(locator + "-0", new Object[] {recs, 0});
        return page(locator + "-0", batch);
    }

    @SuppressWarnings("unchecked")
    private String page(String locator, int batch) {
        Object[] c = locator == null ? null : cursors.get(locator);
        if (c == null) throw new Fault("InvalidQueryLocatorFault", "INVALID_QUERY_LOCATOR", "invalid query locator");
        List<String> recs = (List<String>) c[0];
        int from = (Integer) c[1], to = Math.min(recs.size(), from + batch);
        StringBuilder b = new StringBuilder("<result><done>").append(to >= recs.size()).append("</done>");
        if (to < recs.size()) {
            String next = locator.substring(0, locator.lastIndexOf('-') + 1) + to;
            cursors.put(next, new Object[] {recs, to});
            b.append("<queryLocator>").append(next).append("</queryLocator>");
        } else b.append("<queryLocator xsi:nil=\"true\"/>");
        for (int i = from; i < to; i++) b.append(recs.get(i));
        return b.append("<size>").append(recs.size()).append("</size></result>").toString();
    }

    private SObj type(String name) {
        SObj t = st.obj(name);
        if (t == null) throw new Fault("InvalidSObjectFault", "INVALID_TYPE", "sObject type '" + name + "' is not supported.");
        return t;
    }

    private String retrieve(Element op) {
        SObj t = type(Store.txt(op, "sObjectType"));
        Soql.Node node = soql.fields(t, String.valueOf(Store.txt(op, "fieldList")));
        List<Element> ids = Store.kids(op, "ids");
        if (ids.size() > 2000) throw new Fault("UnexpectedErrorFault", "EXCEEDED_ID_LIMIT", "maximum number of ids is 2000");
        StringBuilder b = new StringBuilder();
        for (Element e : ids) {
            String id = Store.id18(e.getTextContent());
            if (id == null) throw new Fault("InvalidIdFault", "MALFORMED_ID", "malformed id " + e.getTextContent());
            Row r = st.live(id);
            if (r == null || r.obj != t) b.append("<result xsi:nil=\"true\"/>");
            else soql.record(b, "result", node, r, false);
        }
        return b.toString();
    }

    /** One sObject of a write: {type, Id, input map}. */
    private Object[] sobject(Element so) {
        String type = null, id = null;
        LinkedHashMap<String, Object> in = new LinkedHashMap<>();
        for (Element k : Store.kids(so, null)) {
            String n = k.getLocalName();
            if (n.equals("type") && type == null && Store.kids(k, null).isEmpty()) type = k.getTextContent();
            else if (n.equals("Id")) id = Store.nil(k) ? null : k.getTextContent();
            else if (n.equals("fieldsToNull")) in.put(k.getTextContent(), Store.NULL);
            else if (!Store.kids(k, null).isEmpty()) {
                ParentRef pr = new ParentRef();
                for (Element c : Store.kids(k, null)) {
                    if (c.getLocalName().equals("type")) pr.type = c.getTextContent();
                    else { pr.field = c.getLocalName(); pr.value = c.getTextContent(); }
                }
                in.put(n, pr);
            } else in.put(n, Store.nil(k) ? Store.NULL : k.getTextContent());
        }
        return new Object[] {type, id, in};
    }

    private List<Object[]> sobjects(Element op) {
        List<Object[]> out = new ArrayList<>();
        for (Element so : Store.kids(op, "sObjects")) out.add(sobject(so));
        if (out.size() > MAX_ROWS)
            throw new Fault("UnexpectedErrorFault", "EXCEEDED_ID_LIMIT", "record limit reached. cannot submit more than 200 records into this call");
        for (Object[] o : out) type((String) o[0]);
        return out;
    }

    private static void errors(StringBuilder b, RowErr e) {
        b.append("<errors>");
        for (String f : e.fields) el(b, "fields", f);
        el(b, "message", e.getMessage());
        el(b, "statusCode", e.code);
        b.append("</errors>");
    }

    @SuppressWarnings("unchecked")
    private String save(Element op, boolean create, String user) {
        StringBuilder b = new StringBuilder();
        for (Object[] o : sobjects(op)) {
            SObj t = st.obj((String) o[0]);
            b.append("<result>");
            try {
                Row r = st.save(t, create ? null : st.target(t, (String) o[1]), (Map<String, Object>) o[2], user);
                el(b, "id", r.id);
                el(b, "success", true);
            } catch (RowErr e) {
                errors(b, e);
                el(b, "id", null);
                el(b, "success", false);
            }
            b.append("</result>");
        }
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private String upsert(Element op, String user) {
        String ext = Store.txt(op, "externalIDFieldName");
        StringBuilder b = new StringBuilder();
        for (Object[] o : sobjects(op)) {
            SObj t = st.obj((String) o[0]);
            Map<String, Object> in = (Map<String, Object>) o[2];
            if (o[1] != null && "Id".equalsIgnoreCase(ext)) in.put("Id", o[1]);
            b.append("<result>");
            try {
                Object[] res = st.upsert(t, ext == null ? "" : ext, in, user);
                el(b, "created", res[1]);
                el(b, "id", ((Row) res[0]).id);
                el(b, "success", true);
            } catch (RowErr e) {
                el(b, "created", false);
                errors(b, e);
                el(b, "id", null);
                el(b, "success", false);
            }
            b.append("</result>");
        }
        return b.toString();
    }

    private String delete(Element op, String user) {
        List<Element> ids = Store.kids(op, "ids");
        if (ids.size() > MAX_ROWS) throw new Fault("UnexpectedErrorFault", "EXCEEDED_ID_LIMIT", "record limit reached. cannot submit more than 200 records into this call");
        StringBuilder b = new StringBuilder();
        for (Element e : ids) {
            String id = e.getTextContent();
            b.append("<result>");
            try {
                st.delete(id, user);
                el(b, "id", Store.id18(id));
                el(b, "success", true);
            } catch (RowErr x) {
                errors(b, x);
                el(b, "id", Store.id18(id));
                el(b, "success", false);
            }
            b.append("</result>");
        }
        return b.toString();
    }

    private String changes(Element op, boolean deleted) {
        SObj t = type(Store.txt(op, "sObjectType"));
        Instant start, end;
        try {
            start = Store.dateTime(Store.txt(op, "startDate").trim()).truncatedTo(ChronoUnit.MINUTES);
            end = Store.dateTime(Store.txt(op, "endDate").trim()).truncatedTo(ChronoUnit.MINUTES);
        } catch (RuntimeException e) {
            throw new Fault("UnexpectedErrorFault", "INVALID_REPLICATION_DATE", "startDate and endDate must be dateTime values");
        }
        // Only the order of the two dates is checked, whereas Salesforce also rejects a startDate
        // older than its replication window.
        if (!end.isAfter(start)) throw new Fault("UnexpectedErrorFault", "INVALID_REPLICATION_DATE", "startDate must chronologically precede endDate by more than one minute");
        Instant now = st.now(), latest = end.isAfter(now) ? now : end;
        StringBuilder b = new StringBuilder("<result>");
        for (Row r : t.rows.values()) {
            if (deleted) {
                if (r.deleted && !r.deletedAt.isBefore(start) && r.deletedAt.isBefore(latest))
                    el(el(b.append("<deletedRecords>"), "deletedDate", Store.DATETIME.format(r.deletedAt)), "id", r.id).append("</deletedRecords>");
            } else {
                Instant m = (Instant) r.v.get("systemmodstamp");
                if (!r.deleted && m != null && !m.isBefore(start) && m.isBefore(latest)) el(b, "ids", r.id);
            }
        }
        if (deleted) el(b, "earliestDateAvailable", Store.DATETIME.format(st.started.minus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MINUTES)));
        el(b, "latestDateCovered", Store.DATETIME.format(latest));
        return b.append("</result>").toString();
    }

    private String convertLead(Element op, String user) {
        StringBuilder b = new StringBuilder();
        List<Element> all = Store.kids(op, "leadConverts");
        if (all.size() > MAX_ROWS) throw new Fault("UnexpectedErrorFault", "EXCEEDED_ID_LIMIT", "cannot convert more than 200 leads in one call");
        for (Element lc : all) {
            HashMap<String, String> m = new HashMap<>();
            for (Element k : Store.kids(lc, null)) if (!Store.nil(k)) m.put(k.getLocalName(), k.getTextContent());
            b.append("<result>");
            try {
                String[] ids = st.convertLead(m, user);
                el(b, "accountId", ids[0]);
                el(b, "contactId", ids[1]);
                el(b, "leadId", Store.id18(m.get("leadId")));
                el(b, "opportunityId", ids[2]);
                el(b, "success", true);
            } catch (RowErr e) {
                el(b, "accountId", null);
                el(b, "contactId", null);
                errors(b, e);
                el(b, "leadId", Store.id18(m.get("leadId")));
                el(b, "opportunityId", null);
                el(b, "success", false);
            }
            b.append("</result>");
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- describe
    private static void objectFlags(StringBuilder b, SObj t, boolean full, List<ChildRel> kids) {
        el(b, "activateable", false);
        if (full)
            for (ChildRel c : kids) {
                b.append("<childRelationships>");
                el(b, "cascadeDelete", c.field.cascadeDelete);
                el(b, "childSObject", c.child.name);
                el(b, "deprecatedAndHidden", false);
                el(b, "field", c.field.name);
                el(b, "relationshipName", c.name);
                b.append("</childRelationships>");
            }
        el(b, "createable", t.createable);
        el(b, "custom", t.custom);
        el(b, "customSetting", false);
        el(b, "deletable", t.deletable);
        el(b, "deprecatedAndHidden", false);
        el(b, "feedEnabled", false);
    }

    private static void objectTail(StringBuilder b, SObj t) {
        el(b, "keyPrefix", t.keyPrefix);
        el(b, "label", t.label);
        el(b, "labelPlural", t.labelPlural);
        // layoutable, queryable, replicateable, retrieveable, searchable and triggerable are fixed
        // at true for every object, whereas in Salesforce these vary by object.
        el(b, "layoutable", true);
        el(b, "mergeable", t.name.equals("Account") || t.name.equals("Contact") || t.name.equals("Lead"));
        el(b, "name", t.name);
        el(b, "queryable", true);
        el(b, "replicateable", true);
        el(b, "retrieveable", true);
        el(b, "searchable", true);
        el(b, "triggerable", true);
        el(b, "undeletable", t.deletable);
        el(b, "updateable", t.updateable);
    }

    private String describeGlobal() {
        StringBuilder b = new StringBuilder("<result>");
        el(b, "encoding", "UTF-8");
        el(b, "maxBatchSize", MAX_ROWS);
        for (SObj t : st.objs.values()) {
            b.append("<sobjects>");
            objectFlags(b, t, false, null);
            objectTail(b, t);
            b.append("</sobjects>");
        }
        return b.append("</result>").toString();
    }

    private String describe(Element op) {
        List<Element> names = Store.kids(op, "sObjectType");
        if (names.size() > 100) throw new Fault("UnexpectedErrorFault", "EXCEEDED_ID_LIMIT", "describeSObjects accepts at most 100 types");
        StringBuilder b = new StringBuilder();
        for (Element n : names) {
            SObj t = type(n.getTextContent());
            b.append("<result>");
            objectFlags(b, t, true, st.children(t));
            for (Field f : t.fields.values()) field(b, f);
            objectTail(b, t);
            b.append("</result>");
        }
        return b.toString();
    }

    private static void field(StringBuilder b, Field f) {
        b.append("<fields>");
        el(b, "autoNumber", f.autoNumber);
        el(b, "byteLength", f.text() && !f.type.equals("base64") ? f.length * 3 : 0);
        // No field is ever described as calculated here, unlike Salesforce, where formula and
        // roll-up fields are.
        el(b, "calculated", false);
        el(b, "caseSensitive", f.caseSensitive);
        el(b, "createable", f.createable);
        el(b, "custom", f.custom);
        if (f.defaultValue != null && !f.type.equals("boolean") && !f.type.endsWith("picklist"))
            el(b, "defaultValueFormula", f.text() ? "\"" + f.defaultValue + "\"" : f.defaultValue);
        el(b, "defaultedOnCreate", f.defaultedOnCreate);
        el(b, "deprecatedAndHidden", false);
        el(b, "digits", f.type.equals("int") ? f.digits : 0);
        el(b, "externalId", f.externalId);
        el(b, "filterable", f.filterable);
        el(b, "groupable", f.sortable && !f.type.equals("datetime") && !(f.number() && !f.type.equals("int")));
        el(b, "htmlFormatted", f.htmlFormatted);
        el(b, "idLookup", f.idLookup);
        el(b, "label", f.label);
        el(b, "length", f.text() && !f.type.equals("base64") ? f.length : 0);
        el(b, "name", f.name);
        el(b, "nameField", f.nameField);
        el(b, "namePointing", false);
        el(b, "nillable", f.nillable);
        for (String v : f.picklist) {
            b.append("<picklistValues>");
            el(b, "active", true);
            el(b, "defaultValue", v.equals(f.defaultValue));
            el(b, "label", v);
            el(b, "value", v);
            b.append("</picklistValues>");
        }
        el(b, "precision", f.number() && !f.type.equals("int") ? f.precision : 0);
        for (String r : f.referenceTo) el(b, "referenceTo", r);
        if (f.relationshipName != null) el(b, "relationshipName", f.relationshipName);
        el(b, "restrictedPicklist", false);
        el(b, "scale", f.number() && !f.type.equals("int") ? f.scale : 0);
        el(b, "soapType", f.soapType());
        el(b, "sortable", f.sortable);
        el(b, "type", f.type);
        el(b, "unique", f.unique);
        el(b, "updateable", f.updateable);
        b.append("</fields>");
    }

    // ---------------------------------------------------------------- Metadata API
    SforceStub.Resp metadata(Element env) {
        try {
            Element op = operation(env);
            String name = op.getLocalName();
            srv.log("metadata " + name);
            if (srv.session(Store.txt(Store.kid(Store.kid(env, "Header"), "SessionHeader"), "sessionId")) == null) throw invalidSession();
            StringBuilder b = new StringBuilder();
            switch (name) {
                case "create": case "delete":
                    for (Element md : Store.kids(op, "metadata")) {
                        String type = md.getAttributeNS(XSI, "type");
                        type = type.substring(type.indexOf(':') + 1);
                        String[] err = name.equals("create") ? st.createMetadata(type, md) : st.deleteMetadata(type, md);
                        String id = st.newId("04s");
                        // The work is already finished when the Queued result is returned, so
                        // checkStatus reports done on its first call, whereas Salesforce can
                        // report a request as still in progress.
                        async.put(id, err == null ? new String[] {"Completed", null, null} : new String[] {"Error", err[0], err[1]});
                        srv.log("  " + name + " " + type + " " + Store.txt(md, "fullName") + (err == null ? "" : " -> " + err[0] + ": " + err[1]));
                        b.append("<result>");
                        el(b, "done", false);
                        el(b, "id", id);
                        el(b, "state", "Queued");
                        b.append("</result>");
                    }
                    break;
                case "checkStatus":
                    for (Element e : Store.kids(op, "asyncProcessId")) {
                        String id = Store.id18(e.getTextContent());
                        String[] s = id == null ? null : async.get(id);
                        if (s == null) s = new String[] {"Error", "INVALID_ID_FIELD", "Invalid async process id: " + e.getTextContent()};
                        b.append("<result>");
                        el(b, "done", true);
                        el(b, "id", id == null ? e.getTextContent() : id);
                        if (s[2] != null) el(b, "message", s[2]);
                        el(b, "state", s[0]);
                        if (s[1] != null) el(b, "statusCode", s[1]);
                        b.append("</result>");
                    }
                    break;
                default: throw new Fault("Client", "", "No operation available for request {" + META + "}" + name);
            }
            return ok(META, name, b);
        } catch (Fault f) {
            srv.log("  fault " + f.code + ": " + f.getMessage());
            return fault(f, false);
        }
    }
}
