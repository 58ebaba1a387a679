package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.query.QueryNode2;

/**
 * The owner of the rows of an index: how many cells its rows carry and
 * from which cell its indexes start.
 */
interface IndexAware
{
    int getIdentity();

    /** Cells per row. */
    int getRowLimit();

    /** The first cell an index of the owner uses. */
    int getMinRows();

    boolean[] newUsedFlags();

    /** True if equal rows are kept once. */
    boolean isDistinct();

    /** The adapter filter that fills the index, if the owner has one. */
    QueryNode2 createCursorFilter(IndexScan scan);
}
