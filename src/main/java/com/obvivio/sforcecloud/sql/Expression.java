/*
 * Represents SQL expressions as trees of nodes keyed by an integer operator code, with operands in
 * left, right or list, and evaluates them against the current rows of the cursors that their
 * column nodes are bound to. Columns are first bound to FROM-list cursors by bindColumn, then
 * moved between cursors by setOwner and unbindCursor while joins are planned; collectEdges,
 * copyUnbound and the push-down tests read that binding. Evaluation follows SQL three-valued
 * logic, with null standing for unknown. Aggregates work in two phases: accumulate for each row
 * and finish for each group, after which evaluate reads the finished value from the session's
 * aggregateValues. The same nodes act as RowAccessor values for conditions pushed to an adapter,
 * evaluated in the statement's session.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.ForeignKeyRelation;
import com.obvivio.sforcecloud.adapter.metadata.SourceTable;
import com.obvivio.sforcecloud.adapter.query.RowAccessor;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.Catalog.ColumnKey;
import com.obvivio.sforcecloud.sql.lib.ItemIterator;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * A node of an SQL expression: value, column, subquery, parameter,
 * function, arithmetic, comparison, logic or aggregate. It evaluates over
 * the current rows of its cursors with three-valued logic, and is the value
 * side (RowAccessor) of the conditions pushed to an adapter.
 */
public class Expression implements RowAccessor
{
    /**
     * Operator codes kept in op. COUNT through MAX must stay a contiguous range, because
     * isAggregate, collectAggregates and collectColumns test op >= COUNT && op <= MAX, and toSql
     * indexes its name array by op - COUNT.
     */
    static final int VALUE = 1;
    static final int COLUMN = 2;
    static final int QUERY = 3;
    static final int TRUE = 4;
    static final int FALSE = -4;
    static final int VALUELIST = 5;
    static final int FUNCTION = 7;
    static final int PARAM = 9;
    static final int ADD = 11;
    static final int SUBTRACT = 12;
    static final int MULTIPLY = 13;
    static final int DIVIDE = 14;
    static final int CONCAT = 15;
    static final int NEGATE = 16;
    static final int NOT = 20;
    static final int EQUAL = 21;
    static final int BIGGER_EQUAL = 22;
    static final int BIGGER = 23;
    static final int SMALLER = 24;
    static final int SMALLER_EQUAL = 25;
    static final int NOT_EQUAL = 26;
    static final int LIKE = 27;
    static final int AND = 28;
    static final int OR = 29;
    static final int IN = 30;
    static final int IS_NULL = 34;
    static final int COUNT = 40;
    static final int SUM = 41;
    static final int AVG = 42;
    static final int MIN = 43;
    static final int MAX = 44;
    static final int SEQUENCE = 71;
    static final int VIEW = 115;

    /**
     * Not fixed after construction: release rewrites it to TRUE and reverse swaps the ordering
     * comparisons.
     */
    private int op;
    private Expression left;
    private Expression right;
    /**
     * The constant of a VALUE node, or the bound value of a PARAM node; evaluate returns it
     * unchanged in both cases.
     */
    Object value;
    /**
     * Operands of VALUELIST and FUNCTION nodes; for a function, the SqlFunction is built over this
     * same array, which is why deepCopy rebuilds functionInfo.
     */
    Expression[] list;
    /**
     * Read by LIKE, IS_NULL and IN to give NOT LIKE, IS NOT NULL and NOT IN, and by toSql to print
     * them.
     */
    boolean negated;

    // placement of conditions
    boolean outerOnly;
    /**
     * For a COLUMN node, the cursor whose current row is read; columnIndex indexes that cursor,
     * and after setOwner it may differ from baseIndex.
     */
    Cursor owner;
    /**
     * Placement flags; combine sets each one on an AND when either conjunct has it.
     */
    boolean deferred;
    /**
     * setOwner recomputes this flag, and it stays set only while the tree still reads more than
     * one cursor.
     */
    boolean copyable;

    /**
     * The subquery of a QUERY node; its constant flag decides whether the node counts as simple
     * and whether it counts as an outer reference.
     */
    QueryBlock valueInfo;
    SqlFunction functionInfo;
    TableSource source;
    char escape = '\\';

    // column references
    String schemaName;
    String tableName;
    String columnName;
    TableRefNode tableRef;
    /**
     * The column's index in its own table cursor, -1 until bindColumn; unbindCursor restores
     * columnIndex from it.
     */
    int baseIndex = -1;
    int columnIndex = -1;
    String alias;

    /**
     * Types.NULL means not yet known; getDataType derives the type on its first call and caches it
     * here.
     */
    int dataType = Types.NULL;
    int paramIndex = -1;
    boolean distinct;
    /**
     * Index of the aggregate's finished value in the session's aggregateValues array.
     */
    int aggIndex = -1;
    /**
     * When 0 or more and the session has groupValues, evaluate takes the column from the current
     * group instead of the cursor.
     */
    int groupSlot = -1;

    /**
     * Only the operator and operands are set; indexes stay -1, escape stays backslash and the type
     * stays Types.NULL.
     */
    Expression(int op, Expression left, Expression right)
    {
        this.op = op;
        this.left = left;
        this.right = right;
    }

    /** A copy of the node; its operands are shared. */
    Expression(Expression e)
    {
        // Shallow: left, right and list are the same objects as in e, so a change made through the
        // operands of either node shows in both. deepCopy replaces them.
        op = e.op;
        left = e.left;
        right = e.right;
        value = e.value;
        list = e.list;
        negated = e.negated;
        outerOnly = e.outerOnly;
        owner = e.owner;
        deferred = e.deferred;
        copyable = e.copyable;
        valueInfo = e.valueInfo;
        functionInfo = e.functionInfo;
        source = e.source;
        escape = e.escape;
        schemaName = e.schemaName;
        tableName = e.tableName;
        columnName = e.columnName;
        tableRef = e.tableRef;
        baseIndex = e.baseIndex;
        columnIndex = e.columnIndex;
        alias = e.alias;
        dataType = e.dataType;
        paramIndex = e.paramIndex;
        distinct = e.distinct;
        aggIndex = e.aggIndex;
        groupSlot = e.groupSlot;
    }

    /**
     * A non-null value given Types.NULL takes its type from the value itself; a null value keeps
     * the given type, so value(null, Types.INTEGER) is a typed NULL.
     */
    static Expression value(Object v, int type)
    {
        Expression e = new Expression(VALUE, null, null);
        e.value = v;
        e.dataType = v == null ? type : type == Types.NULL ? SqlColumn.typeOf(v) : type;
        return e;
    }

    /**
     * Built unbound: owner is null and the indexes are -1 until bindColumn.
     */
    static Expression column(String schema, String table, String name)
    {
        Expression e = new Expression(COLUMN, null, null);
        e.schemaName = schema;
        e.tableName = table;
        e.columnName = name;
        return e;
    }

    final int getOp()
    {
        return op;
    }

    final Expression getLeft()
    {
        return left;
    }

    final Expression getRight()
    {
        return right;
    }

    final void setLeft(Expression e)
    {
        left = e;
    }

    final void setRight(Expression e)
    {
        right = e;
    }

    /** Turns the node into TRUE: its condition was taken over elsewhere. */
    final void release()
    {
        // The node object stays in place, so parents that point at it now see TRUE, which leaves
        // an enclosing AND unchanged under three-valued logic.
        op = TRUE;
        left = right = null;
        list = null;
        value = null;
        valueInfo = null;
        functionInfo = null;
        negated = false;
    }

    /**
     * A copy of the condition without the conjuncts that read more than one
     * cursor: what is left binds only the cursor that holds it.
     */
    final Expression copyUnbound()
    {
        // Each conjunct is kept or dropped on its own, and combine skips the dropped (null)
        // halves; e.g. a.x = 1 AND a.y = b.y copies to just a.x = 1.
        if (op == AND)
            return combine(left.copyUnbound(), right.copyUnbound());
        // Any other node, OR included, is kept whole only if its columns and correlated subqueries
        // use at most one cursor, and is dropped (null) otherwise.
        ArrayList<Cursor> used = new ArrayList<Cursor>();
        collectCursors(used);
        return used.size() > 1 ? null : deepCopy();
    }

    private Expression deepCopy()
    {
        // Left, right and list are copied recursively; valueInfo, source, owner and tableRef stay
        // shared with the original.
        Expression e = new Expression(this);
        if (left != null)
            e.left = left.deepCopy();
        if (right != null)
            e.right = right.deepCopy();
        if (list != null)
        {
            e.list = new Expression[list.length];
            for (int i = 0; i < list.length; i++)
                e.list[i] = list[i].deepCopy();
            // The new SqlFunction is built over the copied list so that it evaluates the copied
            // arguments and not the original's.
            if (functionInfo != null)
                e.functionInfo = new SqlFunction(functionInfo.id, functionInfo.name, e.list);
        }
        return e;
    }

    /** a AND b, either may be null. */
    static Expression combine(Expression a, Expression b)
    {
        if (a == null)
            return b;
        if (b == null)
            return a;
        Expression e = new Expression(AND, a, b);
        e.deferred = a.deferred || b.deferred;
        e.copyable = a.copyable || b.copyable;
        return e;
    }

    /** The operator code an adapter filter uses for a comparison operator. */
    static int invert(int op)
    {
        return op == IS_NULL ? 31 : op;
    }

    /** The comparison with its operands exchanged. */
    final void reverse()
    {
        // Exchanging the operands needs the ordering operators flipped, so a < b becomes b > a;
        // EQUAL, NOT_EQUAL and every other operator keep their code.
        Expression t = left;
        left = right;
        right = t;
        switch (op)
        {
        case BIGGER_EQUAL:
            op = SMALLER_EQUAL;
            break;
        case BIGGER:
            op = SMALLER;
            break;
        case SMALLER:
            op = BIGGER;
            break;
        case SMALLER_EQUAL:
            op = BIGGER_EQUAL;
            break;
        default:
            break;
        }
    }

    // ---- binding to cursors

    final int getColumnIndex()
    {
        return columnIndex;
    }

    final Cursor getCursor()
    {
        return owner;
    }

    final TableRefNode getTableRef()
    {
        // Non-column nodes give null even if tableRef happens to be set.
        return op == COLUMN ? tableRef : null;
    }

    /** Binds the column to a cursor of the FROM list. */
    final void bindColumn(TableRefNode ref, int index)
    {
        // owner and tableRef become the same cursor and both indexes become index. The names are
        // overwritten from the table definition, with tableName set to the reference's alias,
        // which toSql prints and later findColumnIndex lookups use.
        tableRef = ref;
        owner = ref;
        baseIndex = columnIndex = index;
        Node2 t = ref.getTableDef();
        schemaName = t.key.scope == null ? null : t.key.scope.name;
        tableName = ref.getAlias();
        SqlColumn c = t.getColumn(index);
        columnName = c.getName();
        dataType = c.type;
        ref.markUsed(index);
    }

    /** Whether cursor c gives this column: it reads from c or c can find it by name. */
    final boolean readFrom(Cursor c)
    {
        // Either c already owns the column, or c finds it by schema, alias and column name.
        return owner == c || c.findColumnIndex(schemaName, tableName, columnName) >= 0;
    }

    /** Moves to cursor c the columns c can give (c replaced the cursors they read from). */
    final void setOwner(Cursor c)
    {
        if (op == COLUMN)
        {
            if (owner != c)
            {
                // If c has no such column the node keeps its cursor, so c may take over only part
                // of a tree.
                int i = c.findColumnIndex(schemaName, tableName, columnName);
                if (i >= 0)
                {
                    owner = c;
                    columnIndex = i;
                }
            }
            return;
        }
        // For a non-column node, an owner that is a table reference moves to c when c finds a
        // context for that table's scope name and alias.
        if (owner instanceof TableRefNode && owner != c
            && c.findContext(((TableRefNode) owner).getTableDef().key.scope == null ? null
                : ((TableRefNode) owner).getTableDef().key.scope.name, ((TableRefNode) owner).getAlias()) != null)
            owner = c;
        // Recurses into the operands, the list and the subquery, so every column in the tree gets
        // the same chance to move.
        if (left != null)
            left.setOwner(c);
        if (right != null)
            right.setOwner(c);
        if (list != null)
            for (Expression e : list)
                e.setOwner(c);
        if (valueInfo != null)
            valueInfo.setOwner(c);
        // After the move the condition may read a single cursor; copyable stays set only while
        // more than one cursor is still used.
        if (copyable)
        {
            ArrayList<Cursor> used = new ArrayList<Cursor>();
            collectCursors(used);
            copyable = used.size() > 1;
        }
    }

    /** Moves columns read from cursor c back to their own table cursor. */
    final void unbindCursor(Cursor c)
    {
        if (op == COLUMN)
        {
            // Only columns that were moved to c go back; a column never bound by bindColumn
            // (tableRef null) is left as it is. Subqueries are not visited.
            if (owner == c && tableRef != null)
            {
                owner = tableRef;
                columnIndex = baseIndex;
            }
            return;
        }
        if (left != null)
            left.unbindCursor(c);
        if (right != null)
            right.unbindCursor(c);
        if (list != null)
            for (Expression e : list)
                e.unbindCursor(c);
    }

    /** True if a column of the tree is not given by cursor c. */
    final boolean referencesOther(Cursor c)
    {
        // A null cursor counts every column as coming from another cursor.
        if (op == COLUMN)
            return c == null || !readFrom(c);
        if (left != null && left.referencesOther(c) || right != null && right.referencesOther(c))
            return true;
        if (list != null)
            for (Expression e : list)
                if (e.referencesOther(c))
                    return true;
        // A subquery that is not constant counts as an outer reference even when no column of this
        // tree is.
        return valueInfo != null && !valueInfo.constant;
    }

    /** Adds the cursors the tree's columns read from. */
    final void collectCursors(ArrayList<Cursor> into)
    {
        if (op == COLUMN)
        {
            // Duplicates are skipped, so the list's size counts distinct cursors, which
            // copyUnbound and setOwner compare with 1.
            if (owner != null && !into.contains(owner))
                into.add(owner);
            return;
        }
        if (left != null)
            left.collectCursors(into);
        if (right != null)
            right.collectCursors(into);
        if (list != null)
            for (Expression e : list)
                e.collectCursors(into);
        // A subquery contributes the outer cursors it reports, not its own tables.
        if (valueInfo != null)
            valueInfo.collectOuterCursors(into);
    }

    /**
     * Adds the join edges of this condition as seen from cursor self. Kind 1:
     * equalities that follow a foreign key between two cloud tables; kind 2:
     * any reference to another cursor.
     */
    final void collectEdges(Connection2 c, ArrayList<ColumnSource> edges, Cursor self, int kind)
    {
        // Only ANDs are walked through; an OR is handled as one condition, which kind 1 always
        // rejects.
        if (op == AND)
        {
            if (left != null)
                left.collectEdges(c, edges, self, kind);
            if (right != null)
                right.collectEdges(c, edges, self, kind);
            return;
        }
        if (kind == 1)
        {
            // Only column = column qualifies. mine is the side that self gives, and the other side
            // must come from a different cloud table cursor; if self gives both sides, no edge is
            // added.
            if (op != EQUAL || left.op != COLUMN || right.op != COLUMN)
                return;
            Expression mine = left.readFrom(self) ? left : right.readFrom(self) ? right : null;
            Expression other = mine == left ? right : left;
            if (mine == null || other.readFrom(self) || !(mine.owner instanceof CloudTableCursor)
                || !(other.owner instanceof CloudTableCursor))
                return;
            CloudTableCursor a = (CloudTableCursor) mine.owner, b = (CloudTableCursor) other.owner;
            // Metadata columns are looked up by baseIndex, the index in each table's own cursor,
            // because columnIndex may point into a cursor that took the column over.
            ColumnMapping ca = a.metadataTable.getColumn(mine.baseIndex), cb = b.metadataTable.getColumn(other.baseIndex);
            // The foreign key is tried first on self's side, then on the other side. The
            // ColumnSource receives the foreign-key cursor third and the key cursor fourth, e.g.
            // child.parent_id = parent.id seen from child gives (self, parent, child, parent,
            // rel).
            ForeignKeyRelation rel = relation(a.metadataTable, ca, cb);
            if (rel != null)
                edges.add(new ColumnSource(self, b, a, b, rel));
            else if ((rel = relation(b.metadataTable, cb, ca)) != null)
                edges.add(new ColumnSource(self, b, b, a, rel));
            return;
        }
        // Each cursor the condition uses becomes an edge from self unless one of its columns can
        // also be given by self. Self itself never becomes an edge. Cursors that only subqueries
        // use always become edges, since collect does not enter subqueries.
        ArrayList<Cursor> used = new ArrayList<Cursor>();
        collectCursors(used);
        ArrayList<Expression> columns = new ArrayList<Expression>();
        collect(COLUMN, columns);
        for (Cursor u : used)
        {
            boolean outside = u != self;
            for (Expression col : columns)
                if (col.owner == u && col.readFrom(self))
                    outside = false;
            if (outside)
                edges.add(new ColumnSource(self, u, null, null, null));
        }
    }

    private static ForeignKeyRelation relation(SourceTable fkTable, ColumnMapping fk, ColumnMapping pk)
    {
        // The relation counts only when the foreign key of fk points at exactly the pk mapping (a
        // reference comparison); otherwise the result is null.
        ForeignKeyRelation rel = fkTable.getAdapter().findRelationByColumn(fk);
        return rel != null && rel.getPrimaryKeyColumn() == pk ? rel : null;
    }

    // ---- classification for push-down

    /** A value that is fixed while one table is scanned: no comparison, logic or aggregate. */
    final boolean isSimple()
    {
        // e.g. a.x + 1 is simple and a.x > 1 is not; lists and functions need every element to be
        // simple, and a subquery must be constant.
        switch (op)
        {
        case VALUE: case PARAM: case TRUE: case FALSE: case COLUMN:
            return true;
        case QUERY:
            return valueInfo.constant;
        case VALUELIST: case FUNCTION:
            for (Expression e : list)
                if (!e.isSimple())
                    return false;
            return true;
        case ADD: case SUBTRACT: case MULTIPLY: case DIVIDE: case CONCAT: case NEGATE:
            return left.isSimple() && (right == null || right.isSimple());
        default:
            return false;
        }
    }

    /** A condition of an inner join or a correlation that reads a cursor outside the table (an outer reference). */
    final boolean isOuterClause()
    {
        // The left operand must be a bound column. The clause is outer when some other part of it
        // is not given by that column's table cursor, unless it is marked outerOnly.
        return !outerOnly && left != null && left.tableRef != null && referencesOther(left.tableRef);
    }

    /** For a function: whether it is of the given kind (9 today, 42 now, 7 any other). */
    final boolean isKind(int kind)
    {
        // Non-function nodes are never of any kind.
        return op == FUNCTION && functionInfo.kind == kind;
    }

    final boolean isAggregate()
    {
        // Operands and lists are searched, but subqueries are not, so an aggregate inside a
        // subquery does not count.
        if (op >= COUNT && op <= MAX)
            return true;
        if (left != null && left.isAggregate() || right != null && right.isAggregate())
            return true;
        if (list != null)
            for (Expression e : list)
                if (e.isAggregate())
                    return true;
        return false;
    }

    final char getEscapeChar()
    {
        return escape;
    }

    // ---- evaluation

    final boolean isTrue(Connection2 c) throws AdapterException
    {
        // Both unknown (null) and FALSE give false, which is what a filter needs.
        return Boolean.TRUE.equals(evaluate(c));
    }

    Object evaluate(Connection2 c) throws AdapterException
    {
        switch (op)
        {
        case VALUE:
            return value;
        case TRUE:
            return Boolean.TRUE;
        case FALSE:
            return Boolean.FALSE;
        case PARAM:
            return value;
        case COLUMN:
            // Inside a grouped result the column takes the value of the current group, not the
            // cursor's current row.
            if (groupSlot >= 0 && c != null && c.groupValues != null)
                return c.groupValues[groupSlot];
            // Reads the owning cursor's current row, so the cursor must be positioned on a row
            // first.
            return owner.getValue(columnIndex);
        case QUERY:
            return valueInfo.getScalar(c);
        case FUNCTION:
            return functionInfo.evaluate(c);
        case NEGATE:
        {
            Object v = left.evaluate(c);
            // Computed as 0 - v, so the result type follows SqlColumn.arithmetic for an Integer
            // and v.
            return v == null ? null : SqlColumn.arithmetic(SUBTRACT, Integer.valueOf(0), v);
        }
        case ADD: case SUBTRACT: case MULTIPLY: case DIVIDE:
            // Null operands are passed on, so their handling is up to SqlColumn.arithmetic.
            return SqlColumn.arithmetic(op, left.evaluate(c), right.evaluate(c));
        case CONCAT:
        {
            Object a = left.evaluate(c), b = right.evaluate(c);
            // e.g. 'a' || NULL is NULL; otherwise both sides are converted to VARCHAR and joined.
            if (a == null || b == null)
                return null;
            return (String) SqlColumn.convert(a, Types.VARCHAR) + SqlColumn.convert(b, Types.VARCHAR);
        }
        case NOT:
        {
            Object v = left.evaluate(c);
            return v == null ? null : Boolean.valueOf(!((Boolean) SqlColumn.convert(v, Types.BOOLEAN)).booleanValue());
        }
        case AND:
        {
            // FALSE wins from either side and a FALSE on the left skips the right; otherwise any
            // unknown gives null, e.g. NULL AND FALSE is FALSE and NULL AND TRUE is null.
            Boolean a = bool(left.evaluate(c));
            if (Boolean.FALSE.equals(a))
                return Boolean.FALSE;
            Boolean b = bool(right.evaluate(c));
            if (Boolean.FALSE.equals(b))
                return Boolean.FALSE;
            return a == null || b == null ? null : Boolean.TRUE;
        }
        case OR:
        {
            // The mirror of AND: TRUE wins, so NULL OR TRUE is TRUE and NULL OR FALSE is null.
            Boolean a = bool(left.evaluate(c));
            if (Boolean.TRUE.equals(a))
                return Boolean.TRUE;
            Boolean b = bool(right.evaluate(c));
            if (Boolean.TRUE.equals(b))
                return Boolean.TRUE;
            return a == null || b == null ? null : Boolean.FALSE;
        }
        case EQUAL: case BIGGER_EQUAL: case BIGGER: case SMALLER: case SMALLER_EQUAL: case NOT_EQUAL:
        {
            Object a = left.evaluate(c), b = right.evaluate(c);
            // A comparison with NULL is unknown, even NULL = NULL.
            if (a == null || b == null)
                return null;
            // Only the sign of r is used: e.g. compare(3, 5) < 0 makes 3 < 5 TRUE and 3 >= 5
            // FALSE.
            int r = SqlColumn.compare(a, b);
            boolean t;
            switch (op)
            {
            case EQUAL:
                t = r == 0;
                break;
            case BIGGER_EQUAL:
                t = r >= 0;
                break;
            case BIGGER:
                t = r > 0;
                break;
            case SMALLER:
                t = r < 0;
                break;
            case SMALLER_EQUAL:
                t = r <= 0;
                break;
            default:
                // Reached only by NOT_EQUAL, the one remaining operator of the outer case.
                t = r != 0;
                break;
            }
            return Boolean.valueOf(t);
        }
        case LIKE:
        {
            Object a = left.evaluate(c), b = right.evaluate(c);
            if (a == null || b == null)
                return null;
            boolean m = like((String) SqlColumn.convert(a, Types.VARCHAR), (String) SqlColumn.convert(b, Types.VARCHAR), escape);
            // negated flips the match, which gives NOT LIKE; a NULL on either side stays unknown
            // in both forms.
            return Boolean.valueOf(m != negated);
        }
        case IS_NULL:
            // Never unknown: NULL IS NULL is TRUE.
            return Boolean.valueOf((left.evaluate(c) == null) != negated);
        case IN:
            return in(c);
        case COUNT: case SUM: case AVG: case MIN: case MAX:
            // An aggregate can be read only once the session holds finished aggregate values;
            // otherwise an error naming the column is raised.
            ErrorCodes.check(c != null && c.aggregateValues != null, 13, columnName);
            return c.aggregateValues[aggIndex];
        default:
            // VALUELIST, SEQUENCE, VIEW and every other code not listed above fail here.
            throw ErrorCodes.create(73);
        }
    }

    private static Boolean bool(Object v) throws AdapterException
    {
        // Keeps null as unknown and converts any other value to Boolean.
        return v == null ? null : (Boolean) SqlColumn.convert(v, Types.BOOLEAN);
    }

    /**
     * A NULL in the list makes a miss unknown: x IN (1, NULL) is TRUE for x = 1 and null for x =
     * 2, and x NOT IN (1, NULL) is FALSE for x = 1 and null for x = 2.
     */
    private Object in(Connection2 c) throws AdapterException
    {
        Object a = left.evaluate(c);
        if (a == null)
            return null;
        boolean sawNull = false;
        // A subquery's values are fetched all at once, while list elements are evaluated one by
        // one and the loop stops at the first match.
        Object[] values = right.op == QUERY ? right.valueInfo.getValues(c) : null;
        int n = values != null ? values.length : right.list.length;
        for (int i = 0; i < n; i++)
        {
            Object v = values != null ? values[i] : right.list[i].evaluate(c);
            if (v == null)
                sawNull = true;
            else if (SqlColumn.compare(a, v) == 0)
                return Boolean.valueOf(!negated);
        }
        return sawNull ? null : Boolean.valueOf(negated);
    }

    /** SQL LIKE: % any run, _ one character, the escape character quotes the next one. */
    static boolean like(String s, String pattern, char escape)
    {
        return like(s, 0, pattern, 0, escape);
    }

    /**
     * Matching runs left to right and only % branches. An escape as the last pattern character has
     * nothing to quote and is matched as itself. e.g. "abc" LIKE "a%c": after 'a', the rest "c" is
     * tried at k = 1 ('b' fails) and at k = 2, which matches.
     */
    private static boolean like(String s, int si, String p, int pi, char escape)
    {
        while (pi < p.length())
        {
            char ch = p.charAt(pi);
            if (ch == escape && pi + 1 < p.length())
            {
                if (si >= s.length() || s.charAt(si) != p.charAt(pi + 1))
                    return false;
                si++;
                pi += 2;
            }
            else if (ch == '%')
            {
                // A run of % acts like one %, and a trailing run matches any rest of s, including
                // an empty one.
                while (pi < p.length() && p.charAt(pi) == '%')
                    pi++;
                if (pi == p.length())
                    return true;
                // k runs up to s.length() so that % can also match all of the remaining string.
                for (int k = si; k <= s.length(); k++)
                    if (like(s, k, p, pi, escape))
                        return true;
                return false;
            }
            else
            {
                if (si >= s.length() || ch != '_' && s.charAt(si) != ch)
                    return false;
                si++;
                pi++;
            }
        }
        // The string must be used up: "abc" LIKE "ab" is false.
        return si == s.length();
    }

    // ---- aggregates

    /** Adds the row's argument to the running state of this aggregate. */
    final Object accumulate(Connection2 c, Object state) throws AdapterException
    {
        // COUNT(*) has no argument and counts TRUE for each row; null arguments are skipped, so
        // COUNT(x) counts only non-null values.
        Object v = left == null ? Boolean.TRUE : left.evaluate(c);
        if (v == null)
            return state;
        // With DISTINCT the state is the pair {inner state, set of seen keys}; a value whose key
        // was already seen leaves the state unchanged.
        if (distinct)
        {
            @SuppressWarnings("unchecked")
            HashSet<Object> seen = (HashSet<Object>) (state instanceof Object[] ? ((Object[]) state)[1] : null);
            if (seen == null)
                seen = new HashSet<Object>();
            if (!seen.add(SqlColumn.keyOf(v)))
                return state;
            Object inner = state instanceof Object[] ? ((Object[]) state)[0] : null;
            // The pair is a new array on each call, while step advances the inner state.
            return new Object[] { step(inner, v), seen };
        }
        return step(state, v);
    }

    private Object step(Object state, Object v) throws AdapterException
    {
        switch (op)
        {
        case COUNT:
            // The first row starts at 1 from a null state.
            return Long.valueOf(state == null ? 1 : ((Long) state).longValue() + 1);
        case SUM:
            return state == null ? v : SqlColumn.arithmetic(ADD, state, v);
        case AVG:
        {
            // The AVG state is {sum, count}, created on the first value and updated in place
            // afterwards.
            Object[] s = state == null ? new Object[] { null, Long.valueOf(0) } : (Object[]) state;
            s[0] = s[0] == null ? v : SqlColumn.arithmetic(ADD, s[0], v);
            s[1] = Long.valueOf(((Long) s[1]).longValue() + 1);
            return s;
        }
        case MIN:
            // Ties keep the earlier value; the default branch below serves MAX.
            return state == null || SqlColumn.compare(v, state) < 0 ? v : state;
        default:
            return state == null || SqlColumn.compare(v, state) > 0 ? v : state;
        }
    }

    /** The value of the aggregate for its final state. */
    final Object finish(Object state) throws AdapterException
    {
        // A DISTINCT pair is unwrapped to its inner state before the operator-specific finish.
        if (distinct && state instanceof Object[] && ((Object[]) state).length == 2 && ((Object[]) state)[1] instanceof HashSet)
            state = ((Object[]) state)[0];
        switch (op)
        {
        case COUNT:
            // With no rows COUNT gives 0, while SUM, MIN, MAX and AVG give null.
            return Long.valueOf(state == null ? 0 : ((Long) state).longValue());
        case AVG:
        {
            if (state == null)
                return null;
            Object[] s = (Object[]) state;
            Object sum = s[0];
            // A DOUBLE average divides in double; otherwise the sum is converted to DECIMAL and
            // divided by the count as a BigDecimal, e.g. sum 7 over 2 rows divides 7 by 2.
            if (dataType == Types.DOUBLE)
                return Double.valueOf(((Number) SqlColumn.convert(sum, Types.DOUBLE)).doubleValue() / ((Long) s[1]).longValue());
            return SqlColumn.arithmetic(DIVIDE, SqlColumn.convert(sum, Types.DECIMAL), BigDecimal.valueOf(((Long) s[1]).longValue()));
        }
        default:
            return state;
        }
    }

    /** Collects the aggregate nodes of the tree. */
    final void collectAggregates(ArrayList<Expression> into)
    {
        // An aggregate's argument is not searched, and neither are subqueries.
        if (op >= COUNT && op <= MAX)
        {
            into.add(this);
            return;
        }
        if (left != null)
            left.collectAggregates(into);
        if (right != null)
            right.collectAggregates(into);
        if (list != null)
            for (Expression e : list)
                e.collectAggregates(into);
    }

    /** Collects the column nodes outside aggregates and subqueries. */
    final void collectColumns(ArrayList<Expression> into)
    {
        if (op == COLUMN)
        {
            into.add(this);
            return;
        }
        // Columns inside aggregate arguments are left out, since they are read row by row during
        // accumulation, not per group.
        if (op >= COUNT && op <= MAX)
            return;
        if (left != null)
            left.collectColumns(into);
        if (right != null)
            right.collectColumns(into);
        if (list != null)
            for (Expression e : list)
                e.collectColumns(into);
    }

    /** Collects the nodes of the tree with the given operator. */
    final void collect(int opType, ArrayList<Expression> into)
    {
        // Matching nodes are added and their subtrees still searched, so nested ANDs are all
        // collected, outer ones first.
        if (op == opType)
            into.add(this);
        if (left != null)
            left.collect(opType, into);
        if (right != null)
            right.collect(opType, into);
        if (list != null)
            for (Expression e : list)
                e.collect(opType, into);
    }

    // ---- types

    /** The SQL type of the expression's value. */
    final int getDataType()
    {
        // The cached or preset type wins; for COLUMN, VALUE and PARAM nodes without one,
        // Types.NULL is returned as is.
        if (dataType != Types.NULL)
            return dataType;
        switch (op)
        {
        case COLUMN: case VALUE: case PARAM:
            return dataType;
        case QUERY:
            return dataType = valueInfo.getType();
        case FUNCTION:
            return dataType = functionInfo.getType();
        case ADD: case SUBTRACT: case MULTIPLY: case DIVIDE:
            // Derived from both operand types through SqlColumn.numericType and cached, like the
            // other cases below.
            return dataType = SqlColumn.numericType(left.getDataType(), right.getDataType());
        case NEGATE:
            return dataType = left.getDataType();
        case CONCAT:
            return dataType = Types.VARCHAR;
        case COUNT:
            return dataType = Types.BIGINT;
        case AVG:
        {
            int t = left.getDataType();
            // Floating arguments average to DOUBLE and all others to DECIMAL, which finish relies
            // on to pick the division.
            return dataType = t == Types.DOUBLE || t == Types.FLOAT || t == Types.REAL ? Types.DOUBLE : Types.DECIMAL;
        }
        case SUM:
        {
            int t = left.getDataType();
            // Small integers widen to BIGINT, e.g. SUM of an INTEGER column is BIGINT; other
            // numbers use numericType(t, t), and non-numbers give DECIMAL.
            return dataType = t == Types.INTEGER || t == Types.SMALLINT || t == Types.TINYINT ? Types.BIGINT
                : SqlColumn.isNumber(t) ? SqlColumn.numericType(t, t) : Types.DECIMAL;
        }
        case MIN: case MAX:
            return dataType = left.getDataType();
        default:
            // Comparisons, logic, LIKE, IN and IS NULL are BOOLEAN, as is any other code not
            // listed.
            return dataType = Types.BOOLEAN;
        }
    }

    // ---- names

    final String getAlias()
    {
        // Columns fall back to their name; other nodes without an alias have none.
        return alias != null ? alias : op == COLUMN ? columnName : null;
    }

    /** The key of the table of a column. */
    final ColumnKey getColumnKey()
    {
        // Null for anything not bound by bindColumn.
        return tableRef == null ? null : tableRef.getTableDef().key;
    }

    final String describe(Connection2 c)
    {
        return toSql();
    }

    final String toSql()
    {
        switch (op)
        {
        case VALUE:
            return SqlColumn.toLiteral(value);
        case COLUMN:
            // After bindColumn the qualifier is the table reference's alias.
            return tableName == null ? columnName : tableName + '.' + columnName;
        case TRUE:
            return "TRUE";
        case FALSE:
            return "FALSE";
        case PARAM:
            return "?";
        case QUERY:
            return "(SELECT ...)";
        case VALUELIST:
        {
            StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < list.length; i++)
                sb.append(i == 0 ? "" : ", ").append(list[i].toSql());
            return sb.append(')').toString();
        }
        case FUNCTION:
            return functionInfo.toSql();
        case NEGATE:
            return "-" + left.toSql();
        case NOT:
            return "NOT (" + left.toSql() + ")";
        case IS_NULL:
            return left.toSql() + (negated ? " IS NOT NULL" : " IS NULL");
        case COUNT: case SUM: case AVG: case MIN: case MAX:
            // The name is picked by op - COUNT, so COUNT gives index 0 and MAX gives index 4.
            return new String[] { "COUNT", "SUM", "AVG", "MIN", "MAX" }[op - COUNT] + '(' + (distinct ? "DISTINCT " : "")
                + (left == null ? "*" : left.toSql()) + ')';
        default:
            String sym;
            switch (op)
            {
            case ADD: sym = " + "; break;
            case SUBTRACT: sym = " - "; break;
            case MULTIPLY: sym = " * "; break;
            case DIVIDE: sym = " / "; break;
            case CONCAT: sym = " || "; break;
            case EQUAL: sym = " = "; break;
            case BIGGER_EQUAL: sym = " >= "; break;
            case BIGGER: sym = " > "; break;
            case SMALLER: sym = " < "; break;
            case SMALLER_EQUAL: sym = " <= "; break;
            case NOT_EQUAL: sym = " <> "; break;
            case LIKE: sym = negated ? " NOT LIKE " : " LIKE "; break;
            case AND: sym = " AND "; break;
            case OR: sym = " OR "; break;
            case IN: sym = negated ? " NOT IN " : " IN "; break;
            default: sym = " ? "; break;
            }
            // Binary nodes are always parenthesized, e.g. ((a.x + 1) > 2), so the text never
            // depends on operator precedence.
            return '(' + left.toSql() + sym + right.toSql() + ')';
        }
    }

    // ---- RowAccessor: the value side of a pushed condition

    /** The session a pushed condition is evaluated in: subqueries on its right side run there. */
    private static Connection2 sessionOf(Statement2 statement)
    {
        // The statement's SQL connection is cast to this engine's session type; with no statement,
        // evaluation runs with a null session.
        return statement == null ? null : (Connection2) statement.getSqlConnection();
    }

    public Object getValue(Statement2 statement, int type) throws AdapterException
    {
        // The value is converted to the type the adapter asks for.
        return SqlColumn.convert(evaluate(sessionOf(statement)), type);
    }

    public Object getNextValue(Statement2 statement) throws AdapterException
    {
        return evaluate(sessionOf(statement));
    }

    public int getCount()
    {
        // A value list counts its elements; any other node counts as a single value.
        return op == VALUELIST ? list.length : 1;
    }

    public Object[] getRow(Statement2 statement, int type) throws AdapterException
    {
        // Each element of the raw row is converted to the one requested type.
        Object[] raw = getNextRow(statement);
        Object[] row = new Object[raw.length];
        for (int i = 0; i < raw.length; i++)
            row[i] = SqlColumn.convert(raw[i], type);
        return row;
    }

    public Object[] getNextRow(Statement2 statement) throws AdapterException
    {
        Connection2 c = sessionOf(statement);
        if (op == QUERY) // the keys sent: a NULL matches no row, a key twice would bring its row twice
            return java.util.Arrays.stream(valueInfo.getValues(c)).filter(java.util.Objects::nonNull).distinct().toArray();
        // A single value comes back as a one-element row.
        if (op != VALUELIST)
            return new Object[] { evaluate(c) };
        Object[] row = new Object[list.length];
        for (int i = 0; i < list.length; i++)
            row[i] = list[i].evaluate(c);
        return row;
    }

    /** Whether the value is the function of the given kind (9 today, 42 now), which adapters write as a literal. */
    public boolean isNull(int kind)
    {
        return isKind(kind);
    }

    /**
     * Collects the expressions with a given operator from the blocks of a
     * compiled query.
     */
    static final class Collector
    {
        /**
         * Results accumulate across calls to collect and are never cleared, so the iterator yields
         * everything gathered so far.
         */
        private final ArrayList<Expression> found = new ArrayList<Expression>();

        void collect(Operator operator, int opType)
        {
            for (Expression e : operator.allExpressions())
                e.collect(opType, found);
        }

        ItemIterator iterator()
        {
            return new ItemIterator()
            {
                private int i;

                // Iterates over found in collection order, with the index kept in i.
                public boolean hasNext()
                {
                    return i < found.size();
                }

                public Object next()
                {
                    return found.get(i++);
                }

                public int nextInt()
                {
                    return i++;
                }
            };
        }
    }
}
