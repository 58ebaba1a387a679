/*
 * Base for single-child expressions: cost and column metadata come from the inner expression
 * unless a subclass overrides them. wrapWithRef lets ResolveVisitor replace the inner expression
 * with a SchemaRefExpr around it.
 */
package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.ForeignKeyRelation;

public abstract class WrappedExpr extends QueryExpr
	{
	static String	revision	= "$Revision: #1 $";

	private QueryExpr	inner;

	public WrappedExpr(int type, QueryExpr expr)
		{
		super( type );

		inner = expr;
		}

	@Override
	public int cost( )
		{
		return inner.cost( );
		}

	@Override
	public boolean isLeaf( )
		{
		return false;
		}

	public QueryExpr getInner( )
		{
		return inner;
		}

	@Override
	public ColumnMapping getMetadata( )
		{
		return inner.getMetadata( );
		}

	/**
	 * SchemaRefExpr takes its cost and metadata from what it wraps, so wrapping changes neither
	 * this node's cost nor its getMetadata result.
	 */
	final
	void wrapWithRef( ForeignKeyRelation ref )
		{
		inner = new SchemaRefExpr( inner, ref );
		}

	} // class WrappedExpr
