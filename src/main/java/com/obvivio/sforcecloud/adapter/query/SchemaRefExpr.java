/*
 * Produced by WrappedExpr.wrapWithRef. It inherits cost and column metadata unchanged from the
 * inner expression, and visitors receive it through visitSchemaRef.
 */
package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.adapter.metadata.ForeignKeyRelation;
import com.obvivio.sforcecloud.error.AdapterException;

// Wraps an expression together with a foreign key relation.
//
public class SchemaRefExpr extends WrappedExpr
	{
	static String	revision	= "$Revision: #1 $";

	private final ForeignKeyRelation	ref;

	public SchemaRefExpr(QueryExpr columnSource, ForeignKeyRelation ref)
		{
		super( TYPE_ORDER, columnSource );
		this.ref = ref;
		}

	@Override
	public void accept( ExprVisitor visitor ) throws AdapterException
		{
		visitor.visitSchemaRef( this );
		}

	public ForeignKeyRelation getRef( )
		{
		return ref;
		}

	@Override
	public QueryExpr clone( )
		{
		// Deep-clones the inner expression and shares the relation.
		return new SchemaRefExpr( getInner( ).clone( ), ref );
		}
	} // class SchemaRefExpr
