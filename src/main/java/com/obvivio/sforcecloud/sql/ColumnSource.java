package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.metadata.ForeignKeyRelation;

import java.util.ArrayList;

/**
 * A join edge between two cursors: left is the cursor whose condition gave
 * it, right the other one. An edge that follows a foreign key between two
 * cloud tables also knows the relation and which side holds the key.
 */
public final class ColumnSource
{
    final Cursor left;
    final Cursor right;
    final CloudTableCursor fkCursor;
    final CloudTableCursor pkCursor;
    public final ForeignKeyRelation relation;

    /** The side opposite the cursor an edge was taken for. */
    public CloudTableCursor cursor;

    ColumnSource(Cursor left, Cursor right, CloudTableCursor fkCursor, CloudTableCursor pkCursor, ForeignKeyRelation relation)
    {
        this.left = left;
        this.right = right;
        this.fkCursor = fkCursor;
        this.pkCursor = pkCursor;
        this.relation = relation;
    }

    /**
     * Takes from the list the next edge where ctx holds the primary key (a
     * child relationship of ctx); navigable: the relation must allow it.
     */
    public static ColumnSource nextMatching(ArrayList<ColumnSource> list, CloudTableCursor ctx, boolean navigable)
    {
        for (int i = 0; i < list.size(); i++)
        {
            ColumnSource s = list.get(i);
            if (s.relation != null && s.pkCursor == ctx && (!navigable || s.relation.isForwardNavigable()))
            {
                list.remove(i);
                s.cursor = s.fkCursor;
                return s;
            }
        }
        return null;
    }

    /**
     * Takes from the list the next edge where ctx holds the foreign key (a
     * lookup of the parent of ctx); navigable: the relation must allow it.
     */
    public static ColumnSource findNext(ArrayList<ColumnSource> list, CloudTableCursor ctx, boolean navigable)
    {
        for (int i = 0; i < list.size(); i++)
        {
            ColumnSource s = list.get(i);
            if (s.relation != null && s.fkCursor == ctx && (!navigable || s.relation.isReverseNavigable()))
            {
                list.remove(i);
                s.cursor = s.pkCursor;
                return s;
            }
        }
        return null;
    }
}
