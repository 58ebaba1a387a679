/*
 * Stand-in for Salesforce, used by the driver's tests and runs (not Salesforce itself):
 * Bulk API 1.0 (/services/async/{version}/job...) with CSV batches applied to the in-memory rows.
 */
package com.obvivio.stubs.sforce;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Element;

import com.obvivio.stubs.sforce.Store.ParentRef;
import com.obvivio.stubs.sforce.Store.Row;
import com.obvivio.stubs.sforce.Store.RowErr;
import com.obvivio.stubs.sforce.Store.SObj;

final class Bulk {
    static final String NS = "http://www.force.com/2009/06/asyncapi/dataload";
    private static final String XML = "application/xml; charset=UTF-8";

    private static final class Job {
        String id, op, object, extId, concurrency, contentType, state = "Open", createdBy, version;
        Instant created, modstamp;
        final List<Batch> batches = new ArrayList<>();
    }

    private static final class Batch {
        String id, state = "Queued", message;
        Instant created, modstamp;
        int processed, failed;
        long millis;
        final List<String[]> results = new ArrayList<>();
    }

    private final SforceStub srv;
    private final Store st;
    private final LinkedHashMap<String, Job> jobs = new LinkedHashMap<>();

    Bulk(SforceStub srv, Store st) { this.srv = srv; this.st = st; }

    private static final class Err extends RuntimeException {
        final int status; final String code;
        Err(int status, String code, String msg) { super(msg); this.status = status; this.code = code; }
    }

    /** path is what follows /services/async/{version}/ (e.g. job/750.../batch). */
    SforceStub.Resp handle(String method, String version, String path, byte[] body, String sid) {
        try {
            String user = srv.session(sid);
            if (user == null) throw new Err(400, "InvalidSessionId", "Invalid session id");
            String[] p = path.split("/");
            boolean get = method.equals("GET"), post = method.equals("POST");
            if (p.length == 1 && post) return SforceStub.Resp.of(201, XML, jobInfo(create(body, user, version)));
            Job j = p.length > 1 ? jobs.get(Store.id18(p[1])) : null;
            if (j == null) throw new Err(400, "InvalidJob", "Unable to find object: " + (p.length > 1 ? p[1] : ""));
            if (p.length == 2 && get) return SforceStub.Resp.of(200, XML, jobInfo(j));
            if (p.length == 2 && post) return SforceStub.Resp.of(200, XML, jobInfo(state(j, body)));
            if (p.length == 3 && p[2].equals("batch") && post) return SforceStub.Resp.of(201, XML, batchInfo(j, batch(j, body, user), true));
            if (p.length == 3 && p[2].equals("batch") && get) {
                StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><batchInfoList xmlns=\"" + NS + "\">");
                for (Batch x : j.batches) b.append(batchInfo(j, x, false).substring(38));
                return SforceStub.Resp.of(200, XML, b.append("</batchInfoList>").toString());
            }
            Batch bt = null;
            if (p.length >= 4 && p[2].equals("batch")) for (Batch x : j.batches) if (x.id.equals(Store.id18(p[3]))) bt = x;
            if (bt == null) throw new Err(400, "InvalidBatch", "Unable to find batch for id: " + (p.length >= 4 ? p[3] : ""));
            if (p.length == 4 && get) return SforceStub.Resp.of(200, XML, batchInfo(j, bt, false));
            if (p.length == 5 && p[4].equals("result") && get) {
                if (!bt.state.equals("Completed")) throw new Err(400, "InvalidBatch", "Batch not completed");
                StringBuilder b = new StringBuilder("\"Id\",\"Success\",\"Created\",\"Error\"\n");
                for (String[] r : bt.results) {
                    for (int i = 0; i < r.length; i++) b.append(i == 0 ? "" : ",").append('"').append(r[i].replace("\"", "\"\"")).append('"');
                    b.append('\n');
                }
                return SforceStub.Resp.of(200, "text/csv; charset=UTF-8", b.toString());
            }
            throw new Err(400, "InvalidUrl", "Unknown resource: " + path);
        } catch (Err e) {
            srv.log("  bulk error " + e.code + ": " + e.getMessage());
            return SforceStub.Resp.of(e.status, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error xmlns=\"" + NS + "\"><exceptionCode>"
                    + e.code + "</exceptionCode><exceptionMessage>" + Store.esc(e.getMessage()) + "</exceptionMessage></error>");
        }
    }

    private static Element xml(byte[] body) {
        try {
            Element e = Store.parse(body);
            if (!e.getLocalName().equals("jobInfo")) throw new Err(400, "InvalidXML", "Expected a jobInfo element");
            return e;
        } catch (Err e) {
            throw e;
        } catch (Exception e) {
            throw new Err(400, "InvalidXML", "Failed to parse XML: " + e.getMessage());
        }
    }

    private Job create(byte[] body, String user, String version) {
        Element e = xml(body);
        Job j = new Job();
        j.op = Store.txt(e, "operation");
        // Only insert, update, upsert and delete are accepted; the Bulk API 1.0 of Salesforce also
        // takes hardDelete, query and queryAll jobs, which this stub rejects as InvalidJob.
        if (j.op == null || !",insert,update,upsert,delete,".contains("," + j.op + ","))
            throw new Err(400, "InvalidJob", "Invalid operation: " + j.op);
        SObj t = st.obj(Store.txt(e, "object"));
        if (t == null) throw new Err(400, "InvalidEntity", "Entity '" + Store.txt(e, "object") + "' is not supported by the Bulk API.");
        j.object = t.name;
        j.extId = Store.txt(e, "externalIdFieldName");
        if (j.op.equals("upsert") && (j.extId == null || t.field(j.extId) == null || !t.field(j.extId).idLookup))
            throw new Err(400, "InvalidJob", "External ID was blank or invalid for " + t.name + ". An External ID must be specified for upsert.");
        // The mode is checked and echoed but changes nothing here: each batch runs to the end
        // inside the request that adds it, in arrival order, while Salesforce may process the
        // batches of a Parallel job at the same time.
        j.concurrency = Store.txt(e, "concurrencyMode") == null ? "Parallel" : Store.txt(e, "concurrencyMode");
        if (!j.concurrency.equals("Parallel") && !j.concurrency.equals("Serial")) throw new Err(400, "InvalidJob", "Invalid concurrencyMode: " + j.concurrency);
        j.contentType = Store.txt(e, "contentType") == null ? "CSV" : Store.txt(e, "contentType");
        // Salesforce also accepts XML and JSON batches; this stub rejects any content type but
        // CSV.
        if (!j.contentType.equals("CSV")) throw new Err(400, "InvalidJob", "Unsupported content type: " + j.contentType + " (only CSV here)");
        j.id = st.newId("750");
        j.createdBy = user;
        j.version = version;
        j.created = j.modstamp = st.now();
        jobs.put(j.id, j);
        srv.log("  bulk job " + j.id + " " + j.op + " " + j.object);
        return j;
    }

    private Job state(Job j, byte[] body) {
        String s = Store.txt(xml(body), "state");
        if (!"Closed".equals(s) && !"Aborted".equals(s)) throw new Err(400, "InvalidJob", "Invalid state: " + s);
        if (!j.state.equals("Open")) throw new Err(400, "InvalidJobState", "Cannot change the state of a " + j.state + " job");
        j.state = s;
        j.modstamp = st.now();
        return j;
    }

    private Batch batch(Job j, byte[] body, String user) {
        if (!j.state.equals("Open")) throw new Err(400, "InvalidJobState", "Job " + j.id + " is not open");
        Batch b = new Batch();
        b.id = st.newId("751");
        b.created = st.now();
        j.batches.add(b);
        long t0 = System.nanoTime();
        try {
            process(j, b, parseCsv(new String(body, StandardCharsets.UTF_8)), user);
            b.state = "Completed";
        } catch (IllegalArgumentException e) {
            b.state = "Failed";
            b.message = "InvalidBatch : " + e.getMessage();
        }
        b.millis = (System.nanoTime() - t0) / 1000000;
        b.modstamp = st.now();
        srv.log("  bulk batch " + b.id + " " + b.state + " processed=" + b.processed + " failed=" + b.failed);
        return b;
    }

    private void process(Job j, Batch b, List<List<String>> rows, String user) {
        SObj t = st.obj(j.object);
        if (rows.isEmpty()) throw new IllegalArgumentException("Failed to parse CSV header");
        if (rows.size() - 1 > 10000) throw new IllegalArgumentException("Records in a single batch must be less than or equal to 10000");
        List<String> head = rows.get(0);
        for (String h : head) {
            int dot = h.indexOf('.');
            if (dot < 0 ? t.field(h) == null : t.rel(h.substring(0, dot)) == null) throw new IllegalArgumentException("Field name not found : " + h);
        }
        for (List<String> row : rows.subList(1, rows.size())) {
            String id = null;
            LinkedHashMap<String, Object> in = new LinkedHashMap<>();
            String[] res;
            try {
                if (row.size() != head.size()) throw new RowErr("INVALID_FIELD", "Wrong number of columns: " + row.size() + " (header has " + head.size() + ")");
                for (int i = 0; i < head.size(); i++) {
                    String h = head.get(i), v = row.get(i);
                    if (v.isEmpty()) continue;
                    if (h.equalsIgnoreCase("Id") && !j.op.equals("insert")) { id = v; continue; }
                    int dot = h.indexOf('.');
                    if (dot >= 0) {
                        ParentRef pr = new ParentRef();
                        pr.field = h.substring(dot + 1);
                        pr.value = v;
                        in.put(h.substring(0, dot), v.equals("#N/A") ? Store.NULL : pr);
                    } else in.put(h, v.equals("#N/A") ? Store.NULL : v);
                }
                switch (j.op) {
                    case "insert": res = new String[] {st.save(t, null, in, user).id, "true", "true", ""}; break;
                    case "update": res = new String[] {st.save(t, st.target(t, id), in, user).id, "true", "false", ""}; break;
                    case "delete":
                        st.target(t, id);
                        st.delete(id, user);
                        res = new String[] {Store.id18(id), "true", "false", ""};
                        break;
                    default: {
                        if (id != null) in.put("Id", id);
                        Object[] r = st.upsert(t, j.extId, in, user);
                        res = new String[] {((Row) r[0]).id, "true", String.valueOf(r[1]), ""};
                    }
                }
            } catch (RowErr e) {
                res = new String[] {"", "false", "false", e.code + ":" + e.getMessage() + ":" + String.join(",", e.fields) + " --"};
                b.failed++;
            }
            b.results.add(res);
            b.processed++;
        }
    }

    /** RFC 4180 CSV: quoted fields may hold commas, quotes ("") and line breaks; lines end with \n or \r\n. */
    static List<List<String>> parseCsv(String s) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder f = new StringBuilder();
        boolean quoted = false, wasQuoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quoted) {
                if (c != '"') f.append(c);
                else if (i + 1 < s.length() && s.charAt(i + 1) == '"') { f.append('"'); i++; }
                else quoted = false;
            } else if (c == '"') {
                if (f.length() > 0) throw new IllegalArgumentException("Failed to parse CSV: unexpected quote in line " + (rows.size() + 1));
                quoted = wasQuoted = true;
            } else if (c == ',') {
                row.add(f.toString()); f.setLength(0); wasQuoted = false;
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n') i++;
                row.add(f.toString()); f.setLength(0); wasQuoted = false;
                if (!(row.size() == 1 && row.get(0).isEmpty())) rows.add(row);
                row = new ArrayList<>();
            } else {
                if (wasQuoted) throw new IllegalArgumentException("Failed to parse CSV: text after a closing quote in line " + (rows.size() + 1));
                f.append(c);
            }
        }
        if (quoted) throw new IllegalArgumentException("Failed to parse CSV: unterminated quoted field");
        if (f.length() > 0 || !row.isEmpty()) { row.add(f.toString()); rows.add(row); }
        return rows;
    }

    private String jobInfo(Job j) {
        int queued = 0, progress = 0, done = 0, failed = 0, processed = 0, rowsFailed = 0;
        long millis = 0;
        for (Batch b : j.batches) {
            if (b.state.equals("Completed")) done++;
            else if (b.state.equals("Failed")) failed++;
            else if (b.state.equals("InProgress")) progress++;
            else queued++;
            processed += b.processed;
            rowsFailed += b.failed;
            millis += b.millis;
        }
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\"" + NS + "\">");
        tag(b, "id", j.id); tag(b, "operation", j.op); tag(b, "object", j.object); tag(b, "createdById", j.createdBy);
        tag(b, "createdDate", Store.DATETIME.format(j.created)); tag(b, "systemModstamp", Store.DATETIME.format(j.modstamp));
        tag(b, "state", j.state);
        if (j.extId != null) tag(b, "externalIdFieldName", j.extId);
        tag(b, "concurrencyMode", j.concurrency); tag(b, "contentType", j.contentType);
        tag(b, "numberBatchesQueued", queued); tag(b, "numberBatchesInProgress", progress); tag(b, "numberBatchesCompleted", done);
        tag(b, "numberBatchesFailed", failed); tag(b, "numberBatchesTotal", j.batches.size());
        // numberRetries, and apexProcessingTime here and in batchInfo, are always 0 in this stub,
        // whereas Salesforce reports real values for them.
        tag(b, "numberRecordsProcessed", processed); tag(b, "numberRetries", 0); tag(b, "apiVersion", j.version);
        tag(b, "numberRecordsFailed", rowsFailed); tag(b, "totalProcessingTime", millis);
        tag(b, "apiActiveProcessingTime", millis); tag(b, "apexProcessingTime", 0);
        return b.append("</jobInfo>").toString();
    }

    /** The create response shows a new batch as Queued; it was processed at once and reads back as Completed or Failed. */
    private static String batchInfo(Job j, Batch bt, boolean creating) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><batchInfo xmlns=\"" + NS + "\">");
        tag(b, "id", bt.id); tag(b, "jobId", j.id);
        tag(b, "state", creating ? "Queued" : bt.state);
        if (!creating && bt.message != null) tag(b, "stateMessage", bt.message);
        tag(b, "createdDate", Store.DATETIME.format(bt.created)); tag(b, "systemModstamp", Store.DATETIME.format(creating ? bt.created : bt.modstamp));
        tag(b, "numberRecordsProcessed", creating ? 0 : bt.processed); tag(b, "numberRecordsFailed", creating ? 0 : bt.failed);
        tag(b, "totalProcessingTime", creating ? 0 : bt.millis); tag(b, "apiActiveProcessingTime", creating ? 0 : bt.millis);
        tag(b, "apexProcessingTime", 0);
        return b.append("</batchInfo>").toString();
    }

    private static void tag(StringBuilder b, String t, Object v) {
        b.append('<').append(t).append('>').append(Store.esc(String.valueOf(v))).append("</").append(t).append('>');
    }
}
