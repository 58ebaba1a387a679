/*
 * Holds a queued row-set change for one table and runs it later through the owning table's
 * executeRowSet. The constructor copies each row and its change array into its own list, and merge
 * appends another op's rows to it. Two ops combine only when their column indexes match and they
 * handle duplicates the same way.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.lib.NamedItemList;

class RowSetOp extends TableOp {

    final NamedItemList rows;
    final int[] columns;
    final boolean ignoreDuplicates;

    RowSetOp(
        TableNode owner,
        NamedItemList list,
        int[] columnIndexes,
        boolean flag
    ) {
        super( TableOp.TYPE_ROWS, owner );
        // A fresh list keeps rows merged in later out of the caller's list.
        rows = new NamedItemList();
        int count = list.size();
        for( int i = 0; i < count; i++ ) {
            DataRow dataRow = (DataRow) list.getKey( i );
            Object[] changes = (Object[]) list.getValue( i );
            rows.add( dataRow, changes );
        }
        columns = columnIndexes;
        ignoreDuplicates = flag;
    }

    @Override
    final AdapterException[] execute( Connection2 conn ) throws AdapterException {
        return owner.executeRowSet( conn, rows, columns, ignoreDuplicates );
    }

    @Override
    final boolean isMergeable( TableOp op ) {
        if( super.isMergeable( op ) ) {
            // The cast relies on the base check having accepted op.
            RowSetOp other = (RowSetOp) op;
            if( columns.length == other.columns.length &&
                ignoreDuplicates == other.ignoreDuplicates
            ) {
                // Indexes must match position by position, so the same columns in another order
                // are not mergeable.
                for( int i = 0; i < columns.length; i++ ) {
                    if( columns[ i ] != other.columns[ i ] ) return false;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    final TableOp merge( TableOp op ) {
        RowSetOp other = (RowSetOp) op;
        int count = other.rows.size();
        for( int i = 0; i < count; i++ ) {
            DataRow dataRow = (DataRow) other.rows.getKey( i );
            Object[] changes = (Object[]) other.rows.getValue( i );
            rows.add( dataRow, changes );
        }
        // This op now carries both sets of rows, and op is left unchanged.
        return this;
    }
}
