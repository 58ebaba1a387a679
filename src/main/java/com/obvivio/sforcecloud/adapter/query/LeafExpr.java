/*
 * Base for expressions without children, such as ColumnExpr; isLeaf always returns true.
 */
package com.obvivio.sforcecloud.adapter.query;

public abstract class LeafExpr extends QueryExpr
	{
	static String	revision	= "$Revision: #1 $";

	protected LeafExpr(int type)
		{
		super( type );
		}

	@Override
	public boolean isLeaf( )
		{
		return true;
		}
	} // class LeafExpr
