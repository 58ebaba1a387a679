/*
 * Stand-in for Salesforce, used by the driver's tests and runs (not Salesforce itself):
 * SOQL parsed and evaluated against the in-memory rows, and sObjects rendered in the Partner API's
 * element order (type, header Id, selected fields, parent sObjects, child QueryResults) with no whitespace.
 */
package com.obvivio.stubs.sforce;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obvivio.stubs.sforce.Store.ChildRel;
import com.obvivio.stubs.sforce.Store.Fault;
import com.obvivio.stubs.sforce.Store.Field;
import com.obvivio.stubs.sforce.Store.Row;
import com.obvivio.stubs.sforce.Store.SObj;

/**
 * Parses SOQL into a Query tree, runs it over the Store's rows and writes each row as Partner API
 * XML. The tree holds selected fields, parent Rels and child sub-queries, plus a WHERE predicate,
 * ORDER BY, LIMIT and OFFSET. Call parse first, then pass its Query to run and record.
 */
final class Soql {
    static final Object TODAY = new Object();
    private static final Pattern TOKEN = Pattern.compile("\\s*(?:"
            + "(?<T>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(?:\\.\\d+)?(?:Z|[+-]\\d\\d:?\\d\\d))"
            + "|(?<d>\\d{4}-\\d\\d-\\d\\d)|(?<t>\\d\\d:\\d\\d:\\d\\d(?:\\.\\d+)?Z)"
            + "|(?<n>[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))"
            + "|(?<s>'(?:[^'\\\\]|\\\\.)*')"
            + "|(?<i>[A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)"
            + "|(?<o>!=|<>|<=|>=|[=<>(),]))");
    /**
     * GROUP, HAVING, WITH, FOR and USING are listed only so they are not read as an alias. The
     * query method then fails on them with MALFORMED_QUERY, whereas Salesforce accepts these
     * clauses.
     */
    private static final Set<String> CLAUSES = new HashSet<>(Arrays.asList(
            "WHERE", "ORDER", "LIMIT", "OFFSET", "GROUP", "HAVING", "WITH", "FOR", "USING", "FROM", "SELECT"));

    static final class Path {
        final Field[] steps; final String text;
        Path(Field[] s, String t) { steps = s; text = t; }
        Field field() { return steps[steps.length - 1]; }
    }

    static final class Rel {
        final Field ref; final Node node;
        Rel(Field r, Node n) { ref = r; node = n; }
    }

    /** What is rendered for one sObject: Fields, Rels (parent sObjects) and Queries (child results), in order. */
    static final class Node {
        final SObj obj; final List<Object> kids = new ArrayList<>();
        Node(SObj o) { obj = o; }
    }

    static final class Query {
        SObj obj; String alias; ChildRel rel; boolean count;
        Node tree; Predicate<Row> where;
        final List<Object[]> order = new ArrayList<>();
        int limit = -1, offset;
    }

    private final Store st;
    private List<String[]> toks;
    private int p;

    Soql(Store st) { this.st = st; }

    // ---------------------------------------------------------------- lexing and token helpers
    private static List<String[]> lex(String s) {
        List<String[]> out = new ArrayList<>();
        Matcher m = TOKEN.matcher(s);
        int at = 0;
        while (at < s.length()) {
            if (s.substring(at).isBlank()) break;
            if (!m.find(at) || m.start() != at) throw bad("unexpected token: " + s.substring(at).trim().split("\\s+")[0]);
            for (String g : new String[] {"T", "d", "t", "n", "s", "i", "o"})
                if (m.group(g) != null) { out.add(new String[] {g, m.group(g)}); break; }
            at = m.end();
        }
        return out;
    }

    static Fault bad(String msg) { return new Fault("MalformedQueryFault", "MALFORMED_QUERY", msg); }

    private static Fault badField(String msg) { return new Fault("InvalidFieldFault", "INVALID_FIELD", msg); }

    private String[] tok(int i) { return i < toks.size() ? toks.get(i) : null; }

    private boolean isKw(String k) { String[] t = tok(p); return t != null && t[0].equals("i") && t[1].equalsIgnoreCase(k); }

    private boolean is(String sym) { String[] t = tok(p); return t != null && t[0].equals("o") && t[1].equals(sym); }

    private boolean acceptKw(String k) { if (isKw(k)) { p++; return true; } return false; }

    private boolean accept(String sym) { if (is(sym)) { p++; return true; } return false; }

    private Fault unexpected() {
        String[] t = tok(p);
        return bad(t == null ? "unexpected end of query" : "unexpected token: '" + t[1] + "'");
    }

    private void expectKw(String k) { if (!acceptKw(k)) throw unexpected(); }

    private void expect(String sym) { if (!accept(sym)) throw unexpected(); }

    private String ident() {
        String[] t = tok(p);
        if (t == null || !t[0].equals("i")) throw unexpected();
        p++;
        return t[1];
    }

    private int intTok() {
        String[] t = tok(p);
        if (t == null || !t[0].equals("n") || !t[1].matches("\\d+")) throw unexpected();
        p++;
        return Integer.parseInt(t[1]);
    }

    // ---------------------------------------------------------------- parsing
    Query parse(String soql) {
        if (soql.length() > 20000) throw bad("SOQL statements cannot be longer than 20,000 characters.");
        toks = lex(soql);
        p = 0;
        Query q = query(toks.size(), null);
        if (p != toks.size()) throw unexpected();
        return q;
    }

    private Query query(int end, SObj parent) {
        expectKw("SELECT");
        List<Object> raw = new ArrayList<>();
        boolean count = false;
        do {
            if (is("(")) {
                int start = p, depth = 0;
                do {
                    if (tok(p) == null) throw unexpected();
                    if (is("(")) depth++;
                    else if (is(")")) depth--;
                    p++;
                } while (depth > 0);
                raw.add(new int[] {start + 1, p - 1});
            } else if (isKw("COUNT") && tok(p + 1) != null && tok(p + 1)[1].equals("(")) {
                p += 2;
                expect(")");
                count = true;
            } else raw.add(ident());
        } while (accept(","));
        expectKw("FROM");
        String from = ident();
        Query q = new Query();
        if (parent == null) {
            q.obj = st.obj(from);
            if (q.obj == null)
                throw new Fault("InvalidSObjectFault", "INVALID_TYPE", "sObject type '" + from + "' is not supported. If you are attempting to use a custom object, "
                        + "be sure to append the '__c' after the entity name. Please reference your WSDL or the describe call for the appropriate names.");
        } else {
            for (ChildRel cr : st.children(parent)) if (cr.name.equalsIgnoreCase(from)) q.rel = cr;
            if (q.rel == null)
                throw new Fault("InvalidSObjectFault", "INVALID_TYPE", "Didn't understand relationship '" + from + "' in FROM part of query call. "
                        + "If you are attempting to use a custom relationship, be sure to append the '__r' after the custom relationship name.");
            q.obj = q.rel.child;
        }
        if (p < end && tok(p)[0].equals("i") && !CLAUSES.contains(tok(p)[1].toUpperCase(Locale.ROOT))) q.alias = ident();
        if (count && !raw.isEmpty()) throw bad("COUNT() must be the only element in the SELECT list");
        q.count = count;
        q.tree = new Node(q.obj);
        for (Object r : raw) {
            if (r instanceof String) {
                add(q.tree, path(q, (String) r));
                continue;
            }
            if (parent != null) throw bad("Nesting of semi join sub-selects is not supported");
            int[] range = (int[]) r;
            int save = p;
            p = range[0];
            Query sub = query(range[1], q.obj);
            p = save;
            q.tree.kids.add(sub);
        }
        if (acceptKw("WHERE")) q.where = or(q);
        if (acceptKw("ORDER")) {
            expectKw("BY");
            do {
                Path o = path(q, ident());
                if (!o.field().sortable) throw badField("field '" + o.field().name + "' can not be sorted in a query call");
                boolean asc = !acceptKw("DESC");
                if (asc) acceptKw("ASC");
                boolean nullsFirst = asc;
                if (acceptKw("NULLS")) {
                    nullsFirst = acceptKw("FIRST");
                    if (!nullsFirst) expectKw("LAST");
                }
                q.order.add(new Object[] {o, asc, nullsFirst});
            } while (accept(","));
        }
        if (acceptKw("LIMIT")) q.limit = intTok();
        // No upper bound is checked on OFFSET, unlike Salesforce, which caps it at 2,000.
        if (acceptKw("OFFSET")) q.offset = intTok();
        if (p != end) throw unexpected();
        return q;
    }

    /** Resolves a field path; a leading object name, alias or child relationship name is dropped. */
    Path path(Query q, String text) {
        String[] segs = text.split("\\.");
        int i = 0;
        if (segs.length > 1 && q.obj.rel(segs[0]) == null && (segs[0].equalsIgnoreCase(q.obj.name)
                || segs[0].equalsIgnoreCase(q.alias) || (q.rel != null && segs[0].equalsIgnoreCase(q.rel.name)))) i = 1;
        SObj o = q.obj;
        List<Field> steps = new ArrayList<>();
        for (; i < segs.length - 1; i++) {
            Field rf = o.rel(segs[i]);
            if (rf == null)
                throw badField("Didn't understand relationship '" + segs[i] + "' in field path. If you are attempting to use a custom relationship, "
                        + "be sure to append the '__r' after the custom relationship name. Please reference your WSDL or the describe call for the appropriate names.");
            steps.add(rf);
            // A lookup is always resolved against the first type in its referenceTo list. On a
            // polymorphic lookup, Salesforce instead resolves each row against the type it
            // actually points to.
            o = st.obj(rf.referenceTo.get(0));
        }
        Field f = o.field(segs[segs.length - 1]);
        if (f == null)
            throw badField("No such column '" + segs[segs.length - 1] + "' on entity '" + o.name + "'. If you are attempting to use a custom field, "
                    + "be sure to append the '__c' after the custom field name. Please reference your WSDL or the describe call for the appropriate names.");
        steps.add(f);
        return new Path(steps.toArray(new Field[0]), text);
    }

    private void add(Node n, Path path) {
        for (int i = 0; i < path.steps.length - 1; i++) {
            Rel found = null;
            for (Object k : n.kids) if (k instanceof Rel && ((Rel) k).ref == path.steps[i]) found = (Rel) k;
            if (found == null) {
                found = new Rel(path.steps[i], new Node(st.obj(path.steps[i].referenceTo.get(0))));
                n.kids.add(found);
            }
            n = found.node;
        }
        if (n.kids.contains(path.field())) throw bad("duplicate field selected: " + path.text);
        n.kids.add(path.field());
    }

    /** A node selecting plain fields of one object, as retrieve's fieldList does. */
    Node fields(SObj o, String list) {
        Node n = new Node(o);
        for (String name : list.split(",")) {
            if (name.trim().isEmpty()) continue;
            Field f = o.field(name.trim());
            if (f == null) throw badField("No such column '" + name.trim() + "' on entity '" + o.name + "'.");
            n.kids.add(f);
        }
        return n;
    }

    private Predicate<Row> or(Query q) {
        Predicate<Row> a = and(q);
        while (acceptKw("OR")) a = a.or(and(q));
        return a;
    }

    private Predicate<Row> and(Query q) {
        Predicate<Row> a = unary(q);
        while (acceptKw("AND")) a = a.and(unary(q));
        return a;
    }

    private Predicate<Row> unary(Query q) {
        if (acceptKw("NOT")) return unary(q).negate();
        if (accept("(")) {
            Predicate<Row> x = or(q);
            expect(")");
            return x;
        }
        Path path = path(q, ident());
        Field f = path.field();
        if (!f.filterable) throw badField("field '" + f.name + "' can not be filtered in a query call");
        boolean not = acceptKw("NOT");
        if (acceptKw("IN")) {
            // Only literal lists are parsed after IN. A semi-join such as IN (SELECT ...) fails
            // here as a mistyped literal, though Salesforce supports it.
            List<Object> vals = list(f);
            return r -> { Object v = value(r, path); return not != vals.stream().anyMatch(x -> eq(f, v, x)); };
        }
        if (not) throw unexpected();
        if (acceptKw("LIKE")) {
            String[] t = tok(p);
            if (t == null || !t[0].equals("s") || !f.text()) throw bad("invalid operator on field '" + f.name + "': LIKE needs a quoted string on a text field");
            p++;
            Pattern rx = like(unquote(t[1]));
            return r -> { Object v = value(r, path); return v != null && rx.matcher(v.toString()).matches(); };
        }
        if (isKw("INCLUDES") || isKw("EXCLUDES")) {
            boolean inc = acceptKw("INCLUDES") || !acceptKw("EXCLUDES");
            if (!f.type.equals("multipicklist")) throw bad("INCLUDES and EXCLUDES apply only to multi-select picklist fields: " + f.name);
            List<Object> vals = list(f);
            return r -> {
                Set<String> have = set(value(r, path));
                boolean any = vals.stream().anyMatch(x -> have.containsAll(set(x)));
                return inc == any;
            };
        }
        String[] t = tok(p);
        if (t == null || !t[0].equals("o") || "(),".contains(t[1])) throw unexpected();
        p++;
        String op = t[1].equals("<>") ? "!=" : t[1];
        Object lit = literal(f);
        if (lit == null && !op.equals("=") && !op.equals("!=")) throw bad("invalid operator on null value for field '" + f.name + "'");
        return r -> compare(f, value(r, path), op, lit);
    }

    private List<Object> list(Field f) {
        expect("(");
        List<Object> vals = new ArrayList<>();
        do vals.add(literal(f)); while (accept(","));
        expect(")");
        return vals;
    }

    /** A literal for a field, typed strictly as SOQL types it. */
    private Object literal(Field f) {
        String[] t = tok(p);
        if (t == null) throw unexpected();
        p++;
        String k = t[0], s = t[1];
        if (k.equals("i") && s.equalsIgnoreCase("null")) return null;
        boolean ok;
        switch (f.type) {
            case "boolean": ok = k.equals("i") && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")); break;
            case "int": case "double": case "currency": case "percent": ok = k.equals("n"); break;
            case "date": ok = k.equals("d") || k.equals("i") && s.equalsIgnoreCase("TODAY"); break;
            case "datetime": ok = k.equals("T") || k.equals("i") && s.equalsIgnoreCase("TODAY"); break;
            case "time": ok = k.equals("t"); break;
            default: ok = k.equals("s");
        }
        if (!ok)
            throw bad("value of filter criterion for field '" + f.name + "' must be of type " + f.type
                    + (k.equals("s") ? " and should not be enclosed in quotes" : ""));
        if (k.equals("i")) return s.equalsIgnoreCase("TODAY") ? TODAY : Boolean.valueOf(s.equalsIgnoreCase("true"));
        switch (k) {
            case "n": return new BigDecimal(s);
            case "d": return LocalDate.parse(s);
            case "T": return Store.dateTime(s);
            case "t": return LocalTime.parse(s.substring(0, s.length() - 1));
            default:
        }
        String v = unquote(s);
        if (!f.idLike()) return v;
        String id = Store.id18(v);
        if (id == null) throw bad("invalid ID field: " + v);
        return id;
    }

    private static String unquote(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() - 1) {
                c = s.charAt(++i);
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case '%': case '_': b.append('\\'); break;
                    default:
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    private static Pattern like(String pat) {
        StringBuilder rx = new StringBuilder();
        for (int i = 0; i < pat.length(); i++) {
            char c = pat.charAt(i);
            if (c == '\\' && i + 1 < pat.length()) rx.append(Pattern.quote(String.valueOf(pat.charAt(++i))));
            else if (c == '%') rx.append(".*");
            else if (c == '_') rx.append('.');
            else rx.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(rx.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    // ---------------------------------------------------------------- evaluation
    Object value(Row r, Path p) {
        for (int i = 0; i < p.steps.length - 1 && r != null; i++) {
            Object id = r.get(p.steps[i]);
            r = id == null ? null : st.row((String) id);
        }
        return r == null ? null : r.get(p.field());
    }

    private static Set<String> set(Object v) {
        Set<String> s = new HashSet<>();
        if (v != null) for (String x : v.toString().split(";")) if (!x.trim().isEmpty()) s.add(x.trim().toLowerCase(Locale.ROOT));
        return s;
    }

    static boolean eq(Field f, Object v, Object lit) {
        if (lit == TODAY) return compare(f, v, "=", lit);
        if (v == null || lit == null) return v == lit;
        if (f.type.equals("multipicklist")) return set(v).equals(set(lit));
        return cmp(f, v, lit) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int cmp(Field f, Object a, Object b) {
        if (a instanceof String) return f.idLike() || f.caseSensitive ? ((String) a).compareTo((String) b) : ((String) a).compareToIgnoreCase((String) b);
        return ((Comparable) a).compareTo(b);
    }

    static boolean compare(Field f, Object v, String op, Object lit) {
        if (lit == TODAY) {
            // TODAY is the only date literal this stub understands, and it is taken in UTC.
            // Salesforce also has relative literals such as YESTERDAY and LAST_N_DAYS, and it
            // evaluates date literals in the querying user's time zone.
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            if (f.type.equals("date")) return compare(f, v, op, today);
            if (v == null) return op.equals("!=");
            Instant s = today.atStartOfDay(ZoneOffset.UTC).toInstant(), e = s.plusSeconds(86400), t = (Instant) v;
            switch (op) {
                case "=": return !t.isBefore(s) && t.isBefore(e);
                case "!=": return t.isBefore(s) || !t.isBefore(e);
                case "<": return t.isBefore(s);
                case "<=": return t.isBefore(e);
                case ">": return !t.isBefore(e);
                default: return !t.isBefore(s);
            }
        }
        if (op.equals("=")) return eq(f, v, lit);
        if (op.equals("!=")) return !eq(f, v, lit);
        if (v == null) return false;
        int c = cmp(f, v, lit);
        switch (op) {
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            default: return c >= 0;
        }
    }

    /** The rows of a query (of a child query when parent is given): filtered, ordered, offset and limited. */
    List<Row> run(Query q, Row parent, boolean all) {
        Collection<Row> source = q.obj.rows.values();
        List<Row> out = new ArrayList<>();
        for (Row r : source) {
            if (r.deleted && !all) continue;
            if (parent != null && !parent.id.equals(r.get(q.rel.field))) continue;
            if (q.where == null || q.where.test(r)) out.add(r);
        }
        if (!q.order.isEmpty()) out.sort((a, b) -> {
            for (Object[] o : q.order) {
                Path path = (Path) o[0];
                boolean asc = (Boolean) o[1], nullsFirst = (Boolean) o[2];
                Object x = value(a, path), y = value(b, path);
                if (x == null || y == null) {
                    if (x == y) continue;
                    return (x == null) == nullsFirst ? -1 : 1;
                }
                int c = cmp(path.field(), x, y);
                if (c != 0) return asc ? c : -c;
            }
            return 0;
        });
        int from = Math.min(q.offset, out.size()), to = q.limit < 0 ? out.size() : Math.min(out.size(), from + q.limit);
        return new ArrayList<>(out.subList(from, to));
    }

    // ---------------------------------------------------------------- rendering
    void record(StringBuilder sb, String tag, Node n, Row r, boolean all) {
        sb.append('<').append(tag).append(" xsi:type=\"sf:sObject\"><sf:type>").append(n.obj.name).append("</sf:type>");
        boolean id = false;
        for (Object k : n.kids) id |= k instanceof Field && ((Field) k).type.equals("id");
        if (id) sb.append("<sf:Id>").append(r.id).append("</sf:Id>");
        else sb.append("<sf:Id xsi:nil=\"true\"/>");
        for (Object k : n.kids) {
            if (k instanceof Field) {
                Field f = (Field) k;
                value(sb, "sf:" + f.name, f, r.get(f));
            } else if (k instanceof Rel) {
                Rel rel = (Rel) k;
                Object pid = r.get(rel.ref);
                Row pr = pid == null ? null : st.row((String) pid);
                String t = "sf:" + rel.ref.relationshipName;
                if (pr == null || pr.deleted && !all) sb.append('<').append(t).append(" xsi:nil=\"true\"/>");
                else record(sb, t, rel.node, pr, all);
            } else {
                Query sub = (Query) k;
                List<Row> kids = run(sub, r, all);
                String t = "sf:" + sub.rel.name;
                if (kids.isEmpty()) {
                    sb.append('<').append(t).append(" xsi:nil=\"true\"/>");
                    continue;
                }
                // Every matching child row is written in one batch, with done true and a nil
                // queryLocator. Salesforce can split a large child result and return a
                // queryLocator for queryMore.
                sb.append('<').append(t).append(" xsi:type=\"QueryResult\"><done>true</done><queryLocator xsi:nil=\"true\"/>");
                for (Row c : kids) record(sb, "records", sub.tree, c, all);
                sb.append("<size>").append(kids.size()).append("</size></").append(t).append('>');
            }
        }
        sb.append("</").append(tag).append('>');
    }

    static void value(StringBuilder sb, String tag, Field f, Object v) {
        if (v == null) sb.append('<').append(tag).append(" xsi:nil=\"true\"/>");
        else sb.append('<').append(tag).append('>').append(Store.esc(Store.format(f, v))).append("</").append(tag).append('>');
    }
}
