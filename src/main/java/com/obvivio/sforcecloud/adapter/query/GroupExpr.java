/*
 * Wraps a column source as a grouping term with a fixed cost of 50, whatever the inner cost;
 * accept routes to visitGroup.
 */
package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.error.AdapterException;

public class GroupExpr extends WrappedExpr
	{
	static String	revision	= "$Revision: #1 $";

	public GroupExpr(QueryExpr columnSource)
		{
		super( TYPE_GROUP, columnSource );
		}

	@Override
	public int cost( )
		{
		return 50;
		}

	@Override
	public void accept( ExprVisitor visitor ) throws AdapterException
		{
		visitor.visitGroup( this );
		}

	@Override
	public QueryExpr clone( )
		{
		return new GroupExpr( getInner( ).clone( ) );
		}
	} // class GroupExpr
