/*
 * Base type for a table in a FROM clause. It matches the table by alias or by qualified name,
 * keeps per-column usage flags and a locally gathered predicate, and classifies comparison
 * operators into the bound kinds that index selection uses. create picks the concrete subtype from
 * whether the table is a cloud table.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.Catalog.ColumnKey;
import java.util.ArrayList;

/**
 * represent a reference to a table in a FROM CLAUSE in our regularized tree.
 */
public abstract class TableRefNode extends Cursor
{
    static String revision = "$Revision: #5 $";

    /**
     * Bound kinds returned by classifyBound; IndexJoinNode uses a start bound for EQUALITY and
     * LOWER_BOUND and an end bound for EQUALITY and UPPER_BOUND.
     */
    static final int NONE = -1;
    static final int NO_BOUND = 0;
    static final int EQUALITY = 1;
    static final int LOWER_BOUND = 2;
    static final int UPPER_BOUND = 3;
    static final int OTHER_BOUND = 4;

    Node2 table;
    private String alias;
    
    /**
     * One flag per column of the table; markUsed sets them.
     */
    public boolean[] usedColumns;

    /**
     * Local predicate: each added expression is combined with the earlier ones under op 28.
     */
    Expression condition;

    TableRefNode(Node2 table, String alias, boolean outerJoin)
    {
        this.table = table;
        this.alias = alias;
        super.outerJoin = outerJoin;
        usedColumns = table.newUsedFlags();
    }

    static TableRefNode create(Node2 table, String alias, boolean outerJoin)
    {
        if (table.isCloud())
        {
            return new CloudTableCursor(table, alias, outerJoin);
        }
        return new Selection(table, alias, outerJoin);
    }


    /**
     * Maps op codes to bound kinds. Ops 21 and 34 give EQUALITY, 22 and 23 give LOWER_BOUND, 24
     * and 25 give UPPER_BOUND, and 26 and 27 give NO_BOUND; any other op gives NONE.
     */
    static int classifyBound(Expression e)
    {
        switch (e.getOp())
        {
        case 21:
        case 34:
            return EQUALITY;

        case 22:
        case 23:
            return LOWER_BOUND;

        case 24:
        case 25:
            return UPPER_BOUND;

        case 26:
        case 27:
            return NO_BOUND;

        case 30:
            // Op 30 gives NO_BOUND normally, but NONE when it is negated.
            return e.negated ? NONE : NO_BOUND;

        default:
            return NONE;
        }
    }

    /**
     * Stores a copy and releases the caller's expression, so the caller must not reuse it.
     */
    final void addPredicate(Expression e)
    {
        Expression copy = new Expression(e);
        if (condition == null)
        {
            condition = copy;
        }
        else
        {
            condition = new Expression(28, condition, copy);
        }
        e.release();
    }

    public String getAlias()
    {
        return alias == null ? table.getKey().name : alias;
    }

    public Node2 getTableDef()
    {
        return table;
    }

    final ColumnKey getDefinition()
    {
        return table.key;
    }

    /**
     * A null scope matches this table. Otherwise the scope must equal the alias, or the table name
     * when there is no alias. With no alias, database D and scope T also match when the table's
     * key has name T inside scope D. An aliased table matches nothing except its alias.
     */
    public ColumnKey findContext(String database, String scope)
    {
        if (scope == null)
            return table.key;

        String aliasName = (alias == null ? table.getKey().name : alias);
        
        if (aliasName.equals(scope))
            return table.key;

        if (alias != null)
            return null;

        if (database == null)
        {
            return null;
        }

        ColumnKey defn = table.getKey();
        
        if (database.equals(defn.scope.name) && scope.equals(defn.name))
        {
            return defn;
        }
        return null;
    }

    final SqlColumn getColumn(int index)
    {
        return table.getColumn(index);
    }

    final int getColumnCount()
    {
        return table.columnCount;
    }

    /**
     * Returns -1 when the scope does not name this table; otherwise the table's own index for the
     * column name.
     */
    final int findColumnIndex(String database, String scope, String colName)
    {
        ColumnKey c = this.findContext(database, scope);

        if (c != null)
        {
            return table.columnIndexOf(colName);
        }
        return -1;
    }

    abstract Row createRowSource()
        throws AdapterException;

    void init()
    {
        // NOP
    }

    final void positionAt(Connection2 c, int position)
        throws AdapterException
    {
        c.setPosition(table.getKey(), position);
    }

    final void markUsed(int index)
    {
        usedColumns[index] = true;
    }

    final void collectTables(ArrayList<Node2> accumulator)
    {
        accumulator.add(table);
    }

    /**
     * Only moves ownership of the given expressions to this node; it does not store them in
     * condition.
     */
    final void addPredicates(Expression[] filter, Expression j)
        throws AdapterException
    {
        // rebind local criteria to us
        
        for (Expression e : filter)
        {
            e.setOwner(this);
        }
        if (j != null)
        {
            j.setOwner(this);
        }
    }
}
