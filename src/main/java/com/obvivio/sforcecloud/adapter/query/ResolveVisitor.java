/*
 * Walks a condition tree and attaches a foreign key relation to it. AND, OR and plain wrapper
 * nodes are descended, while each accessor, array accessor, group and order node has its inner
 * expression replaced by a SchemaRefExpr that carries the relation. Column and schema-ref nodes
 * are left alone, and the tree is changed in place.
 */
package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.adapter.metadata.ForeignKeyRelation;
import com.obvivio.sforcecloud.error.AdapterException;

public class ResolveVisitor extends ExprVisitor {
	static String revision = "$Revision: #1 $";

	private ForeignKeyRelation metadata;
	
	public ResolveVisitor(ForeignKeyRelation metadata) {
		this.metadata = metadata;
	}
	
	/**
	 * Returns the same root object it was given, because only inner expressions below wrapping
	 * nodes are replaced; null passes straight through.
	 */
	public QueryExpr resolve(QueryExpr expr) throws AdapterException {
		if (expr == null) 
			return null;
		
		expr.accept(this);
		
		return expr;
	}
	
	@Override
	public void visitOr(OrExpr orExpr) throws AdapterException {
		for (int i = 0; i < orExpr.getChildCount(); i++) {
			QueryExpr child = orExpr.getChild(i);
			
			child.accept(this);
		}
	}
	
	@Override
	public void visitAnd(AndExpr andExpr) throws AdapterException {
		for (int i = 0; i < andExpr.getChildCount(); i++) {
			QueryExpr child = andExpr.getChild(i);
			
			child.accept(this);
		}
	}
	
	@Override
	public void visitAccessor(AccessorExpr expr) throws AdapterException {
		// Does not descend any further, since the original inner expression now sits inside the
		// new SchemaRefExpr; a second resolve over the same tree nests a second SchemaRefExpr.
		expr.wrapWithRef(metadata);
	}
	
	@Override
	public void visitArrayAccessor(ArrayAccessorExpr expr) throws AdapterException {
		expr.wrapWithRef(metadata);
	}
	
	@Override
	public void visitGroup(GroupExpr expr) throws AdapterException {
		expr.wrapWithRef(metadata);
	}
	
	@Override
	public void visitOrder(OrderExpr expr) throws AdapterException {
		expr.wrapWithRef(metadata);
	}
	
	@Override
	public void visitWrapper(WrapperExpr expr) throws AdapterException {
		// recurse
		
		expr.getInner().accept(this);
	}
	
	/**
	 * Left untouched, so a SchemaRefExpr reached through a wrapper is not wrapped again.
	 */
	@Override
	public void visitSchemaRef(SchemaRefExpr schemaRef) throws AdapterException {
	}
	
	@Override
	public void visitColumn(ColumnExpr column) throws AdapterException {
	}	
}
