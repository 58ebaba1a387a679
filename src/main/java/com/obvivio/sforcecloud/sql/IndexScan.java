/*
 * Keeps one index's rows in a self-balancing (AVL) binary tree whose nodes are the rows' own Cell
 * objects, one cell per index, chosen by position. insert and delete walk down with compareRows,
 * link or unlink the cell, then retrace toward the root adjusting each node's status (left/right
 * height balance) and rotating where it reaches ±2. Lookups use findFirst to locate the leftmost
 * cell that matches a key prefix. Scan then walks in order through successor links. The owner
 * supplies the starting cell position and whether equal rows must be refused.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.Catalog.ColumnKey;
import com.obvivio.sforcecloud.sql.index.IndexIterator;
import com.obvivio.sforcecloud.sql.index.IndexResult;

/**
 * An index: an AVL tree over one cell of each row, ordered by the index
 * columns (nulls first), then the tie columns, then the row key.
 */
final class IndexScan implements KeyIndex
{
    private final ColumnKey name;
    private final IndexAware owner;
    final int[] columns;
    final int[] types;
    final boolean unique;
    final boolean primary;
    private final int[] tieColumns;
    final boolean temporary;
    int position;
    private Cell root;
    private int size;

    IndexScan(Connection2 session, ColumnKey name, IndexAware owner, int[] columns, int[] types, boolean unique,
        boolean primary, boolean constraint, boolean descending, int[] tieColumns, int[] tieTypes, boolean temporary)
    {
        this.name = name;
        this.owner = owner;
        this.columns = columns;
        this.types = types;
        // A constraint index refuses duplicates just as a unique one does.
        this.unique = unique || constraint;
        this.primary = primary;
        // A null tie array becomes empty, so compareRows can always loop over it.
        this.tieColumns = tieColumns == null ? new int[0] : tieColumns;
        this.temporary = temporary;
        // Starts at the owner's first cell; setAnchor, addJoin and addRow may move it later.
        this.position = owner.getMinRows();
    }

    ColumnKey getTarget()
    {
        return name;
    }

    int size()
    {
        return size;
    }

    void reset(Connection2 c)
    {
        // Drops the whole tree at once; the cells keep their stale links until they are inserted
        // again, because insert clears them.
        root = null;
        size = 0;
    }

    String describeColumns()
    {
        StringBuilder sb = new StringBuilder();
        // Joins the column numbers with commas, for example columns {3,5} give "3,5".
        for (int i = 0; i < columns.length; i++)
            sb.append(i == 0 ? "" : ",").append(columns[i]);
        return sb.toString();
    }

    // ---- ordering

    private static int compareValues(Object a, Object b) throws AdapterException
    {
        // Null sorts before every value, and two nulls are equal, so nulls come first in the
        // index.
        if (a == null)
            return b == null ? 0 : -1;
        if (b == null)
            return 1;
        return SqlColumn.compare(a, b);
    }

    /** Compares the first count index columns of a row with key values. */
    private int compareKey(Object[] key, int count, Row row) throws AdapterException
    {
        Object[] values = row.values;
        for (int i = 0; i < count; i++)
        {
            int c = compareValues(key[i], values[columns[i]]);
            if (c != 0)
                return c;
        }
        return 0;
    }

    private int compareRows(Row a, Row b) throws AdapterException
    {
        for (int i = 0; i < columns.length; i++)
        {
            int c = compareValues(a.values[columns[i]], b.values[columns[i]]);
            if (c != 0)
                return c;
        }
        for (int i = 0; i < tieColumns.length; i++)
        {
            int c = compareValues(a.values[tieColumns[i]], b.values[tieColumns[i]]);
            if (c != 0)
                return c;
        }
        // The row key breaks every remaining tie, so two different rows never compare equal and
        // each insert has exactly one place in the tree.
        return Integer.compare(a.key, b.key);
    }

    private Cell cellOf(Row row)
    {
        return row.getCell(position);
    }

    private static Cell left(Cell n)
    {
        return (Cell) n.left;
    }

    private static Cell right(Cell n)
    {
        return (Cell) n.right;
    }

    private static Cell parent(Cell n)
    {
        return (Cell) n.parent;
    }

    // ---- changes

    void addRow(Connection2 c, Row row, int cellIndex) throws AdapterException
    {
        // The cell slot is set from the caller before inserting, so cellOf picks the cell reserved
        // for this index.
        position = cellIndex;
        insert(row);
    }

    /** Adds the row; a unique index refuses a second row with equal non-null key values. */
    void insert(Row row) throws AdapterException
    {
        // findEqual is skipped unless duplicates are refused, which saves a search on ordinary
        // indexes.
        if ((unique || owner.isDistinct()) && findEqual(row) != null)
            throw ErrorCodes.create(3, name.name);
        Cell x = cellOf(row);
        // Reset links and balance, since a cell reused after delete or reset still holds old
        // values.
        x.left = x.right = x.parent = null;
        x.status = 0;
        size++;
        if (root == null)
        {
            root = x;
            return;
        }
        Cell p = root;
        boolean toLeft;
        for (;;)
        {
            // Ties go right, so the descent always ends at a null child.
            toLeft = compareRows(row, p.getRow()) < 0;
            Cell n = toLeft ? left(p) : right(p);
            if (n == null)
                break;
            p = n;
        }
        if (toLeft)
            p.left = x;
        else
            p.right = x;
        x.parent = p;
        // retrace: the subtree of p grew on one side
        Cell child = x;
        for (Cell n = p; n != null; n = parent(n))
        {
            // Status is right height minus left height: a cell added on the left lowers it by one.
            // Reaching 0 means the subtree height did not change, so retracing stops there.
            n.status += child == n.left ? -1 : 1;
            if (n.status == 0)
                break;
            if (n.status == 2 || n.status == -2)
            {
                // One single or double rotation restores the height the subtree had before the
                // insert, so retracing ends.
                rebalance(n);
                break;
            }
            child = n;
        }
    }

    private Row findEqual(Row row) throws AdapterException
    {
        // A row with any null index column never counts as a duplicate, so many such rows can
        // coexist in a unique index.
        for (int i = 0; i < columns.length; i++)
            if (row.values[columns[i]] == null)
                return null;
        Object[] key = new Object[columns.length];
        for (int i = 0; i < key.length; i++)
            key[i] = row.values[columns[i]];
        // Searches with the full index key; ties and row key are left out, so any row with the
        // same index values matches.
        Cell n = findFirst(key, columns.length, Expression.EQUAL);
        return n == null ? null : n.getRow();
    }

    void delete(Row row) throws AdapterException
    {
        Cell z = cellOf(row);
        // Status -2 is only stored by delete, because cells in the tree stay within -1..1. It
        // marks a cell already removed, so deleting it twice does nothing.
        if (z.status == -2 && z != root)
            return;
        // A cell with two children first trades places with its in-order successor, so the cell to
        // unlink has at most one child.
        if (z.left != null && z.right != null)
        {
            Cell s = right(z);
            while (s.left != null)
                s = left(s);
            swap(z, s);
        }
        Cell child = z.left != null ? left(z) : right(z);
        Cell p = parent(z);
        boolean fromLeft = p != null && p.left == z;
        replace(p, z, child);
        if (child != null)
            child.parent = p;
        z.left = z.right = z.parent = null;
        z.status = -2;
        size--;
        // retrace: the subtree on one side of n got lower
        Cell n = p;
        while (n != null)
        {
            // Losing height on the left raises status by one. A result of ±1 means the subtree
            // kept its height, so retracing stops.
            n.status += fromLeft ? 1 : -1;
            if (n.status == 1 || n.status == -1)
                break;
            if (n.status == 2 || n.status == -2)
            {
                // After a rotation, a nonzero status on the new subtree root means the height is
                // unchanged and retracing can stop. A zero means the subtree got lower, so it goes
                // on upward.
                n = rebalance(n);
                if (n.status != 0)
                    break;
            }
            Cell up = parent(n);
            if (up != null)
                fromLeft = up.left == n;
            n = up;
        }
    }

    /** Exchanges the tree positions of z and its successor s (s has no left child). */
    private void swap(Cell z, Cell s)
    {
        Cell zp = parent(z), zl = left(z), zr = right(z), sp = parent(s), sr = right(s);
        // Balance values belong to tree positions, not to cells, so they are swapped along with
        // the links.
        int zb = z.status;
        replace(zp, z, s);
        s.parent = zp;
        s.left = zl;
        zl.parent = s;
        z.status = s.status;
        s.status = zb;
        // When s is z's right child, z becomes s's right child directly; otherwise s's old parent
        // takes z as its left child.
        if (sp == z)
        {
            s.right = z;
            z.parent = s;
        }
        else
        {
            s.right = zr;
            zr.parent = s;
            sp.left = z;
            z.parent = sp;
        }
        z.left = null;
        z.right = sr;
        if (sr != null)
            sr.parent = z;
    }

    private void replace(Cell p, Cell old, Cell now)
    {
        if (p == null)
            root = now;
        else if (p.left == old)
            p.left = now;
        else
            p.right = now;
    }

    private Cell rebalance(Cell n)
    {
        // A left-heavy cell whose left child leans right needs a double rotation (left-right); the
        // mirror case is handled below.
        if (n.status < 0)
        {
            if (left(n).status > 0)
                rotateLeft(left(n));
            return rotateRight(n);
        }
        if (right(n).status < 0)
            rotateRight(right(n));
        return rotateLeft(n);
    }

    private Cell rotateLeft(Cell x)
    {
        Cell y = right(x), p = parent(x);
        x.right = y.left;
        if (y.left != null)
            ((Cell) y.left).parent = x;
        replace(p, x, y);
        y.parent = p;
        y.left = x;
        x.parent = y;
        // Updates balances for the new heights. For example x status 2 with y status 1 gives x
        // 2-1-1 = 0 and y 1-1+0 = 0.
        x.status = x.status - 1 - Math.max(y.status, 0);
        y.status = y.status - 1 + Math.min(x.status, 0);
        return y;
    }

    private Cell rotateRight(Cell x)
    {
        Cell y = left(x), p = parent(x);
        x.left = y.right;
        if (y.right != null)
            ((Cell) y.right).parent = x;
        replace(p, x, y);
        y.parent = p;
        y.right = x;
        x.parent = y;
        x.status = x.status + 1 - Math.min(y.status, 0);
        y.status = y.status + 1 + Math.max(x.status, 0);
        return y;
    }

    // ---- lookups

    private static Cell first(Cell n)
    {
        if (n != null)
            while (n.left != null)
                n = left(n);
        return n;
    }

    private static Cell successor(Cell n)
    {
        if (n.right != null)
            return first(right(n));
        Cell p = parent(n);
        while (p != null && p.right == n)
        {
            n = p;
            p = parent(p);
        }
        return p;
    }

    /**
     * The first node whose key (first count columns) satisfies op against
     * the key values: EQUAL, BIGGER_EQUAL, BIGGER, or IS_NULL.
     */
    private Cell findFirst(Object[] key, int count, int op) throws AdapterException
    {
        Cell n = root, found = null;
        while (n != null)
        {
            int c = compareKey(key, count, n.getRow());
            // Goes left while the node's key is not smaller than the key values (strictly bigger
            // for BIGGER), remembering each candidate, so the leftmost match is kept. For EQUAL
            // only exact matches are remembered.
            boolean goLeft = op == Expression.BIGGER ? c < 0 : c <= 0;
            if (goLeft)
            {
                if (op != Expression.EQUAL || c == 0)
                    found = n;
                n = left(n);
            }
            else
                n = right(n);
        }
        return found;
    }

    public IndexResult find(Connection2 conn, Object value, int op) throws AdapterException
    {
        // A null value matches no row here, and an empty tree has nothing to find.
        if (value == null || root == null)
            return new IndexResult(null);
        // Converts the value to the first column's type, so the comparison uses the index's type.
        Object key = SqlColumn.convert(value, types[0]);
        Cell n = findFirst(new Object[] { key }, 1, op);
        return new IndexResult(n == null ? null : (RowBase) n.getRow());
    }

    /** The row whose index columns equal the key values, if any. */
    Row findRow(Object[] key) throws AdapterException
    {
        Cell n = findFirst(key, key.length, Expression.EQUAL);
        return n == null ? null : n.getRow();
    }

    IndexIterator openAll(Connection2 c)
    {
        return new Scan(first(root));
    }

    /** All rows with a non-null first key column. */
    IndexIterator openRange(Connection2 c) throws AdapterException
    {
        Cell n = first(root);
        // Skips the leading null keys, which sort first.
        while (n != null && n.getRow().values[columns[0]] == null)
            n = successor(n);
        return new Scan(n);
    }

    /** The rows from the first whose first column satisfies op with the value. */
    IndexIterator openFrom(int op, Object value) throws AdapterException
    {
        // IS_NULL starts at the very first cell, where the null keys sit.
        if (op == Expression.IS_NULL)
            return new Scan(first(root));
        if (value == null)
            return new Scan(null);
        Object[] key = new Object[] { SqlColumn.convert(value, types[0]) };
        // EQUAL is searched as BIGGER_EQUAL, so the scan starts at the first equal row and runs on
        // to the end of the index.
        return new Scan(findFirst(key, 1, op == Expression.EQUAL ? Expression.BIGGER_EQUAL : op));
    }

    private static final class Scan implements IndexIterator
    {
        private Cell next;

        Scan(Cell first)
        {
            next = first;
        }

        public Row next() throws AdapterException
        {
            if (next == null)
                return null;
            Cell n = next;
            // The successor is found before the row is returned, so the scan moves to the next
            // cell in order.
            next = successor(n);
            return n.getRow();
        }
    }
}
