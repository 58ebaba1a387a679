/*
 * Plans a SELECT once and runs it, handing back a result object with rows or a row producer. bind
 * must run first, because execute and its helpers read what bind sets: the grouped flag, the
 * aggregates, the group columns and the result metadata in errors. On its first run execute calls
 * plan, which splits WHERE and the inner join conditions into conjuncts and gives each one to a
 * cursor or to the residual filter. It then builds the root cursor. Each run then fills derived
 * blocks, refreshes table caches and evaluates constant subqueries before it walks the root
 * cursor. The walk either streams rows through Stream or collects, groups, deduplicates, sorts and
 * slices them in finish.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.lib.IntObjectMap;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * A compiled SELECT: its FROM cursors with their join conditions, the
 * select list (followed by hidden ORDER BY columns), WHERE, GROUP BY,
 * HAVING, ORDER BY and DISTINCT. The first run plans the cursor tree: the
 * conditions go to the cursors that can use them (an adapter query takes
 * what it can express), the joins of cloud tables are regrouped by JoinNode,
 * and what no cursor took is checked on the joined rows.
 */
final class Operator
{
    final ArrayList<TableRefNode> from = new ArrayList<TableRefNode>();
    final ArrayList<Expression> joinConditions = new ArrayList<Expression>();
    final ArrayList<QueryBlock> derived = new ArrayList<QueryBlock>();
    Expression[] columns = new Expression[0];
    /**
     * Number of select-list columns the caller sees; entries of columns past it are hidden ORDER
     * BY columns, which finish and Stream cut off.
     */
    int visible;
    Expression where;
    Expression having;
    Expression[] groupBy;
    /**
     * Positions in the evaluated row to sort on, in priority order; descending holds one flag for
     * each of them.
     */
    int[] order;
    boolean[] descending;
    boolean distinct;
    /**
     * A negative limit means no LIMIT clause; execute then caps only by maxRows.
     */
    int limit = -1;
    int offset;
    Operator outer;
    boolean fromParsed;
    QueryBlock block;
    IntObjectMap parameterValues;
    Operator[] inputs;
    Operator next;
    /**
     * Result column metadata, one entry per visible column, built by bind and handed to
     * CloudSqlException.data on each run.
     */
    CloudSqlException.ErrorList errors;
    int errorLength;

    /**
     * Null when FROM is empty; first then yields exactly one row and advance yields none, so
     * SELECT 1 returns one row.
     */
    private Cursor root;
    private final ArrayList<Cursor> opened = new ArrayList<Cursor>();
    /**
     * Filled by the FROM cursors during prepare; open casts each entry to IndexJoinNode and
     * prepares its rows after the root has its parent.
     */
    private final ArrayList<Cursor> backSkip = new ArrayList<Cursor>();
    /**
     * Conjuncts no cursor took, combined with AND and checked on every joined row; set only by
     * plan.
     */
    private Expression residual;
    private final ArrayList<Expression> aggregates = new ArrayList<Expression>();
    private final ArrayList<Expression> groupColumns = new ArrayList<Expression>();
    private boolean grouped;
    /**
     * Makes plan run once, so later executions reuse the same cursor tree and predicates.
     */
    private boolean planned;

    boolean owns(TableRefNode t)
    {
        return from.contains(t);
    }

    /** Every expression of the query. */
    ArrayList<Expression> allExpressions()
    {
        // The hidden ORDER BY columns are included. residual is included only once plan has set
        // it, and plan calls this after doing so.
        ArrayList<Expression> all = new ArrayList<Expression>(Arrays.asList(columns));
        for (Expression e : joinConditions)
            if (e != null)
                all.add(e);
        if (where != null)
            all.add(where);
        if (having != null)
            all.add(having);
        if (groupBy != null)
            all.addAll(Arrays.asList(groupBy));
        if (residual != null)
            all.add(residual);
        return all;
    }

    /** The tables of the FROM list. */
    void collectNodes(ArrayList<Node2> nodes)
    {
        // Only FROM tables whose key has a scope are collected. A derived block without a cached
        // query is walked recursively, and a cached query is added once.
        for (TableRefNode t : from)
            if (t.getTableDef().key.scope != null)
                t.collectTables(nodes);
        for (QueryBlock b : derived)
        {
            if (b.cachedQuery == null)
                b.root.collectNodes(nodes);
            else if (!nodes.contains(b.cachedQuery))
                nodes.add(b.cachedQuery);
        }
    }

    /**
     * Flattens nested ANDs left to right and drops null and TRUE parts; for example a AND (b AND
     * TRUE) gives [a, b].
     */
    static ArrayList<Expression> conjuncts(Expression e)
    {
        ArrayList<Expression> list = new ArrayList<Expression>();
        addConjuncts(e, list);
        return list;
    }

    private static void addConjuncts(Expression e, ArrayList<Expression> list)
    {
        if (e == null || e.getOp() == Expression.TRUE)
            return;
        if (e.getOp() == Expression.AND)
        {
            addConjuncts(e.getLeft(), list);
            addConjuncts(e.getRight(), list);
        }
        else
            list.add(e);
    }

    // ---- binding

    /** Works out the aggregation and the result's column metadata. */
    void bind(Connection2 session) throws AdapterException
    {
        // Cleared first so a second bind does not add the same aggregates twice.
        aggregates.clear();
        groupColumns.clear();
        for (Expression e : columns)
            e.collectAggregates(aggregates);
        if (having != null)
            having.collectAggregates(aggregates);
        // An aggregate alone makes the query grouped, so SELECT COUNT(*) FROM t forms one group
        // without GROUP BY.
        grouped = groupBy != null || !aggregates.isEmpty();
        for (int i = 0; i < aggregates.size(); i++)
        {
            Expression a = aggregates.get(i);
            // aggIndex follows collection order, the select list before HAVING, and matches the
            // state slots that accumulate and finishGroups use.
            a.aggIndex = i;
            a.getDataType();
        }
        if (grouped)
        {
            for (TableRefNode t : from)
                t.aggregated = true;
            for (Expression e : columns)
                e.collectColumns(groupColumns);
            if (having != null)
                having.collectColumns(groupColumns);
            // Every plain column read by the select list or HAVING must match a GROUP BY column by
            // table reference and base index, else error 13 names it. Its groupSlot indexes the
            // values that accumulate saves when a group starts.
            for (int i = 0; i < groupColumns.size(); i++)
            {
                Expression col = groupColumns.get(i);
                if (!inGroupBy(col))
                    throw ErrorCodes.create(13, col.toSql());
                col.groupSlot = i;
            }
        }
        // Metadata covers visible columns only. A NULL type is reported as VARCHAR, and an unnamed
        // column gets a 1-based label such as C2.
        errorLength = visible;
        errors = new CloudSqlException.ErrorList(visible);
        for (int i = 0; i < visible; i++)
        {
            Expression e = columns[i];
            int type = e.getDataType();
            if (type == Types.NULL)
                type = Types.VARCHAR;
            String label = e.getAlias() != null ? e.getAlias() : "C" + (i + 1);
            // A direct column reports its table, schema, size and scale. It is nullable if the
            // column is or its table is outer-joined; other expressions get default precision and
            // unknown nullability.
            if (e.getOp() == Expression.COLUMN)
            {
                SqlColumn col = e.tableRef.getTableDef().getColumn(e.baseIndex);
                Node2 t = e.tableRef.getTableDef();
                errors.set(i, label, col.getName(), t.key.name, t.key.scope == null ? null : t.key.scope.name, type,
                    col.size, col.scale, col.nullable || e.tableRef.outerJoin ? ResultSetMetaData.columnNullable
                        : ResultSetMetaData.columnNoNulls);
            }
            else
                errors.set(i, label, label, null, null, type, defaultPrecision(type), 0, ResultSetMetaData.columnNullableUnknown);
        }
    }

    /**
     * Display precision for computed columns; for example TIMESTAMP gives 26 and any type not
     * listed gives 255.
     */
    static int defaultPrecision(int type)
    {
        switch (type)
        {
        case Types.INTEGER:
            return 10;
        case Types.BIGINT:
            return 19;
        case Types.DOUBLE:
            return 15;
        case Types.DECIMAL:
            return 38;
        case Types.BOOLEAN:
            return 1;
        case Types.DATE:
            return 10;
        case Types.TIME:
            return 8;
        case Types.TIMESTAMP:
            return 26;
        default:
            return 255;
        }
    }

    /**
     * Only GROUP BY entries that are plain columns can match, so grouping by an expression such as
     * a + 1 never covers column a.
     */
    private boolean inGroupBy(Expression col)
    {
        if (groupBy == null)
            return false;
        for (Expression g : groupBy)
            if (g.getOp() == Expression.COLUMN && g.tableRef == col.tableRef && g.baseIndex == col.baseIndex)
                return true;
        return false;
    }

    // ---- planning

    private void plan(Connection2 c) throws AdapterException
    {
        // Collects WHERE conjuncts and the ON conjuncts of inner joins; the ON conditions of
        // outer-joined tables are handled per table below.
        HashMap<TableRefNode, ArrayList<Expression>> taken = new HashMap<TableRefNode, ArrayList<Expression>>();
        ArrayList<Expression> top = conjuncts(where);
        for (int i = 0; i < from.size(); i++)
            if (joinConditions.get(i) != null && !from.get(i).outerJoin)
                top.addAll(conjuncts(joinConditions.get(i)));
        residual = null;
        for (Expression e : top)
        {
            // target is the latest FROM entry among the owned tables the conjunct reads, so it is
            // tested once all of them are positioned. For WHERE a.x = b.y with FROM a, b, target
            // is b and local is 2.
            TableRefNode target = null;
            int local = 0;
            boolean keep = e.isAggregate();
            ArrayList<Cursor> used = new ArrayList<Cursor>();
            e.collectCursors(used);
            for (Cursor u : used)
            {
                if (!(u instanceof TableRefNode) || !owns((TableRefNode) u))
                    continue;
                local++;
                TableRefNode t = (TableRefNode) u;
                if (target == null || from.indexOf(t) > from.indexOf(target))
                    target = t;
            }
            // A conjunct that reads an outer-joined table up to its target, an aggregate, or no
            // owned table at all goes to residual and is checked on the joined rows.
            for (int i = 0; target != null && i <= from.indexOf(target); i++)
                if (from.get(i).outerJoin && used.contains(from.get(i)))
                    keep = true;
            if (target == null || keep || target.outerJoin)
                residual = Expression.combine(residual, e);
            else
            {
                e.copyable = local > 1;
                ArrayList<Expression> list = taken.get(target);
                if (list == null)
                    taken.put(target, list = new ArrayList<Expression>());
                list.add(e);
            }
        }
        for (int i = 0; i < from.size(); i++)
        {
            TableRefNode t = from.get(i);
            ArrayList<Expression> list = taken.get(t);
            // An outer-joined table takes only its own ON conjuncts. These are marked outer-only
            // and deferred, and copyable when they read other tables.
            if (t.outerJoin)
            {
                list = conjuncts(joinConditions.get(i));
                for (Expression e : list)
                {
                    e.outerOnly = true;
                    e.deferred = true;
                    e.copyable = e.referencesOther(t);
                }
            }
            if (list == null || list.isEmpty())
                continue;
            // Cloud cursors get all their conjuncts at once through applyCondition; conjuncts that
            // read TRUE afterwards are not added back as predicates.
            if (t instanceof CloudTableCursor)
            {
                Expression all = null;
                for (Expression e : list)
                {
                    // a join condition also stays with the table for an index join; the cursor keeps it as extra filter
                    if (e.copyable && !t.outerJoin)
                        t.addPredicate(new Expression(e));
                    all = Expression.combine(all, e);
                }
                t.applyCondition(c, all);
                // what the cursor did not push stays with it: the outer join conditions and those of the table alone
                for (Expression e : list)
                    if (e.getOp() != Expression.TRUE && (t.outerJoin || !e.referencesOther(t)))
                        t.addPredicate(e);
            }
            else
                for (Expression e : list)
                    t.addPredicate(e);
        }
        // Each FROM cursor is added to opened and prepared in FROM order, all sharing the backSkip
        // list.
        for (TableRefNode t : from)
        {
            opened.add(t);
            t.prepare(c, backSkip);
        }
        // No FROM gives a null root and one table is its own root. Several go through
        // JoinNode.optimize, and every expression is then owned by each leaf it reports, plus the
        // root when optimize replaced the join.
        if (from.isEmpty())
            root = null;
        else if (from.size() == 1)
            root = from.get(0);
        else
        {
            ArrayList<Cursor> leaves = new ArrayList<Cursor>();
            JoinNode join = new JoinNode(from.toArray(new Cursor[from.size()]));
            root = join.optimize(c, leaves);
            if (root != join)
                leaves.add(root);
            ArrayList<Expression> all = allExpressions();
            for (Cursor leaf : leaves)
            {
                opened.add(leaf);
                for (Expression e : all)
                    e.setOwner(leaf);
            }
        }
        for (QueryBlock b : derived)
            b.constant = false;
        planned = true;
    }

    // ---- execution

    /** Runs the query; a plain query over cloud tables only hands its rows out as they are fetched. */
    CloudSqlException execute(Connection2 c, int maxRows, boolean stream) throws AdapterException
    {
        if (!planned)
            plan(c);
        // Derived blocks are filled before the tables are refreshed and the cursors opened, so
        // every run sees current data.
        for (QueryBlock b : derived)
            b.fill(c);
        ArrayList<Node2> nodes = new ArrayList<Node2>();
        collectNodes(nodes);
        for (Node2 n : nodes)
            n.dispatch(c, 0, 0);
        // Subqueries whose valueInfo is constant are evaluated here once, before the row loop
        // starts.
        for (Expression e : allExpressions())
        {
            ArrayList<Expression> subqueries = new ArrayList<Expression>();
            e.collect(Expression.QUERY, subqueries);
            for (Expression q : subqueries)
                if (q.valueInfo.constant)
                    q.valueInfo.getValues(c);
        }
        CloudSqlException result = CloudSqlException.data(errors);
        open(c);
        // The smaller of LIMIT and a positive maxRows wins; for example LIMIT 10 with maxRows 5
        // caps at 5.
        int cap = limit >= 0 ? limit : Integer.MAX_VALUE;
        if (maxRows > 0)
            cap = Math.min(cap, maxRows);
        // Streaming needs rows in scan order without grouping, DISTINCT or derived blocks, and
        // every FROM cursor must be a cloud cursor. Its cursors are then closed by Stream.close,
        // not here.
        boolean streaming = stream && !grouped && !distinct && order == null && derived.isEmpty();
        for (TableRefNode t : from)
            if (!(t instanceof CloudTableCursor))
                streaming = false;
        if (streaming)
        {
            result.setProducer(new Stream(c, cap));
            return result;
        }
        try
        {
            ArrayList<Object[]> rows = new ArrayList<Object[]>();
            LinkedHashMap<RowKey, Object[][]> groups = grouped ? new LinkedHashMap<RowKey, Object[][]>() : null;
            // When rows keep scan order, offset plus cap kept rows are enough; OFFSET 5 LIMIT 10
            // stops after 15. Rows rejected by residual do not count.
            int stop = cap < Integer.MAX_VALUE && order == null && !distinct && !grouped ? offset + cap : Integer.MAX_VALUE;
            for (boolean ok = first(c); ok && rows.size() < stop; ok = advance(c))
            {
                if (residual != null && !residual.isTrue(c))
                    continue;
                if (groups != null)
                    accumulate(c, groups);
                else
                    rows.add(evaluateRow(c));
            }
            if (groups != null)
                rows = finishGroups(c, groups);
            finish(rows, cap, result);
        }
        finally
        {
            // Cursors are closed even when evaluation throws.
            close();
        }
        return result;
    }

    private void open(Connection2 c) throws AdapterException
    {
        if (root == null)
            return;
        root.setParent(c, null);
        for (Cursor b : backSkip)
            ((IndexJoinNode) b).prepareRows(c);
    }

    private boolean first(Connection2 c) throws AdapterException
    {
        return root == null || root.first(c);
    }

    private boolean advance(Connection2 c) throws AdapterException
    {
        return root != null && root.next(c);
    }

    void close()
    {
        for (Cursor cur : opened)
            cur.closeCursor();
    }

    /**
     * All columns are evaluated, hidden ones included, so finish can sort on them before trimming.
     */
    private Object[] evaluateRow(Connection2 c) throws AdapterException
    {
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++)
            row[i] = columns[i].evaluate(c);
        return row;
    }

    /**
     * Without GROUP BY the key is empty and every row joins one group. The first row of a group
     * stores its group-column values in slot order, and each aggregate folds into its state, which
     * starts as null.
     */
    private void accumulate(Connection2 c, LinkedHashMap<RowKey, Object[][]> groups) throws AdapterException
    {
        Object[] key = new Object[groupBy == null ? 0 : groupBy.length];
        for (int i = 0; i < key.length; i++)
            key[i] = groupBy[i].evaluate(c);
        RowKey k = new RowKey(key);
        Object[][] g = groups.get(k);
        if (g == null)
        {
            Object[] values = new Object[groupColumns.size()];
            for (int i = 0; i < values.length; i++)
                values[i] = groupColumns.get(i).evaluate(c);
            g = new Object[][] { values, new Object[aggregates.size()] };
            groups.put(k, g);
        }
        for (int i = 0; i < aggregates.size(); i++)
            g[1][i] = aggregates.get(i).accumulate(c, g[1][i]);
    }

    /**
     * With no GROUP BY and no input rows, one group with null values and null states is still
     * made, so COUNT(*) returns a row; with GROUP BY, empty input gives no rows.
     */
    private ArrayList<Object[]> finishGroups(Connection2 c, LinkedHashMap<RowKey, Object[][]> groups) throws AdapterException
    {
        if (groups.isEmpty() && groupBy == null)
            groups.put(new RowKey(new Object[0]), new Object[][] { new Object[groupColumns.size()], new Object[aggregates.size()] });
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            for (Object[][] g : groups.values())
            {
                Object[] finals = new Object[aggregates.size()];
                for (int i = 0; i < finals.length; i++)
                    finals[i] = aggregates.get(i).finish(g[1][i]);
                // HAVING and the select list read the current group and final aggregate values
                // from the connection; the finally block clears them.
                c.groupValues = g[0];
                c.aggregateValues = finals;
                if (having != null && !having.isTrue(c))
                    continue;
                rows.add(evaluateRow(c));
            }
        }
        finally
        {
            c.groupValues = null;
            c.aggregateValues = null;
        }
        return rows;
    }

    /**
     * DISTINCT keeps the first row of each visible prefix, then rows are sorted, then offset and
     * cap are applied. Nulls sort first ascending and last descending; values SqlColumn.compare
     * rejects are compared as strings.
     */
    private void finish(ArrayList<Object[]> rows, int cap, CloudSqlException result)
    {
        if (distinct)
        {
            LinkedHashSet<RowKey> seen = new LinkedHashSet<RowKey>();
            ArrayList<Object[]> kept = new ArrayList<Object[]>();
            for (Object[] row : rows)
                if (seen.add(new RowKey(Arrays.copyOf(row, visible))))
                    kept.add(row);
            rows = kept;
        }
        if (order != null)
            Collections.sort(rows, new Comparator<Object[]>()
            {
                public int compare(Object[] a, Object[] b)
                {
                    for (int i = 0; i < order.length; i++)
                    {
                        Object x = a[order[i]], y = b[order[i]];
                        int r;
                        try
                        {
                            r = x == null ? (y == null ? 0 : -1) : y == null ? 1 : SqlColumn.compare(x, y);
                        }
                        catch (AdapterException e)
                        {
                            r = String.valueOf(x).compareTo(String.valueOf(y));
                        }
                        if (r != 0)
                            return descending[i] ? -r : r;
                    }
                    return 0;
                }
            });
        // For example offset 3 over 5 rows with cap 10 gives from 3 and n 2.
        int from = Math.min(offset, rows.size());
        int n = Math.min(cap, rows.size() - from);
        for (int i = from; i < from + n; i++)
        {
            Object[] row = rows.get(i);
            result.add(row.length == visible ? row : Arrays.copyOf(row, visible));
        }
    }

    /** Hands out the rows of a plain cloud query as they are fetched. */
    private final class Stream implements CloudSqlException.Producer
    {
        private final Connection2 session;
        private final int cap;
        private int count;
        private int skipped;
        private boolean started;

        Stream(Connection2 session, int cap)
        {
            this.session = session;
            this.cap = cap;
        }

        /**
         * Adds up to max rows per call. It returns false once the cursor is exhausted or the cap
         * is reached, and true when max stopped it before the cap. Offset counts only rows that
         * pass residual, since the short-circuit skips the increment otherwise.
         */
        public boolean produce(CloudSqlException target, int max) throws AdapterException
        {
            int added = 0;
            for (;;)
            {
                if (count >= cap || added >= max)
                    return count < cap;
                // started makes first run once; later calls resume with advance.
                boolean ok = started ? advance(session) : first(session);
                started = true;
                if (!ok)
                    return false;
                if (residual != null && !residual.isTrue(session) || skipped++ < offset)
                    continue;
                target.add(Arrays.copyOf(evaluateRow(session), visible));
                count++;
                added++;
            }
        }

        public void close()
        {
            Operator.this.close();
        }
    }

    /** A row of values compared by value, as a key of groups and distinct rows. */
    static final class RowKey
    {
        private final Object[] key;
        private final int hash;

        /**
         * Values are normalized by SqlColumn.keyOf and the hash is computed once. Arrays.equals
         * treats two nulls as equal, so null keys form one group or one distinct row.
         */
        RowKey(Object[] values)
        {
            key = new Object[values.length];
            for (int i = 0; i < values.length; i++)
                key[i] = SqlColumn.keyOf(values[i]);
            hash = Arrays.hashCode(key);
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof RowKey && Arrays.equals(key, ((RowKey) o).key);
        }

        @Override
        public int hashCode()
        {
            return hash;
        }
    }
}
