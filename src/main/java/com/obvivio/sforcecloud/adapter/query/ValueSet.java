/*
 * Collects the distinct values seen for a column in a hash set and returns them all as one array
 * row. Callers add values and clear them between uses. Each getRow or getNextRow call copies the
 * current set into a new array whose order follows hash iteration, not insertion.
 */
package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.SqlColumn;

import java.util.HashSet;

// Accumulates the distinct values seen for a column, for use as a filter.
//
public class ValueSet implements RowAccessor
	{
	static String				revision		= "$Revision: #2 $";

	public final int							index;

	private final int							type;

	/**
	 * Duplicates collapse here, so adding the same value twice leaves size() at 1; at most one
	 * null is held.
	 */
	private HashSet<Object>						values			= new HashSet<Object>( );

	public ValueSet(int index, int type)
		{
		this.index = index;

		this.type = type;
		}

	@Override
	public Object getValue(Statement2 stmt, int index) throws AdapterException
		{
		ErrorCodes.checkSupported( false );
		
		return getRow(stmt, index);
		}
	
	@Override
	public Object getNextValue(Statement2 stmt) throws AdapterException
		{
		ErrorCodes.checkSupported( false );
		
		return getNextRow(stmt);
		}
	
	@Override
	public Object[] getRow(Statement2 stmt, int type) throws AdapterException {
		Object[] items = new Object[values.size( )];
		values.toArray( items );
		
		// Values are converted only when the requested type differs from the stored type; null
		// entries skip conversion and stay null.
		if ( type != this.type)
			for ( int i = 0; i < items.length; i++ ) {
				Object item = items[i];
				
				if ( item == null )
					continue;
				
				items[i] = SqlColumn.convert( item, type );
			}
		
		return items;
	}
	
	@Override
	public Object[] getNextRow(Statement2 stmt) throws AdapterException {
		// Unlike getRow, this returns the values with no type conversion.
		Object[] items = new Object[values.size( )];
		values.toArray( items );
		
		return items;
	}

	@Override
	public int getCount( )
		{
		return type;
		}
	
	public void add( Object item )
		{
		values.add( item );
		}

	public void clear( )
		{
		values.clear( );
		}

	public int size( )
		{
		return values.size( );
		}

	@Override
	public boolean isNull( int valueIndex )
		{
		return false;
		}
	} // class ValueSet
