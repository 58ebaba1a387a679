package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.lib.Visitor;
import com.obvivio.sforcecloud.sql.rowio.RowReader;
import com.obvivio.sforcecloud.sql.rowio.RowWriter;
import java.io.IOException;

/**
 * Record represents a row of cells derived from a buffered record.
 */

public class Record extends RowBase
    {
    static String revision = "$Revision: #1 $";

    static final int NO_ID = -1;
	
    /**
     * Factory method.
     */

    public static Record create( Node2 connection, Object[] values )
	throws AdapterException
	{
	if ( connection.transientRows )
	    return( new TransientRecord( connection, values ) );
	else
	    return( new Record( connection, values ) );
	}

    // Our corresponding connection/row state

    protected Node2 connection;
    int id;
    protected boolean dirty;
    boolean loaded;
    
    Record() {}

    Record( Node2 connection, Object[] values )
	    throws AdapterException
		{
		this.connection = connection;
		int count = connection.getIndexCount();
		firstCell = Cell.create( this, 0, connection );
		Cell cell = firstCell;
		for (int i = 1; i < count; i++)
		{
		    cell.next = Cell.create( this, i, connection );
		    cell = cell.next;
		}
		this.values = values;
		loaded = true;
	    
		// For the moment, we're definitely dirty
		this.dirty = true;
		}

	
	public Record(Node2 connection, RowReader in)
			throws IOException, AdapterException
			{
			this.connection = connection;
			key = in.readKey();
			id = in.readId();
			int column_count = connection.getIndexCount();
			firstCell = Cell.create( this, in, 0, connection );
			Cell cell = firstCell;
			for ( int i = 1; i < column_count; i++ )
				{
					cell.next = Cell.create( this, in, i, connection );
					cell = cell.next;
				}
			values = in.readValues(this.connection.getFlags());
			}
	
	private final void consumeHeader( RowReader in )
					throws IOException, AdapterException
				{
				}
	
	/**
	 * Clear the row, drop the pending state and release the
	 * connection.
	 */
	
	public void clear()
		throws AdapterException
		{
		super.clear();
		dirty = false;
		loaded = false;
		connection = null; 
		}
	
	
	/**
	 * Answer the record id.
	 */
	
	public int getId() 
		{ 
		return id; 
		}
	
	/**
	 * Set the key.
	 */
	
	public void setKey( int id )
		{
		key = id;
		}
	
	/**
	 * Mark the record as loaded.
	 */
	
	final void markLoaded()
		{
		loaded = true;
		}
	
	/**
	 * Answer whether the cells still need to be written.
	 */
	
	public boolean isPending()
		{
		return( loaded );
		}
								
	/**
	 * Answer the associated connection.
	 */
	
	public Node2 getConnection()
		{
		return( connection );
		}
	
	/**
	 * Ask how long this Record is going to be when serialized.
	 * This needs to correlate with write() below or we
	 * will have a problem.
	 */
	
	public int measure( RowWriter out )
		{
		return( (connection.getIndexCount() << 4) + out.measure( this ) );
		}
	
	/**
	 * Set the ID.
	 */
	
	public void setId( int id )
		{
		this.id = id;
		}
	
	/**
	 * Answer whether any cell is dirty.
	 */

	public synchronized boolean hasChanges()
		{
		Cell cell = firstCell;
		while ( cell != null )
		{
		    if ( cell.isDirty() )
			return( true );
		    cell = cell.next;
		}
		return( false );
		}
	
	/**
	 * Either locate a primary record cache instance or answer
	 * null.
	 */
	
	synchronized RowBase resolve() 
		throws AdapterException
		{
		return( connection == null ? null : (Record) connection.cache.get( key ) );
		}
	
	/**
	 * A no-op here.
	 */
	
	void reset()
		{}
	
	/**
	 * Write the cells, and the values as well if the record is dirty.
	 */
	
	public void write( RowWriter out ) 
		{ 
		try
			{
				writeCells( out );
				
				if ( dirty )
					{
					out.writeValues( this.values, connection );
					out.endRecord();
					dirty = false;
					}
			}
		catch (IOException exception) 
			{ 
			// Write failures are passed on to the caller.
			throw new RuntimeException( exception );
			}
			
		}
	
	/**
	 * Currently writes nothing.
	 */
	
	private final void writeHeader( RowWriter out ) 
		{ 
		}
	
	/**
	 * Visit a write event.
	 */
	public void writeVisited( RowWriter out, Visitor visitor ) 
		{
		out.beginRecord( id );
		Cell cell = firstCell;
		while( cell != null )
			{
			((ValueCell)cell).visit( out, visitor );
			cell = cell.next;
			}

		out.writeValues(this.getKey(), this.getConnection());	    
		out.endRecord();
		}

	private final void writeCells( RowWriter out ) 
		throws IOException
		{
		out.beginRecord( id );
		Cell cell = firstCell;
		while( cell != null )
			{
			cell.write( out );
			cell = cell.next;
			}
		loaded = false;
		}
	
	/**
	 * Records are equal when their keys match.
	 */
	
	public boolean equals( Object object )
		{
		if ( object == this )
			return( true );
		else if ( object instanceof Record ) 
			return( ((Record)object).key == key );
		else
			return( false );
		}
	
	public int hashCode()
	{
			return key;
	}
	
	
    }
