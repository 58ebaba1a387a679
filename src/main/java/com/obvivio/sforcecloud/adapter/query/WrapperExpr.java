/*
 * Generic single-child wrapper of kind TYPE_WRAPPER that adds no cost of its own; ResolveVisitor
 * descends through it rather than wrapping its inner expression.
 */
package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.error.AdapterException;

public class WrapperExpr extends WrappedExpr
	{
	static String	revision	= "$Revision: #1 $";

	public WrapperExpr(QueryExpr expr)
		{
		super( TYPE_WRAPPER, expr );
		}

	@Override
	public boolean isLeaf( )
		{
		return false;
		}

	@Override
	public void accept( ExprVisitor visitor ) throws AdapterException
		{
		visitor.visitWrapper( this );
		}

	@Override
	public QueryExpr clone( )
		{
		return new WrapperExpr( getInner( ).clone( ) );
		}
	} // class WrapperExpr
