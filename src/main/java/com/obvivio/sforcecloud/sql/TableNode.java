package com.obvivio.sforcecloud.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.obvivio.sforcecloud.adapter.RowCursor;
import com.obvivio.sforcecloud.adapter.RowError;
import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.SourceTable;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.index.IndexResult;
import com.obvivio.sforcecloud.sql.lib.ItemList;

public class TableNode extends Node2 {

    static String revision = "$Revision: #2 $";

    public SourceTable metadata;

    //  Highest value passed to updateMaxValue.
    long maxValue;

    TableNode( Catalog catalog, Catalog.ColumnKey key, int n ) throws AdapterException {
        super( catalog, key, n );
        baseTable = true;
        metadata = catalog.tables.getTable( key );
    }

    final TableNode copy( int n ) throws AdapterException {
        TableNode node = new TableNode( catalog, tableKey, n );

        //  Clone the table fields.
        for( int i = 0; i < fieldCount; i++ ) {
            node.addField( getField(i) );
        }

        //  Clone the anchor node.
        node.setAnchor( getJoin( 0 ).getTarget(), keyColumns, true );
        node.anchorState = anchorState;

        //  Clone the join nodes.
        for( int i = 1; i < getJoinCount(); i++ ) {
            node.addJoin( getJoin( i ), -1, 0 );
        }
        node.joinState = joinState;

        return node;
    }

    final void setMetadata( SourceTable table ) {
        metadata = table;
    }

    @Override
    final int lookup( Connection2 conn, int n ) {
        return conn.getStatement( metadata ).getOptionValue( n );
    }

    @Override
    final boolean isReadOnly() {
        return !cacheStrategy.isEnabled();
    }

    @Override
    final int getTableFlags() {
        return metadata.getTableFlags();
    }

    @Override
    final int getColumnFlags( int n ) {
        return metadata.getColumnFlags( n );
    }

    @Override
    final int getColumnType( int n ) {
        return metadata.getColumn( n ).getDataType();
    }

    final void initialize( Connection2 conn ) throws AdapterException {
        prepare( conn );
        cacheStrategy = CacheStrategy.NO_CACHE;
    }

    final void setState( CacheStrategy strategy ) {
        cacheStrategy = strategy;
    }

    @Override
    final void dispatch(
        Connection2 conn,
        int optimizerFlags,
        int isolationLevel
    ) throws AdapterException {
        cacheStrategy.refreshIfNeeded( conn, optimizerFlags, isolationLevel );
    }

    final void processQueryResults(
        Connection2 conn,
        com.obvivio.sforcecloud.adapter.query.QueryExpr query,
        long lw_time
    ) throws AdapterException {

        //  Scan the table with the given query.
        Statement2 stmt = conn.getStatement( metadata );

        //  Look up each returned key and reload the rows found in the index.
        KeyIndex index = getKeyIndex();
        RowCursor cursor = stmt.executeScan( metadata, query, lw_time );
        while( cursor.next() ) {
            IndexResult result = index.find( conn, cursor.getValue( 0 ), 21 );
            if( result.found() ) {
                reloadRow( conn, result.getEntry(), false );
            }
        }
        cursor.close();
    }

    final void processKey(
        Connection2 conn,
        Object key
    ) throws AdapterException {
        IndexResult result = getKeyIndex().find( conn, key, 21 );
        if( result.found() ) {
            reloadRow( conn, result.getEntry(), false );
        }
    }

    final void updateMaxValue( long value ) {
        if( value > maxValue ) maxValue = value;
    }

    @Override
    final boolean isEmpty() {
        return false;
    }

    @Override
    final void applyArgs(
        Connection2 conn,
        Object[] args
    ) throws AdapterException {
        //  Nothing to do here.
    }

    @Override
    protected void bindArgs( Object[] args ) throws AdapterException {
        //  Nothing to bind.
    }

    //  Execute the rows of a work set as a batch operation and return
    //  the count reported by the statement.
    @Override
    final int executeBatch(
        Connection2 conn,
        CloudSqlException rowSet,
        com.obvivio.sforcecloud.adapter.metadata.ColumnMap cm,
        boolean[] modified
    ) throws AdapterException {

        //  Bind to the first object in the batch.
        RowEntry entry = rowSet.head;
        if( conn.isDeferred() ) {
            ColumnFilterOp op = new ColumnFilterOp( this, rowSet, cm, modified );
            conn.pendingOps.add( op );

            //  Report the whole work set as handled.
            return rowSet.size();
        }

        int count = 0;

        //  Create a new statement to perform the batch operation.
        Statement2 stmt = conn.getStatement( metadata );

        setExecutionMode( conn, 3 );

        //  Generate the column list.  The list starts with the key
        //  columns and adds the changed columns that are not keys.
        com.obvivio.sforcecloud.adapter.metadata.ColumnMapping[] cols = buildColumns( modified );

        //  Create a row batch and wrap all rows in the row set.
        com.obvivio.sforcecloud.adapter.RowBatch db = new com.obvivio.sforcecloud.adapter.RowBatch(
            1,
            metadata,
            cols,
            cm,
            null,
            rowSet.size()
        );
        for( ; entry != null; entry = entry.next ) {
            db.addRow( entry.values );
        }

        //  Perform the batch operation.
        count = stmt.executeBatch( db );

        //  Process updated rows.
        entry = rowSet.head;
        for( int i = 0; i < db.rows.length; i++ ) {

            //  Update values that have changed.
            Object[] batchRow = db.rows[ i ];
            Object[] row = entry.values;
            boolean changed = false;
            for( int j = 0; j < keyColumns.length; j++ ) {
                int k = keyColumns[ j ];
                Object value = batchRow[ j ];
                if( value != null ) {
                    row[ k ] = value;
                    changed = true;
                }
            }

            //  If the record was changed, remove it from the cache.
            if( changed && cacheStrategy.markStaleIfEnabled() ) {
                super.evictRow( conn, row );
            }
            entry = entry.next;
        }

        //  Raise the first error as an exception.
        if( db.getResultCount() > 0 ) {
            RowError error = db.getResult( 0 );
            throw new AdapterException( error.getMessage(),
                error.getSqlState(), error.getErrorNo()
            );
        }

        setExecutionMode( conn, 0 );
        return count;
    }

    final AdapterException[] executeBatchErrors(
        Connection2 conn,
        CloudSqlException rowSet,
        com.obvivio.sforcecloud.adapter.metadata.ColumnMap cm,
        boolean[] modified
    ) throws AdapterException {

        //  Bind to the first object in the batch.
        RowEntry entry = rowSet.head;
        int count = rowSet.size();
        AdapterException[] errors = new AdapterException[ count ];
        if( conn.isDeferred() ) {
            ColumnFilterOp op = new ColumnFilterOp( this, rowSet, cm, modified );
            conn.pendingOps.add( op );
            return errors;
        }

        //  Create a new statement to perform the batch operation.
        Statement2 stmt = conn.getStatement( metadata );

        setExecutionMode( conn, 3 );

        //  Generate the column list.  The list starts with the key
        //  columns and adds the changed columns that are not keys.
        com.obvivio.sforcecloud.adapter.metadata.ColumnMapping[] cols = buildColumns( modified );

        //  Create a row batch and wrap all rows in the row set.
        com.obvivio.sforcecloud.adapter.RowBatch db = new com.obvivio.sforcecloud.adapter.RowBatch(
            1,
            metadata,
            cols,
            cm,
            null,
            count
        );
        for( ; entry != null; entry = entry.next ) {
            db.addRow( entry.values );
        }

        //  Perform the batch operation.
        stmt.executeBatch( db );

        //  Remember the key columns.
        int[] keys = null;
        if( cm != null && cacheStrategy.isEnabled() ) {
            keys = cm.getKeys();
        }

        //  Process updated rows.
        entry = rowSet.head;
        for( int i = 0; i < count; i++ ) {

            //  Update values that have changed.
            Object[] batchRow = db.rows[ i ];
            Object[] row = entry.values;
            boolean changed = false;
            for( int j = 0; j < keyColumns.length; j++ ) {
                int k = keyColumns[ j ];
                Object value = batchRow[ j ];
                if( value != null ) {
                    row[ k ] = value;
                    changed = true;
                }
            }

            //  If the record was changed, remove it from the cache.
            if( changed && cacheStrategy.markStaleIfEnabled() ) {
                if( keys != null ) {
                    for( int j = 0; j < keys.length; j++ ) {
                        row[ keys[ j ] ] = null;
                    }
                }
                super.evictRow( conn, row );
            }
            entry = entry.next;
        }

        //  Record the result errors by row.
        int rc = db.getResultCount();
        for( int k = 0; k < rc; k++ ) {
            RowError error = db.getResult( k );
            errors[ error.getRow() ] = new AdapterException( error.getMessage(),
                error.getSqlState(), error.getErrorNo()
            );
        }

        setExecutionMode( conn, 0 );
        return errors;
    }

    private final com.obvivio.sforcecloud.adapter.metadata.ColumnMapping[] buildColumns(
        boolean[] modified
    ) {
        //  Count the columns that will be sent.
        int count = 0;
        for( int k = count; k < modified.length; k++ ) {
            if( modified[ k ] ) count++;
        }
        for( int k = 0; k < keyColumns.length; k++ ) {
            if( !modified[ keyColumns[ k ] ] ) count++;
        }

        //  Build the column map.
        com.obvivio.sforcecloud.adapter.metadata.ColumnMapping[] cols = new com.obvivio.sforcecloud.adapter.metadata.ColumnMapping[ count ];
        int j = 0;
        for( int k = 0; k < keyColumns.length; k++ ) {
            cols[ j++ ] = metadata.getColumn( keyColumns[ k ] );
        }
        for( int k = 0; k < modified.length; k++ ) {
            if( modified[ k ] ) {
                com.obvivio.sforcecloud.adapter.metadata.ColumnMapping column = metadata.getColumn( k );
                if( Arrays.binarySearch( keyColumns, column.getIndex() ) < 0 ) {
                    cols[ j++ ] = metadata.getColumn( k );
                }
            }
        }
        return cols;
    }

    //  Execute a single row as an update.
    @Override
    final void executeRow(
        Connection2 conn,
        Object[] row,
        com.obvivio.sforcecloud.adapter.metadata.ColumnMap cm,
        boolean[] modified
    ) throws AdapterException {

        if( conn.isDeferred() ) {
            ColumnFilterOp op = new ColumnFilterOp( this, row, cm, modified );
            conn.pendingOps.add( op );
            return;
        }

        //  Generate the column list.  The list starts with the key
        //  columns and adds the changed columns that are not keys.
        com.obvivio.sforcecloud.adapter.metadata.ColumnMapping[] cols = buildColumns( modified );

        //  Create a row set and wrap all rows in the row set.
        com.obvivio.sforcecloud.adapter.RowBatch db = new com.obvivio.sforcecloud.adapter.RowBatch(
            1,
            metadata,
            cols,
            cm,
            null,
            1
        );
        db.addRow( row );

        //  Create a new statement to perform the update.
        Statement2 stmt = conn.getStatement( metadata );
        if( stmt.executeBatch( db ) == 1 ) {

            //  Update the row with the latest values.
            int[] indexes = db.columnKinds;
            Object[] batchRow = db.rows[ 0 ];
            for( int i = 0; i < indexes.length; i++ ) {
                row[ indexes[ i ] ] = batchRow[ i ];
            }

            //  Remove the row from the cache.
            if( cacheStrategy.markStaleIfEnabled() ) {
                super.executeRow( conn, row, cm, modified );
            }

        }
        else {
            ErrorCodes.check( db.getResultCount() == 1 );
            RowError error = db.getResult( 0 );
            throw new AdapterException( error.getMessage(),
                error.getSqlState(), error.getErrorNo()
            );
        }
    }

    @Override
    protected void executeRows(
        Connection2 conn,
        ItemList rows
    ) throws AdapterException {

        if( conn.isDeferred() ) {
            ParameterListOp op = new ParameterListOp( this, rows );
            conn.pendingOps.add( op );
            return;
        }

        //  Execute the change as a batch.
        int rowCount = rows.size();
        Statement2 stmt = conn.getStatement( metadata );
        com.obvivio.sforcecloud.adapter.metadata.ColumnMapping[] cols = metadata.getQueryColumns();
        com.obvivio.sforcecloud.adapter.RowBatch db = new com.obvivio.sforcecloud.adapter.RowBatch(
            2,
            metadata,
            cols,
            null,
            null,
            rowCount
        );

        //  Select the column values for each row.
        for( int i = 0; i < rowCount; i++ ) {
            DataRow dataRow = (DataRow) rows.get( i );
            Object[] values = new Object[ cols.length ];
            for( int j = 0; j < cols.length; j++ ) {
                values[ j ] = dataRow.values[ cols[ j ].getIndex() ];
            }
            db.setRow( values );
        }
        stmt.executeBatch( db );

        //  Raise the first error as an exception.
        if( db.getResultCount() > 0 ) {
            RowError error = db.getResult( 0 );
            throw new AdapterException( error.getMessage(),
                error.getSqlState(), error.getErrorNo()
            );
        }

        //  Process updated rows.
        if( cacheStrategy.markStaleIfEnabled() ) {
            super.executeRows( conn, rows );
        }
    }

    final AdapterException[] executeRowsErrors(
        Connection2 conn,
        ItemList rows
    ) throws AdapterException {

        //  Map result rows onto a result array.
        int rowCount = rows.size();
        AdapterException[] errors = new AdapterException[ rowCount ];
        if( conn.isDeferred() ) {
            ParameterListOp op = new ParameterListOp( this, rows );
            conn.pendingOps.add( op );
            return errors;
        }

        //  Execute the change as a batch.
        Statement2 stmt = conn.getStatement( metadata );
        com.obvivio.sforcecloud.adapter.metadata.ColumnMapping[] cols = metadata.getQueryColumns();
        com.obvivio.sforcecloud.adapter.RowBatch db = new com.obvivio.sforcecloud.adapter.RowBatch(
            2,
            metadata,
            cols,
            null,
            null,
            rowCount
        );

        //  Select the column values for each row.
        for( int i = 0; i < rowCount; i++ ) {
            DataRow dataRow = (DataRow) rows.get( i );
            Object[] values = new Object[ cols.length ];
            for( int j = 0; j < cols.length; j++ ) {
                values[ j ] = dataRow.values[ cols[ j ].getIndex() ];
            }
            db.setRow( values );
        }
        stmt.executeBatch( db );

        //  Update the result array in row aligned order.
        int rc = db.getResultCount();
        for( int k = 0; k < rc; k++ ) {
            RowError error = db.getResult( k );
            errors[ error.getRow() ] = new AdapterException( error.getMessage(),
                error.getSqlState(), error.getErrorNo()
            );
        }

        //  Process updated rows.
        if( cacheStrategy.markStaleIfEnabled() ) {
            super.executeRows( conn, rows );
        }

        //  Return the result array.
        return errors;
    }

    final ColumnMapping[] mergeColumns( int[] columnIndexes ) {

        //  Identify unique columns using an ArrayList.
        List<ColumnMapping> list =
            new ArrayList<ColumnMapping>( metadata.getColumnCount() );
        list.addAll( Arrays.asList( metadata.getQueryColumns() ) );
        for( int i = 0; i < columnIndexes.length; i++ ) {
            ColumnMapping column = metadata.getColumn( columnIndexes[ i ] );
            if( !list.contains( column ) ) {
                list.add( column );
            }
        }
        return list.toArray( new ColumnMapping[ list.size() ] );
    }

    final AdapterException[] executeRowSet(
        Connection2 conn,
        com.obvivio.sforcecloud.sql.lib.NamedItemList rows,
        int[] columnIndexes,
        boolean ignoreDuplicates
    ) throws AdapterException {

        //  Execute the change as a batch.
        int rowCount = rows.size();
        AdapterException[] errors = new AdapterException[rowCount ];
        if( conn.isDeferred() ) {
            RowSetOp op = new RowSetOp( this, rows, columnIndexes, ignoreDuplicates );
            conn.pendingOps.add( op );
            return errors;
        }

        //  Execute the change as a batch.
        Statement2 stmt = conn.getStatement( metadata );
        com.obvivio.sforcecloud.adapter.metadata.ColumnMapping[] cols = mergeColumns( columnIndexes );
        com.obvivio.sforcecloud.adapter.RowBatch db = new com.obvivio.sforcecloud.adapter.RowBatch(
            3,
            metadata,
            cols,
            null,
            null,
            rowCount
        );

        //  Select the column values for each row.
        ColumnMapping[] keyCols = metadata.getQueryColumns();
        Object[] values = new Object[ keyCols.length ];
        for( int i = 0; i < rowCount; i++ ) {
            DataRow dataRow = (DataRow) rows.getKey( i );
            Object[] changes = (Object[]) rows.getValue( i );
            for( int j = 0; j < keyCols.length; j++ ) {
                values[ j ] = dataRow.values[ keyCols[ j ].getIndex() ];
            }
            db.addMergedRow( values, changes );
        }
        stmt.executeBatch( db );

        //  Update the result array aligned to rows.
        int rc = db.getResultCount();
        for( int k = 0; k < rc; k++ ) {
            RowError error = db.getResult( k );
            errors[ error.getRow() ] = new AdapterException( error.getMessage(),
                error.getSqlState(), error.getErrorNo()
            );
        }

        //  Process updated rows.
        if( cacheStrategy.markStaleIfEnabled() ) {
            super.executeRowSetFlagged( conn, rows, columnIndexes, ignoreDuplicates );
        }

        //  Return the result array.
        return errors;
    }

    //  Execute rows as a batch operation and raise the first error.
    @Override
    final void executeRowSetFlagged(
        Connection2 conn,
        com.obvivio.sforcecloud.sql.lib.NamedItemList rows,
        int[] columnIndexes,
        boolean ignoreDuplicates
    ) throws AdapterException {

        //  Execute the change as a batch.
        if( conn.isDeferred() ) {
            RowSetOp op = new RowSetOp( this, rows, columnIndexes, ignoreDuplicates );
            conn.pendingOps.add( op );
            return;
        }

        //  Execute the change as a batch.
        int rowCount = rows.size();
        Statement2 stmt = conn.getStatement( metadata );
        com.obvivio.sforcecloud.adapter.metadata.ColumnMapping[] cols = mergeColumns( columnIndexes );
        com.obvivio.sforcecloud.adapter.RowBatch db = new com.obvivio.sforcecloud.adapter.RowBatch(
            3,
            metadata,
            cols,
            null,
            null,
            rowCount
        );

        //  Select the column values for each row.
        ColumnMapping[] keyCols = metadata.getQueryColumns();
        Object[] values = new Object[ keyCols.length ];
        for( int i = 0; i < rowCount; i++ ) {
            DataRow dataRow = (DataRow) rows.getKey( i );
            Object[] changes = (Object[]) rows.getValue( i );
            for( int j = 0; j < keyCols.length; j++ ) {
                values[ j ] = dataRow.values[ keyCols[ j ].getIndex() ];
            }
            db.addMergedRow( values, changes );
        }
        stmt.executeBatch( db );

        //  Raise the first error as an exception.
        if( db.getResultCount() > 0 ) {
            RowError error = db.getResult( 0 );
            throw new AdapterException( error.getMessage(),
                error.getSqlState(), error.getErrorNo()
            );
        }

        //  Process updated rows.
        if( cacheStrategy.markStaleIfEnabled() ) {
            super.executeRowSetFlagged( conn, rows, columnIndexes, ignoreDuplicates );
        }
    }
}
