/*
 * Stand-in for Salesforce, used by the driver's tests and runs (not Salesforce itself):
 * the in-memory org. Schema and seed rows come from sforce-data.xml; writes and Metadata API changes
 * live until the server stops.
 */
package com.obvivio.stubs.sforce;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Store {
    /** Marks an explicit null in a write's input map. */
    static final String NULL = new String("#N/A");

    /** A call-level SOAP fault: kind is the fault element (MalformedQueryFault, ...), code the exceptionCode. */
    static final class Fault extends RuntimeException {
        final String kind, code;
        Fault(String kind, String code, String msg) { super(msg); this.kind = kind; this.code = code; }
    }

    /** A per-row error of a write (SaveResult errors). */
    static final class RowErr extends Exception {
        final String code; final List<String> fields;
        RowErr(String code, String msg, String... fields) { super(msg); this.code = code; this.fields = Arrays.asList(fields); }
    }

    static final class ParentRef { String type, field, value; }

    static final class Field {
        final String name, key, type; String label; SObj owner;
        int length, precision, scale, digits, nextAuto = 1;
        boolean nillable = true, unique, externalId, idLookup, createable = true, updateable = true, custom, autoNumber,
                caseSensitive, nameField, htmlFormatted, defaultedOnCreate, cascadeDelete, filterable = true, sortable = true;
        String defaultValue, relationshipName, childRelationship, displayFormat;
        final List<String> referenceTo = new ArrayList<>(), picklist = new ArrayList<>();
        Field(String name, String type) { this.name = name; this.key = lower(name); this.type = type; }
        boolean text() { return !NON_TEXT.contains("," + type + ","); }
        boolean number() { return ",int,double,currency,percent,".contains("," + type + ","); }
        boolean idLike() { return type.equals("id") || type.equals("reference"); }
        String soapType() {
            switch (type) {
                case "id": case "reference": return "tns:ID";
                case "boolean": return "xsd:boolean";
                case "int": return "xsd:int";
                case "double": case "currency": case "percent": return "xsd:double";
                case "date": return "xsd:date";
                case "datetime": return "xsd:dateTime";
                case "time": return "xsd:time";
                case "base64": return "xsd:base64Binary";
                default: return "xsd:string";
            }
        }
    }

    static final class SObj {
        final String name; String label, labelPlural, keyPrefix;
        boolean custom, createable = true, updateable = true, deletable = true, personName;
        final LinkedHashMap<String, Field> fields = new LinkedHashMap<>();
        final LinkedHashMap<String, Row> rows = new LinkedHashMap<>();
        SObj(String name) { this.name = name; custom = name.endsWith("__c"); }
        Field field(String n) { return fields.get(lower(n)); }
        Field rel(String n) {
            for (Field f : fields.values())
                if (f.relationshipName != null && f.relationshipName.equalsIgnoreCase(n)) return f;
            return null;
        }
        void add(Field f) { f.owner = this; fields.put(f.key, f); }
    }

    static final class ChildRel {
        final SObj child; final Field field; final String name;
        ChildRel(SObj c, Field f, String n) { child = c; field = f; name = n; }
    }

    static final class Row {
        final SObj obj; final String id; final HashMap<String, Object> v = new HashMap<>();
        boolean deleted; Instant deletedAt;
        Row(SObj obj, String id) { this.obj = obj; this.id = id; }
        Object get(Field f) { return f.type.equals("id") ? id : v.get(f.key); }
    }

    private static final String NON_TEXT = ",boolean,int,double,currency,percent,date,datetime,time,";
    static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS'Z'");
    private static final String B62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    final LinkedHashMap<String, SObj> objs = new LinkedHashMap<>();
    final HashMap<String, Row> byId = new HashMap<>();
    private final HashMap<String, Integer> counters = new HashMap<>();
    final List<Element> reports = new ArrayList<>();
    final LinkedHashMap<String, String> reportIds = new LinkedHashMap<>();
    String orgName, orgId, currency, username, password, token, userId;
    boolean sandbox;
    final Instant started = now();
    private Instant last = Instant.EPOCH;

    Store(InputStream data) throws Exception { load(parse(data.readAllBytes())); }

    // ---------------------------------------------------------------- small XML helpers
    static Element parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        return d.getDocumentElement();
    }

    static List<Element> kids(Element e, String local) {
        List<Element> out = new ArrayList<>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (local == null || local.equals(n.getLocalName()))) out.add((Element) n);
        return out;
    }

    static Element kid(Element e, String local) { List<Element> k = kids(e, local); return k.isEmpty() ? null : k.get(0); }

    static String txt(Element e, String local) { Element k = kid(e, local); return k == null ? null : k.getTextContent(); }

    static boolean nil(Element e) { return "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil")); }

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\r': b.append("&#13;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static String lower(String s) { return s.toLowerCase(Locale.ROOT); }

    static String attr(Element e, String a) { return e.hasAttribute(a) ? e.getAttribute(a) : null; }

    // ---------------------------------------------------------------- ids and time
    /** A new 18-character id: key prefix, pod "5e", reserved "0", a 9-digit base-62 counter, checksum. */
    String newId(String prefix) {
        // Ids come from a per-prefix counter that starts at 1 in each new Store, behind the fixed
        // characters "5e0", so they are sequential and the same on every run, unlike Salesforce,
        // whose ids do not follow a per-object counter starting at 1.
        int n = counters.merge(prefix, 1, Integer::sum);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 9; i++, n /= 62) b.insert(0, B62.charAt(n % 62));
        return suffix(prefix + "5e0" + b);
    }

    private static String suffix(String id15) {
        StringBuilder b = new StringBuilder(id15);
        for (int chunk = 0; chunk < 3; chunk++) {
            int bits = 0;
            for (int i = 0; i < 5; i++) {
                char c = id15.charAt(chunk * 5 + i);
                if (c >= 'A' && c <= 'Z') bits |= 1 << i;
            }
            b.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ012345".charAt(bits));
        }
        return b.toString();
    }

    /** The canonical 18-character form of a 15 or 18-character id, or null when malformed. */
    static String id18(String s) {
        if (s == null) return null;
        s = s.trim();
        if ((s.length() != 15 && s.length() != 18) || !s.chars().allMatch(c -> c < 128 && Character.isLetterOrDigit(c))) return null;
        String full = suffix(s.substring(0, 15));
        return s.length() == 15 || full.substring(15).equalsIgnoreCase(s.substring(15)) ? full : null;
    }

    Row row(String id) { String k = id18(id); return k == null ? null : byId.get(k); }

    Row live(String id) { Row r = row(id); return r == null || r.deleted ? null : r; }

    /** Strictly increasing millisecond timestamps, so every write is ordered. */
    synchronized Instant now() {
        Instant t = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        if (last != null && !t.isAfter(last)) t = last.plusMillis(1);
        return last = t;
    }

    SObj obj(String name) { return name == null ? null : objs.get(lower(name)); }

    List<ChildRel> children(SObj parent) {
        List<ChildRel> out = new ArrayList<>();
        for (SObj o : objs.values())
            for (Field f : o.fields.values())
                if (f.childRelationship != null && f.referenceTo.contains(parent.name)) out.add(new ChildRel(o, f, f.childRelationship));
        return out;
    }

    // ---------------------------------------------------------------- loading the data file
    private void load(Element org) throws Exception {
        orgName = org.getAttribute("name");
        sandbox = "true".equals(org.getAttribute("sandbox"));
        currency = org.getAttribute("currency");
        orgId = newId("00D");
        for (Element o : kids(org, "object")) {
            SObj t = newObject(o.getAttribute("name"), attr(o, "label"), attr(o, "labelPlural"), o.getAttribute("keyPrefix"),
                    !"false".equals(o.getAttribute("deletable")));
            t.personName = "true".equals(o.getAttribute("personName"));
            List<Field> custom = new ArrayList<>();
            for (Element fe : kids(o, "field")) {
                Field f = new Field(fe.getAttribute("name"), fe.getAttribute("type"));
                f.label = attr(fe, "label");
                f.length = num(fe, "length"); f.precision = num(fe, "precision"); f.scale = num(fe, "scale"); f.digits = num(fe, "digits");
                f.nillable = !"false".equals(fe.getAttribute("nillable"));
                f.createable = !"false".equals(fe.getAttribute("createable"));
                f.updateable = !"false".equals(fe.getAttribute("updateable"));
                f.unique = "true".equals(fe.getAttribute("unique"));
                f.externalId = "true".equals(fe.getAttribute("externalId"));
                f.idLookup = "true".equals(fe.getAttribute("idLookup"));
                f.nameField = "true".equals(fe.getAttribute("nameField"));
                f.cascadeDelete = "true".equals(fe.getAttribute("cascadeDelete"));
                f.defaultValue = attr(fe, "default");
                f.relationshipName = attr(fe, "relationshipName");
                f.childRelationship = attr(fe, "childRelationship");
                if (fe.hasAttribute("referenceTo")) f.referenceTo.addAll(Arrays.asList(fe.getAttribute("referenceTo").split(",")));
                if (fe.hasAttribute("values")) f.picklist.addAll(Arrays.asList(fe.getAttribute("values").split("\\|")));
                if (f.name.endsWith("__c")) custom.add(f); else t.add(finish(f));
            }
            auditFields(t);
            for (Field f : custom) t.add(finish(f));
        }
        Element login = kid(org, "login");
        username = login.getAttribute("username");
        password = login.getAttribute("password");
        token = login.getAttribute("token");
        // Rows: ids first (so "@ref" values resolve in any order), then values.
        HashMap<String, String> refs = new HashMap<>();
        List<Object[]> pending = new ArrayList<>();
        for (Element rs : kids(org, "rows")) {
            SObj t = obj(rs.getAttribute("object"));
            for (Element re : kids(rs, "row")) {
                Row r = new Row(t, newId(t.keyPrefix));
                if (re.hasAttribute("ref")) refs.put(re.getAttribute("ref"), r.id);
                pending.add(new Object[] {r, re});
            }
        }
        userId = refs.get(login.getAttribute("user"));
        Instant seed = started.minus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
        for (Object[] p : pending) {
            Row r = (Row) p[0]; Element re = (Element) p[1];
            for (int i = 0; i < re.getAttributes().getLength(); i++) {
                Node a = re.getAttributes().item(i);
                String n = a.getNodeName(), val = a.getNodeValue();
                if (n.equals("ref") || n.equals("deleted")) continue;
                Field f = r.obj.field(n);
                if (f == null) throw new IllegalArgumentException("sforce-data.xml: no field " + r.obj.name + "." + n);
                r.v.put(f.key, parse(f, val.startsWith("@") ? refs.get(val.substring(1)) : val));
            }
            for (Field f : r.obj.fields.values())
                if (!r.v.containsKey(f.key) && f.type.equals("boolean")) r.v.put(f.key, "true".equals(f.defaultValue));
            stamp(r, seed, userId, true);
            byId.put(r.id, r);
            r.obj.rows.put(r.id, r);
            if ("true".equals(re.getAttribute("deleted"))) markDeleted(r, seed.plus(12, ChronoUnit.HOURS));
        }
        for (Element rep : kids(org, "report")) {
            reports.add(rep);
            reportIds.put(newId("00O"), rep.getAttribute("name"));
        }
    }

    private static int num(Element e, String a) { return e.hasAttribute(a) ? Integer.parseInt(e.getAttribute(a)) : 0; }

    SObj newObject(String name, String label, String plural, String prefix, boolean deletable) {
        SObj t = new SObj(name);
        t.label = label != null ? label : labelOf(name);
        t.labelPlural = plural != null ? plural : t.label + "s";
        t.keyPrefix = prefix;
        t.deletable = deletable;
        Field id = new Field("Id", "id");
        id.createable = id.updateable = id.nillable = false;
        id.label = "Record ID";
        t.add(finish(id));
        if (deletable) {
            Field del = sys("IsDeleted", "boolean");
            del.label = "Deleted";
            t.add(finish(del));
        }
        objs.put(lower(name), t);
        return t;
    }

    private void auditFields(SObj t) {
        t.add(finish(sys("CreatedDate", "datetime")));
        t.add(finish(ref(sys("CreatedById", "reference"), "User", "CreatedBy")));
        t.add(finish(sys("LastModifiedDate", "datetime")));
        t.add(finish(ref(sys("LastModifiedById", "reference"), "User", "LastModifiedBy")));
        t.add(finish(sys("SystemModstamp", "datetime")));
    }

    private static Field sys(String name, String type) {
        Field f = new Field(name, type);
        f.createable = f.updateable = f.nillable = false;
        f.defaultedOnCreate = true;
        return f;
    }

    private static Field ref(Field f, String to, String rel) { f.referenceTo.add(to); f.relationshipName = rel; return f; }

    /** Fills the describe attributes that follow from a field's type. */
    static Field finish(Field f) {
        f.custom = f.name.endsWith("__c");
        if (f.label == null) f.label = labelOf(f.name);
        if (f.length == 0) {
            switch (f.type) {
                case "id": case "reference": f.length = 18; break;
                case "email": f.length = 80; break;
                case "phone": f.length = 40; break;
                case "multipicklist": f.length = 4099; break;
                case "encryptedstring": f.length = 175; break;
                case "string": case "picklist": case "textarea": case "url": case "combobox": f.length = 255; break;
                default:
            }
        }
        if (f.type.equals("int") && f.digits == 0) f.digits = 9;
        if (f.type.equals("boolean")) {
            f.nillable = false;
            f.defaultedOnCreate = true;
            if (f.defaultValue == null) f.defaultValue = "false";
        }
        if (f.defaultValue != null || f.autoNumber) f.defaultedOnCreate = true;
        if (f.type.equals("id") || f.externalId) f.idLookup = true;
        boolean longText = f.type.equals("base64") || (f.type.equals("textarea") && f.length > 255);
        f.filterable = !longText;
        f.sortable = !longText && !f.type.equals("multipicklist");
        return f;
    }

    static String labelOf(String name) {
        String n = name.endsWith("__c") ? name.substring(0, name.length() - 3) : name;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (c == '_') { b.append(' '); continue; }
            if (i > 0 && Character.isUpperCase(c) && Character.isLowerCase(n.charAt(i - 1))) b.append(' ');
            b.append(c);
        }
        String s = b.toString();
        return s.endsWith(" Id") ? s.substring(0, s.length() - 2) + "ID" : s;
    }

    // ---------------------------------------------------------------- values
    /** Parses the wire text of a value for a field; the result is String, Boolean, BigDecimal, LocalDate, Instant or LocalTime. */
    static Object parse(Field f, String s) throws RowErr {
        if (s == null || s.isEmpty()) return null;
        try {
            switch (f.type) {
                case "boolean":
                    if (s.equalsIgnoreCase("true") || s.equals("1")) return Boolean.TRUE;
                    if (s.equalsIgnoreCase("false") || s.equals("0")) return Boolean.FALSE;
                    throw new IllegalArgumentException();
                case "int": case "double": case "currency": case "percent": {
                    BigDecimal d = new BigDecimal(s.trim());
                    int scale = f.type.equals("int") ? 0 : f.scale;
                    int intDigits = f.type.equals("int") ? f.digits : f.precision - f.scale;
                    if (f.type.equals("int") && d.stripTrailingZeros().scale() > 0) throw new IllegalArgumentException();
                    d = d.setScale(Math.max(scale, 0), RoundingMode.HALF_UP);
                    if (intDigits > 0 && d.precision() - d.scale() > intDigits)
                        throw new RowErr("NUMBER_OUTSIDE_VALID_RANGE", f.label + ": value outside of valid range on numeric field: " + s, f.name);
                    return d;
                }
                case "date": return LocalDate.parse(s.length() > 10 && s.charAt(10) == 'T' ? s.substring(0, 10) : s.trim());
                case "datetime": return dateTime(s.trim());
                case "time": {
                    String t = s.trim();
                    if (t.endsWith("Z")) t = t.substring(0, t.length() - 1);
                    return LocalTime.parse(t);
                }
                case "base64": return Base64.getEncoder().encodeToString(Base64.getMimeDecoder().decode(s));
                case "id": case "reference": {
                    if (s.isEmpty()) return null;
                    String id = id18(s);
                    if (id == null) throw new RowErr("MALFORMED_ID", f.label + ": id value of incorrect type: " + s, f.name);
                    return id;
                }
                case "multipicklist": {
                    LinkedHashSet<String> vals = new LinkedHashSet<>();
                    for (String v : s.split(";")) if (!v.trim().isEmpty()) vals.add(v.trim());
                    return checkLength(f, String.join(";", vals));
                }
                case "email":
                    if (!s.isEmpty() && !s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                        throw new RowErr("INVALID_EMAIL_ADDRESS", f.label + ": invalid email address: " + s, f.name);
                    return checkLength(f, s);
                default: return checkLength(f, s);
            }
        } catch (RowErr e) {
            throw e;
        } catch (RuntimeException e) {
            throw new RowErr("INVALID_TYPE_ON_FIELD_IN_RECORD", f.label + ": value not of required type: " + s, f.name);
        }
    }

    private static String checkLength(Field f, String s) throws RowErr {
        if (f.length > 0 && s.length() > f.length)
            throw new RowErr("STRING_TOO_LONG", f.label + ": data value too large: " + s + " (max length=" + f.length + ")", f.name);
        return s;
    }

    static Instant dateTime(String s) {
        if (s.length() == 10) return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant();
        if (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:?\\d\\d$")) return OffsetDateTime.parse(s.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toInstant();
        return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
    }

    /** The wire text of a stored value. */
    static String format(Field f, Object v) {
        if (v instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) v;
            if (f.type.equals("int")) return d.toBigInteger().toString();
            String s = d.toPlainString();
            return s.indexOf('.') < 0 ? s + ".0" : s;
        }
        if (v instanceof Instant) return DATETIME.format((Instant) v);
        if (v instanceof LocalTime) return TIME.format((LocalTime) v);
        return v.toString();
    }

    // ---------------------------------------------------------------- writes
    private void stamp(Row r, Instant t, String user, boolean insert) {
        if (insert) {
            r.v.put("createddate", t);
            r.v.put("createdbyid", user);
            if (r.obj.deletable) r.v.put("isdeleted", Boolean.FALSE);
        }
        r.v.put("lastmodifieddate", t);
        r.v.put("lastmodifiedbyid", user);
        r.v.put("systemmodstamp", t);
        if (r.obj.personName) {
            Object first = r.v.get("firstname"), lastName = r.v.get("lastname");
            r.v.put("name", ((first == null ? "" : first + " ") + (lastName == null ? "" : lastName)).trim());
        }
    }

    /**
     * Inserts (existing == null) or updates a row from an input map of field name to wire text, NULL,
     * or ParentRef (keyed by relationship name). Validates everything before changing anything.
     */
    Row save(SObj t, Row existing, Map<String, Object> in, String user) throws RowErr {
        boolean insert = existing == null;
        if (insert ? !t.createable : !t.updateable)
            throw new RowErr("INVALID_TYPE", "entity type " + t.name + " does not support " + (insert ? "create" : "update"));
        LinkedHashMap<Field, Object> set = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : in.entrySet()) {
            Object raw = e.getValue();
            Field f;
            if (raw instanceof ParentRef) {
                f = t.rel(e.getKey());
                if (f == null) throw new RowErr("INVALID_FIELD", "No such relationship '" + e.getKey() + "' on entity '" + t.name + "'", e.getKey());
                raw = resolveParent(f, (ParentRef) raw);
            } else {
                f = t.field(e.getKey());
                if (f == null) throw new RowErr("INVALID_FIELD", "No such column '" + e.getKey() + "' on entity '" + t.name + "'", e.getKey());
            }
            if (f.type.equals("id")) {
                if (insert) throw new RowErr("INVALID_FIELD_FOR_INSERT_UPDATE", "cannot specify Id in an insert call", "Id");
                continue;
            }
            if (insert ? !f.createable : !f.updateable)
                throw new RowErr("INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to create/update fields: " + f.name
                        + ". Please check the security settings of this field and verify that it is read/write for your profile or permission set.", f.name);
            Object v = raw == NULL ? null : parse(f, (String) raw);
            if (v == null && f.type.equals("boolean")) v = Boolean.FALSE;
            if (v != null && f.type.equals("reference")) checkRef(f, (String) v);
            set.put(f, v);
        }
        if (insert) {
            for (Field f : t.fields.values()) {
                if (set.containsKey(f) || !f.createable && !f.autoNumber) continue;
                if (f.autoNumber) set.put(f, autoNumber(f));
                else if (f.defaultValue != null) set.put(f, parse(f, f.defaultValue));
                else if (f.name.equals("OwnerId")) set.put(f, user);
            }
        }
        List<String> missing = new ArrayList<>();
        for (Field f : t.fields.values()) {
            if (f.nillable || f.type.equals("boolean") || !(insert ? f.createable : f.updateable)) continue;
            Object v = set.containsKey(f) ? set.get(f) : existing == null ? null : existing.get(f);
            if (v == null || "".equals(v)) missing.add(f.name);
        }
        if (!missing.isEmpty())
            throw new RowErr("REQUIRED_FIELD_MISSING", "Required fields are missing: " + missing, missing.toArray(new String[0]));
        for (Map.Entry<Field, Object> e : set.entrySet()) {
            Field f = e.getKey();
            if (!f.unique || e.getValue() == null) continue;
            for (Row o : t.rows.values())
                if (o != existing && !o.deleted && same(f, o.get(f), e.getValue()))
                    throw new RowErr("DUPLICATE_VALUE", "duplicate value found: " + f.name + " duplicates value on record with id: " + o.id, f.name);
        }
        Row r = insert ? new Row(t, newId(t.keyPrefix)) : existing;
        for (Map.Entry<Field, Object> e : set.entrySet()) r.v.put(e.getKey().key, e.getValue());
        stamp(r, now(), user, insert);
        if (insert) { byId.put(r.id, r); t.rows.put(r.id, r); }
        return r;
    }

    /** The row an update or a Bulk update/delete names. */
    Row target(SObj t, String id) throws RowErr {
        if (id == null || id.isEmpty()) throw new RowErr("MISSING_ARGUMENT", "Id not specified in an update call", "Id");
        String k = id18(id);
        if (k == null) throw new RowErr("MALFORMED_ID", "malformed id " + id, "Id");
        Row r = byId.get(k);
        if (r == null) throw new RowErr("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", "Id");
        if (r.obj != t) throw new RowErr("MALFORMED_ID", t.label + " ID: id value of incorrect type: " + id, "Id");
        if (r.deleted) throw new RowErr("ENTITY_IS_DELETED", "entity is deleted", "Id");
        return r;
    }

    static boolean same(Field f, Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof String && !f.caseSensitive && !f.idLike()) return ((String) a).equalsIgnoreCase((String) b);
        if (a instanceof BigDecimal) return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        return a.equals(b);
    }

    private String autoNumber(Field f) {
        String fmt = f.displayFormat == null ? "{0}" : f.displayFormat;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{(0+)\\}").matcher(fmt);
        int n = f.nextAuto++;
        return m.find() ? fmt.substring(0, m.start()) + String.format("%0" + m.group(1).length() + "d", n) + fmt.substring(m.end()) : fmt + n;
    }

    private void checkRef(Field f, String id) throws RowErr {
        Row p = live(id);
        if (p == null) throw new RowErr("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", f.name);
        if (!f.referenceTo.contains(p.obj.name))
            throw new RowErr("FIELD_INTEGRITY_EXCEPTION", f.label + ": id value of incorrect type: " + id, f.name);
    }

    private String resolveParent(Field f, ParentRef p) throws RowErr {
        SObj pt = obj(p.type != null ? p.type : f.referenceTo.get(0));
        Field ef = pt == null ? null : pt.field(p.field);
        if (ef == null || !ef.idLookup)
            throw new RowErr("INVALID_FIELD", "Field name provided, " + p.field + " is not an External ID or indexed field for " + (pt == null ? p.type : pt.name), f.name);
        List<Row> hits = find(pt, ef, p.value);
        if (hits.isEmpty())
            throw new RowErr("INVALID_FIELD", "Foreign key external ID: " + p.value + " not found for field " + ef.name + " in entity " + pt.name, f.name);
        if (hits.size() > 1)
            throw new RowErr("DUPLICATE_EXTERNAL_ID", "Foreign key external ID: " + p.value + " matched more than one record", f.name);
        return hits.get(0).id;
    }

    List<Row> find(SObj t, Field f, String text) throws RowErr {
        Object v = parse(f, text);
        List<Row> out = new ArrayList<>();
        for (Row r : t.rows.values()) if (!r.deleted && same(f, r.get(f), v)) out.add(r);
        return out;
    }

    /** Upsert on an external id field: returns {row, created}. */
    Object[] upsert(SObj t, String extField, Map<String, Object> in, String user) throws RowErr {
        Field ef = t.field(extField);
        if (ef == null || !ef.idLookup)
            throw new RowErr("INVALID_FIELD", "Field name provided, " + extField + " is not an External ID or indexed field for " + t.name, extField);
        String key = null;
        for (Map.Entry<String, Object> e : in.entrySet()) if (e.getKey().equalsIgnoreCase(ef.name) && e.getValue() instanceof String) key = (String) e.getValue();
        if (key == null || key.isEmpty()) throw new RowErr("MISSING_ARGUMENT", ef.name + " not specified", ef.name);
        List<Row> hits = find(t, ef, key);
        if (hits.size() > 1)
            throw new RowErr("DUPLICATE_EXTERNAL_ID", ef.name + ": more than one record found for external id field: " + hits.get(0).id + "," + hits.get(1).id, ef.name);
        if (hits.isEmpty() && ef.type.equals("id")) throw new RowErr("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", "Id");
        return new Object[] {save(t, hits.isEmpty() ? null : hits.get(0), in, user), hits.isEmpty()};
    }

    /** Deletes a row: children on cascade-delete relationships go with it, other references to it are cleared. */
    void delete(String id, String user) throws RowErr {
        Row r = row(id);
        if (id18(id) == null) throw new RowErr("MALFORMED_ID", "malformed id " + id);
        if (r == null) throw new RowErr("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id");
        if (r.deleted) throw new RowErr("ENTITY_IS_DELETED", "entity is deleted");
        if (!r.obj.deletable) throw new RowErr("DELETE_FAILED", "entity type " + r.obj.name + " does not support delete");
        remove(r, now(), user);
    }

    private void remove(Row r, Instant t, String user) {
        markDeleted(r, t);
        r.v.put("lastmodifiedbyid", user);
        for (SObj o : objs.values())
            for (Field f : o.fields.values()) {
                if (!f.type.equals("reference") || !f.referenceTo.contains(r.obj.name)) continue;
                for (Row c : new ArrayList<>(o.rows.values())) {
                    if (c.deleted || !r.id.equals(c.get(f))) continue;
                    if (f.cascadeDelete && o.deletable) remove(c, t, user);
                    else if (!f.name.endsWith("ById") && f.nillable) { c.v.put(f.key, null); stamp(c, t, user, false); }
                }
            }
    }

    private void markDeleted(Row r, Instant t) {
        r.deleted = true;
        r.deletedAt = t;
        r.v.put("isdeleted", Boolean.TRUE);
        r.v.put("lastmodifieddate", t);
        r.v.put("systemmodstamp", t);
    }

    /** convertLead: returns {accountId, contactId, opportunityId}. */
    String[] convertLead(Map<String, String> lc, String user) throws RowErr {
        Row lead = live(lc.get("leadId"));
        if (lead == null || !lead.obj.name.equals("Lead")) throw new RowErr("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", "leadId");
        if (Boolean.TRUE.equals(lead.v.get("isconverted"))) throw new RowErr("CANNOT_UPDATE_CONVERTED_LEAD", "cannot reference converted lead", "leadId");
        String status = lc.get("convertedStatus");
        // Only a status that begins with "Closed - Converted" is accepted, whereas Salesforce
        // accepts any lead status that is marked as converted.
        if (status == null || !status.startsWith("Closed - Converted"))
            throw new RowErr("INVALID_STATUS", "invalid convertedStatus: " + status, "convertedStatus");
        String owner = lc.get("ownerId") != null ? lc.get("ownerId") : (String) lead.v.get("ownerid");
        SObj acc = obj("Account"), con = obj("Contact"), opp = obj("Opportunity");
        String accountId = lc.get("accountId");
        if (accountId != null && (live(accountId) == null || !live(accountId).obj.name.equals("Account")))
            throw new RowErr("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", "accountId");
        LinkedHashMap<String, Object> in = new LinkedHashMap<>();
        if (accountId == null) {
            in.put("Name", lead.v.get("company"));
            putIf(in, "Industry", lead.v.get("industry")); putIf(in, "Phone", lead.v.get("phone"));
            putIf(in, "AnnualRevenue", lead.v.get("annualrevenue")); putIf(in, "NumberOfEmployees", lead.v.get("numberofemployees"));
            in.put("OwnerId", owner);
            accountId = save(acc, null, text(acc, in), user).id;
        } else accountId = id18(accountId);
        String contactId = lc.get("contactId");
        in.clear();
        putIf(in, "FirstName", lead.v.get("firstname")); in.put("LastName", lead.v.get("lastname"));
        putIf(in, "Title", lead.v.get("title")); putIf(in, "Email", lead.v.get("email")); putIf(in, "Phone", lead.v.get("phone"));
        putIf(in, "LeadSource", lead.v.get("leadsource"));
        in.put("AccountId", accountId);
        if (contactId == null) {
            in.put("OwnerId", owner);
            contactId = save(con, null, text(con, in), user).id;
        } else {
            Row c = live(contactId);
            if (c == null || !c.obj.name.equals("Contact")) throw new RowErr("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", "contactId");
            if (!"true".equals(lc.get("overwriteLeadSource"))) in.remove("LeadSource");
            in.keySet().removeIf(k -> !k.equals("AccountId") && !k.equals("LeadSource") && c.v.get(lower(k)) != null);
            contactId = save(con, c, text(con, in), user).id;
        }
        String oppId = null;
        if (!"true".equals(lc.get("doNotCreateOpportunity"))) {
            in.clear();
            String name = lc.get("opportunityName");
            in.put("Name", name != null ? name : lead.v.get("company") + "-");
            in.put("AccountId", accountId);
            in.put("StageName", "Prospecting");
            in.put("CloseDate", LocalDate.now(ZoneOffset.UTC).plusMonths(1).toString());
            in.put("OwnerId", owner);
            oppId = save(opp, null, text(opp, in), user).id;
        }
        Instant t = now();
        lead.v.put("isconverted", Boolean.TRUE);
        lead.v.put("status", status);
        lead.v.put("converteddate", LocalDate.now(ZoneOffset.UTC));
        lead.v.put("convertedaccountid", accountId);
        lead.v.put("convertedcontactid", contactId);
        lead.v.put("convertedopportunityid", oppId);
        stamp(lead, t, user, false);
        return new String[] {accountId, contactId, oppId};
    }

    private static void putIf(Map<String, Object> m, String k, Object v) { if (v != null) m.put(k, v); }

    /** Turns stored values back into wire text for save(). */
    private static Map<String, Object> text(SObj t, Map<String, Object> in) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : in.entrySet())
            out.put(e.getKey(), e.getValue() instanceof String ? e.getValue() : format(t.field(e.getKey()), e.getValue()));
        return out;
    }

    // ---------------------------------------------------------------- Metadata API: CustomObject and CustomField
    /** Applies a create; returns null on success or {statusCode, message}. */
    String[] createMetadata(String type, Element md) {
        String full = txt(md, "fullName");
        if (full == null) return new String[] {"REQUIRED_FIELD_MISSING", "fullName is required"};
        if (type.equals("CustomObject")) {
            if (!full.endsWith("__c") || full.length() < 4) return new String[] {"INVALID_FIELD", "Custom object names must end with __c: " + full};
            if (obj(full) != null) return new String[] {"DUPLICATE_DEVELOPER_NAME", "There is already a custom object named " + full};
            int n = 0;
            for (SObj o : objs.values()) if (o.custom) n++;
            String prefix = "a" + (char) ('0' + n / 36 % 10) + B62.charAt(n % 36);
            String label = txt(md, "label") != null ? txt(md, "label") : labelOf(full);
            SObj t = newObject(full, label, txt(md, "pluralLabel"), prefix, true);
            Element nf = kid(md, "nameField");
            Field name = new Field("Name", "string");
            name.label = nf != null && txt(nf, "label") != null ? txt(nf, "label") : label + " Name";
            name.length = 80;
            name.nameField = name.idLookup = true;
            name.nillable = false;
            if (nf != null && "AutoNumber".equals(txt(nf, "type"))) {
                name.autoNumber = true;
                name.length = 30;
                name.createable = name.updateable = name.nillable = false;
                name.displayFormat = txt(nf, "displayFormat");
                if (txt(nf, "startingNumber") != null) name.nextAuto = Integer.parseInt(txt(nf, "startingNumber"));
            }
            t.add(finish(ref(new Field("OwnerId", "reference"), "User", "Owner")));
            t.fields.get("ownerid").nillable = false;
            t.add(finish(name));
            auditFields(t);
            if ("true".equals(txt(md, "enableActivities"))) {
                Field la = sys("LastActivityDate", "date");
                la.defaultedOnCreate = false;
                la.nillable = true;
                t.add(finish(la));
            }
            return null;
        }
        if (!type.equals("CustomField")) return new String[] {"INVALID_TYPE", "Unsupported metadata type: " + type};
        int dot = full.indexOf('.');
        SObj t = dot < 0 ? null : obj(full.substring(0, dot));
        if (t == null) return new String[] {"INVALID_CROSS_REFERENCE_KEY", "Cannot find the object for " + full};
        String fname = full.substring(dot + 1);
        if (!fname.endsWith("__c") || fname.length() < 4) return new String[] {"INVALID_FIELD", "Custom field names must end with __c: " + fname};
        if (t.field(fname) != null) return new String[] {"DUPLICATE_DEVELOPER_NAME", "There is already a field named " + fname + " on " + t.name};
        String mt = txt(md, "type");
        String[] map = {"AutoNumber", "string", "Lookup", "reference", "MasterDetail", "reference", "Checkbox", "boolean",
                "Currency", "currency", "Date", "date", "DateTime", "datetime", "Email", "email", "Html", "textarea",
                "Number", "double", "Percent", "percent", "Phone", "phone", "Text", "string", "TextArea", "textarea",
                "LongTextArea", "textarea", "EncryptedText", "encryptedstring", "Url", "url"};
        String dtype = null;
        for (int i = 0; i < map.length; i += 2) if (map[i].equals(mt)) dtype = map[i + 1];
        if (dtype == null) return new String[] {"INVALID_TYPE", "Unsupported field type: " + mt};
        Field f = new Field(fname, dtype);
        f.label = txt(md, "label");
        f.length = intOf(md, "length");
        f.precision = intOf(md, "precision");
        f.scale = intOf(md, "scale");
        f.unique = "true".equals(txt(md, "unique"));
        f.externalId = "true".equals(txt(md, "externalId"));
        f.caseSensitive = "true".equals(txt(md, "caseSensitive"));
        f.nillable = !"true".equals(txt(md, "required"));
        f.defaultValue = txt(md, "defaultValue");
        if (f.defaultValue != null && f.defaultValue.length() > 1 && f.defaultValue.startsWith("\"") && f.defaultValue.endsWith("\""))
            f.defaultValue = f.defaultValue.substring(1, f.defaultValue.length() - 1);
        switch (mt) {
            case "AutoNumber":
                f.autoNumber = true;
                f.createable = f.updateable = f.nillable = false;
                f.length = 30;
                f.displayFormat = txt(md, "displayFormat");
                if (txt(md, "startingNumber") != null) f.nextAuto = Integer.parseInt(txt(md, "startingNumber"));
                break;
            case "Text": case "EncryptedText":
                if (f.length <= 0) return new String[] {"REQUIRED_FIELD_MISSING", "length is required for " + mt + " fields"};
                break;
            case "TextArea": f.length = 255; break;
            case "Html": f.htmlFormatted = true; // fall through
            case "LongTextArea":
                if (f.length <= 0) return new String[] {"REQUIRED_FIELD_MISSING", "length is required for " + mt + " fields"};
                break;
            case "Number": case "Currency": case "Percent":
                if (f.precision <= 0) f.precision = 18;
                if (f.scale > f.precision) return new String[] {"FIELD_INTEGRITY_EXCEPTION", "scale cannot exceed precision"};
                break;
            case "Lookup": case "MasterDetail": {
                SObj to = obj(txt(md, "referenceTo"));
                if (to == null) return new String[] {"INVALID_CROSS_REFERENCE_KEY", "referenceTo object not found: " + txt(md, "referenceTo")};
                f.referenceTo.add(to.name);
                f.relationshipName = fname.substring(0, fname.length() - 3) + "__r";
                String rel = txt(md, "relationshipName");
                f.childRelationship = rel == null ? null : rel + "__r";
                if (mt.equals("MasterDetail")) { f.cascadeDelete = true; f.nillable = false; }
                break;
            }
            default:
        }
        t.add(finish(f));
        if (f.autoNumber)
            for (Row r : t.rows.values()) r.v.put(f.key, autoNumber(f));
        else if (f.type.equals("boolean"))
            for (Row r : t.rows.values()) r.v.put(f.key, "true".equals(f.defaultValue));
        return null;
    }

    private static int intOf(Element md, String n) {
        String s = txt(md, n);
        return s == null || s.isEmpty() ? 0 : Integer.parseInt(s.trim());
    }

    /** Applies a delete; returns null on success or {statusCode, message}. */
    String[] deleteMetadata(String type, Element md) {
        String full = txt(md, "fullName");
        if (full == null) return new String[] {"REQUIRED_FIELD_MISSING", "fullName is required"};
        if (type.equals("CustomObject")) {
            SObj t = obj(full);
            if (t == null || !t.custom) return new String[] {"INVALID_CROSS_REFERENCE_KEY", "No custom object named " + full};
            // The object is dropped at once, along with its rows and every field on other objects
            // that references it, whereas Salesforce keeps a deleted custom object restorable for
            // a time.
            objs.remove(lower(t.name));
            for (Row r : t.rows.values()) byId.remove(r.id);
            for (SObj o : objs.values()) {
                List<Field> gone = new ArrayList<>();
                for (Field f : o.fields.values()) if (f.referenceTo.contains(t.name)) gone.add(f);
                for (Field f : gone) dropField(o, f);
            }
            return null;
        }
        if (!type.equals("CustomField")) return new String[] {"INVALID_TYPE", "Unsupported metadata type: " + type};
        int dot = full.indexOf('.');
        SObj t = dot < 0 ? null : obj(full.substring(0, dot));
        Field f = t == null ? null : t.field(full.substring(dot + 1));
        if (f == null) return new String[] {"INVALID_CROSS_REFERENCE_KEY", "No field named " + full};
        if (!f.custom) return new String[] {"INVALID_FIELD", "Only custom fields can be deleted: " + full};
        dropField(t, f);
        return null;
    }

    private static void dropField(SObj o, Field f) {
        o.fields.remove(f.key);
        for (Row r : o.rows.values()) r.v.remove(f.key);
    }
}
