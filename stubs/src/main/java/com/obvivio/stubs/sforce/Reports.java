/*
 * Stand-in for Salesforce, used by the driver's tests and runs (not Salesforce itself):
 * the Classic report pages the driver reads: servlet.ReportList, a report's CSV export
 * ({id}?export=1&enc=UTF-8&xf=csv), its parameter form page and the form's POST. Rows come from the data.
 */
package com.obvivio.stubs.sforce;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.w3c.dom.Element;

import com.obvivio.stubs.sforce.Store.Field;
import com.obvivio.stubs.sforce.Store.Row;
import com.obvivio.stubs.sforce.Store.RowErr;

/**
 * Serves the Classic report pages from reports defined in the loaded data: an XML list of reports,
 * an HTML page with a form for one operator, value and optional date range, and a CSV export. The
 * export builds a SOQL query from the report's column fields, object and ordering. It runs the
 * query through the shared Soql engine, filtered by a predicate made from the form's filter and
 * date bounds. It then writes quoted cells and a footer. SforceStub merges the request parameters
 * before report() is called.
 */
final class Reports {
    private static final String[][] OPERATORS = {{"eq", "equals"}, {"ne", "not equal to"}, {"lt", "less than"},
        {"gt", "greater than"}, {"le", "less or equal"}, {"ge", "greater or equal"}, {"co", "contains"},
        {"nc", "does not contain"}, {"sw", "starts with"}};
    private static final String HTML = "text/html; charset=UTF-8";

    private final SforceStub srv;
    private final Store st;
    private final Soql soql;

    Reports(SforceStub srv, Store st, Soql soql) { this.srv = srv; this.st = st; this.soql = soql; }

    private Element report(String id) {
        String name = st.reportIds.get(id);
        for (Element r : st.reports) if (r.getAttribute("name").equals(name)) return r;
        return null;
    }

    boolean isReport(String id) { return id != null && st.reportIds.containsKey(id); }

    private static String url(String id, Element r) { return "/" + id + (r.hasAttribute("filter") ? "?paramform=yes" : ""); }

    SforceStub.Resp list(String sid) {
        if (srv.session(sid) == null)
            return SforceStub.Resp.of(200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>Session timed out.  Please login again.</result>");
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
        // Any live session sees every report in the data, whereas Salesforce lists only the
        // reports in folders the running user can see.
        for (Map.Entry<String, String> e : st.reportIds.entrySet()) {
            Element r = report(e.getKey());
            b.append("<report foldername=\"").append(Store.esc(r.getAttribute("folder"))).append("\" name=\"").append(Store.esc(r.getAttribute("name")))
                    .append("\"><id>").append(e.getKey().substring(0, 15)).append("</id><url>").append(Store.esc(url(e.getKey().substring(0, 15), r)))
                    .append("</url><description>").append(Store.esc(r.getAttribute("description"))).append("</description><isPublic>")
                    .append(!"false".equals(r.getAttribute("public"))).append("</isPublic></report>");
        }
        return SforceStub.Resp.of(200, "text/xml; charset=UTF-8", b.append("</result>").toString());
    }

    /** GET or POST of /{reportId}: the CSV export when export=1, else the report page with its parameter form. */
    SforceStub.Resp report(String id, Map<String, String> params, String sid) {
        if (srv.session(sid) == null)
            return SforceStub.Resp.of(200, HTML, "<html><head><script>window.location.href='https://login.salesforce.com/?ec=302&startURL=%2F"
                    + id.substring(0, 15) + "';</script></head><body>You must log in: https://login.salesforce.com</body></html>");
        Element r = report(id);
        if (!"1".equals(params.get("export"))) return SforceStub.Resp.of(200, HTML, form(id.substring(0, 15), r, params));
        try {
            return SforceStub.Resp.of(200, "text/csv; charset=UTF-8", csv(r, params));
        } catch (RowErr | Store.Fault | java.time.DateTimeException e) {
            return SforceStub.Resp.of(200, HTML, "<html><body><div class=\"errorMsg\">Error: Invalid Data. " + Store.esc(e.getMessage()) + "</div></body></html>");
        }
    }

    private static String val(Map<String, String> params, String k, String dflt) {
        String v = params.get(k);
        return v == null ? dflt : v;
    }

    private String form(String id, Element r, Map<String, String> params) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><title>").append(Store.esc(r.getAttribute("name")))
                .append(" ~ Salesforce - Stand-in Edition</title></head><body><h1>").append(Store.esc(r.getAttribute("name")))
                .append("</h1><form id=\"report\" name=\"report\" method=\"post\" action=\"").append(id).append("\">");
        if (r.hasAttribute("filter")) {
            b.append("<input type=\"hidden\" name=\"pc0\" value=\"").append(Store.esc(r.getAttribute("filterColumn"))).append("\">");
            b.append("<table><tr><td><label for=\"pn0\">Operator</label></td><td><select id=\"pn0\" name=\"pn0\">");
            String op = val(params, "pn0", "eq");
            for (String[] o : OPERATORS)
                b.append("<option value=\"").append(o[0]).append('"').append(o[0].equals(op) ? " selected" : "").append('>').append(o[1]).append("</option>");
            b.append("</select></td></tr>");
            input(b, "pv0", r.getAttribute("filterLabel"), val(params, "pv0", ""));
            if (r.hasAttribute("dateField")) {
                input(b, "sdate", "Start Date", val(params, "sdate", ""));
                input(b, "edate", "End Date", val(params, "edate", ""));
            }
            b.append("</table>");
        }
        return b.append("<input type=\"submit\" name=\"run\" value=\"Run Report\"></form></body></html>").toString();
    }

    private static void input(StringBuilder b, String name, String label, String value) {
        b.append("<tr><td><label for=\"").append(name).append("\">").append(Store.esc(label)).append("</label></td><td><input type=\"text\" id=\"")
                .append(name).append("\" name=\"").append(name).append("\" value=\"").append(Store.esc(value)).append("\"></td></tr>");
    }

    private String csv(Element r, Map<String, String> params) throws RowErr {
        List<Element> cols = Store.kids(r, "column");
        StringBuilder q = new StringBuilder("SELECT ");
        for (int i = 0; i < cols.size(); i++) q.append(i == 0 ? "" : ", ").append(cols.get(i).getAttribute("field"));
        q.append(" FROM ").append(r.getAttribute("object"));
        if (r.hasAttribute("orderBy")) q.append(" ORDER BY ").append(r.getAttribute("orderBy"));
        Soql.Query query = soql.parse(q.toString());
        Predicate<Row> where = row -> true;
        String pv = params.get("pv0");
        if (r.hasAttribute("filter") && pv != null && !pv.isEmpty()) {
            Soql.Path path = soql.path(query, r.getAttribute("filter"));
            Field f = path.field();
            String op = val(params, "pn0", "eq");
            if (op.equals("co") || op.equals("nc") || op.equals("sw")) {
                String needle = pv.toLowerCase();
                where = row -> {
                    Object v = soql.value(row, path);
                    String s = v == null ? "" : Store.format(f, v).toLowerCase();
                    return op.equals("sw") ? s.startsWith(needle) : op.equals("co") == s.contains(needle);
                };
            } else {
                Object lit = Store.parse(f, pv);
                String sym = op.equals("ne") ? "!=" : op.equals("lt") ? "<" : op.equals("gt") ? ">" : op.equals("le") ? "<=" : op.equals("ge") ? ">=" : "=";
                where = row -> Soql.compare(f, soql.value(row, path), sym, lit);
            }
        }
        if (r.hasAttribute("dateField")) {
            Soql.Path path = soql.path(query, r.getAttribute("dateField"));
            LocalDate from = date(params.get("sdate")), to = date(params.get("edate"));
            Predicate<Row> w = where;
            where = row -> {
                Object v = soql.value(row, path);
                // A datetime is cut to its UTC calendar date before the range test, whereas
                // Salesforce judges report date ranges in the running user's time zone.
                LocalDate d = v instanceof Instant ? ((Instant) v).atZone(ZoneOffset.UTC).toLocalDate() : (LocalDate) v;
                return w.test(row) && (from == null || d != null && !d.isBefore(from)) && (to == null || d != null && !d.isAfter(to));
            };
        }
        query.where = where;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) b.append(i == 0 ? "" : ",").append(quote(cols.get(i).getAttribute("label")));
        b.append('\n');
        List<Row> rows = soql.run(query, null, false);
        for (Row row : rows) {
            for (int i = 0; i < cols.size(); i++) {
                Soql.Path path = soql.path(query, cols.get(i).getAttribute("field"));
                Object v = soql.value(row, path);
                b.append(i == 0 ? "" : ",").append(quote(v == null ? "" : Store.format(path.field(), v)));
            }
            b.append('\n');
        }
        // The export's footer follows a blank line, as Salesforce's does.
        b.append('\n').append(quote(r.getAttribute("name"))).append('\n')
                .append(quote("Copyright (c) 2000-2014 salesforce.com, inc. All rights reserved.")).append('\n')
                .append(quote("Generated By:  Stand-in  " + Store.DATETIME.format(st.now()))).append('\n')
                .append(quote(st.orgName)).append('\n');
        srv.log("  report " + r.getAttribute("name") + " rows=" + rows.size());
        return b.toString();
    }

    private static LocalDate date(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        s = s.trim();
        return s.contains("/") ? LocalDate.parse(s, DateTimeFormatter.ofPattern("M/d/[yyyy][yy]")) : LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s);
    }

    private static String quote(String s) { return '"' + s.replace("\"", "\"\"") + '"'; }
}
