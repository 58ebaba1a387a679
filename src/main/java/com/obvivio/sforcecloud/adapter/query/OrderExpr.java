/*
 * Wraps a column source as an ordering term with a fixed cost of 50; accept routes to visitOrder.
 */
package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.error.AdapterException;

public class OrderExpr extends WrappedExpr
	{
	static String	revision	= "$Revision: #1 $";

	public OrderExpr(QueryExpr columnSource)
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
		visitor.visitOrder( this );
		}

	@Override
	public QueryExpr clone( )
		{
		return new OrderExpr( getInner( ).clone( ) );
		}
	} // class OrderExpr
