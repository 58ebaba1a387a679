package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.rowio.RowReader;
import com.obvivio.sforcecloud.sql.rowio.RowWriter;
import java.io.IOException;

/**
 * TransientRecord is the Record variant used for connections that keep
 * transient rows.
 */

class TransientRecord extends Record
    {
    static String revision = "$Revision: #1 $";
    
    /**
     * New records start out dirty.
     */
    
    TransientRecord( Node2 connection, Object[] values )
	throws AdapterException
	{
	super( connection, values );
	dirty = true;
	}
    
    TransientRecord( Node2 connection, RowReader reader )
	throws IOException, AdapterException
	{
	this.connection = connection;
	key = reader.readKey();
	id = reader.readId();
	values = reader.readValues( this.connection.getFlags() );
	dirty = false;
	}
    
    /**
     * Resolve to a primary cache instance if we can at all.
     */
    
    final RowBase resolve()
	throws AdapterException
	{	
	return( connection.getRow( key, firstCell ) );
	}
    
    /**
     * Rebuild the cell chain with a fresh cell for every column.
     */
    
    final void reset()
	{
	int column_count = connection.getIndexCount();
	firstCell = Cell.create( this, 0, connection );
	Cell cell = firstCell;
	for (int i = 1; i < column_count; i++)
	    {
	    cell.next = Cell.create( this, i, connection );
	    cell = cell.next;
	    }
	}
    
    /**
     * Manipulate this record's first cell.
     */
    
    final void setFirstCell( Cell cell )
	{
	firstCell = cell;
	}
    
    /**
     * Measure only the record itself, without any per-column overhead.
     */
    
    public int measure( RowWriter out )
	{
	return( out.measure( this ) );
	}
    
    /**
     * Write the id and the values, then mark the record clean.
     */
    
    public void write( RowWriter out )
	{
	out.beginRecord( id );
	out.writeValues( values, connection );
	out.endRecord();
	dirty = false;
	}
    
    /**
     * Check if we have anything pending, which, since we aren't
     * doing any state tracking, just amounts to being dirty.
     */
    
    public boolean isPending()
	{
	return( dirty );
	}
    
    /**
     * Also update the record id held by every KeyCell.
     */
    
    public void setKey( int id )
	{
	key = id;
	Cell cell = firstCell;
	while ( cell != null )
	    {
	    ((KeyCell)cell).recordId = key;
	    cell = cell.next;
	    }
	}
    
    /**
     * The usual identity check.
     */
    
    public boolean equals( Object object )
	{
	if ( object == this )
	    return( true );
	else if ( object instanceof TransientRecord )
	    return( ((TransientRecord)object).key == key && ((TransientRecord) object).connection == connection );
	else
	    return( false );
	}
    }
