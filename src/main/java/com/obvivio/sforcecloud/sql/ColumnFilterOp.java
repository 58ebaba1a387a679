/*
 * Queues rows of column values for one table so the owning node can send them as one batch, and
 * folds in other ops whose flag arrays match. Both constructors fill a fresh row list, merge
 * appends another op's rows to it, and execute passes the rows, column metadata and flags to the
 * owner.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.metadata.ColumnMap;
import com.obvivio.sforcecloud.error.AdapterException;

class ColumnFilterOp extends TableOp
    {
    final CloudSqlException columns;
    final ColumnMap metadata;
    final boolean[] flags;

    ColumnFilterOp( TableNode owner, CloudSqlException columns, ColumnMap metadata, boolean[] flags )
	{
	super( 1, owner );
	this.metadata = metadata;
	// A new list is built here instead of keeping the caller's, so later merges never grow the
	// caller's list; only the row arrays themselves are shared.
	this.columns = new CloudSqlException( 3 );
	RowEntry node = columns.head;
	while( node != null )
	    {
	    this.columns.add( node.values );
	    node = node.next;
	    }
	this.flags = flags;
	}

    ColumnFilterOp( TableNode owner, Object[] key, ColumnMap metadata, boolean[] flags )
	{
	super( 1, owner );
	this.metadata = metadata;
	this.columns = new CloudSqlException( 3 );
	this.columns.add( key );
	this.flags = flags;
	}

    final AdapterException[] execute( Connection2 conn )
	throws AdapterException
	{
	return( owner.executeBatchErrors( conn, columns, metadata, flags ) );
	}

    final boolean isMergeable( TableOp op )
	{
	if ( super.isMergeable( op ) )
	    {
	    ColumnFilterOp cfo = (ColumnFilterOp) op;
	    // Flags must match at every position: {true,false} merges with {true,false} but not with
	    // {true,true} or a three-element array.
	    if ( flags.length == cfo.flags.length )
		{
		for ( int i = 0; i < flags.length; i++ )
		    {
		    if ( flags[i] != cfo.flags[i] )
			return( false );
		    }
		return( true );
		}
	    }
	return( false );
	}

    final TableOp merge( TableOp op )
	{
	RowEntry node = ((ColumnFilterOp) op).columns.head;
	while( node != null )
	    {
	    columns.add( node.values );
	    node = node.next;
	    }
	return( this );
	}
    }
