/*
 * Collects one table's parameter items into a batch that the owning node runs as rows, and merges
 * another op's items onto the end.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.lib.ItemList;
import com.obvivio.sforcecloud.sql.lib.ParameterList;

class ParameterListOp extends TableOp
	{
	final ParameterList params = new ParameterList();
	
	ParameterListOp( TableNode owner, ItemList source )
	    {
	    super( 3, owner );
	    // Items are copied by index into this op's own list, so items added to source afterwards
	    // stay out of this batch.
	    int count = source.size();
	    for ( int i = 0; i < count; i++ )
		params.add( source.get(i) );
	    }
	
	/**
	 * Run the batch.
	 */
	
	final AdapterException[] execute( Connection2 conn )
	    throws AdapterException
	    {
	    return( owner.executeRowsErrors( conn, params ) );
	    }
	
	/**
	 * Append the other op's parameters to this one.
	 */
	
	final TableOp merge( TableOp op )
	    {
	    // This op keeps its own items first, then the other op's in their order.
	    ParameterListOp pop = (ParameterListOp) op;
	    int count = pop.params.size();
	    for ( int i = 0; i < count; i++ )
		params.add( pop.params.get( i ) );
	    return( this );
	    }
	}
