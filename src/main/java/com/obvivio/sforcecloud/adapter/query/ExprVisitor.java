/*
 * Double-dispatch base for walking QueryExpr trees: each expression's accept calls the one visit
 * method for its class. Composite and wrapper nodes do not descend on their own, so each visitor
 * decides whether to recurse.
 */
package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.error.AdapterException;

public abstract class ExprVisitor {
	static String revision = "$Revision: #1 $";

	public abstract void visitOr(OrExpr or) throws AdapterException;
	
	public abstract void visitAnd(AndExpr and) throws AdapterException;
	
	public abstract void visitAccessor(AccessorExpr accessor) throws AdapterException;
	
	public abstract void visitArrayAccessor(ArrayAccessorExpr accessor) throws AdapterException;
	
	public abstract void visitOrder(OrderExpr order) throws AdapterException;
	
	public abstract void visitGroup(GroupExpr group) throws AdapterException;
	
	public abstract void visitWrapper(WrapperExpr qualified) throws AdapterException;
	
	public abstract void visitSchemaRef(SchemaRefExpr schemaRef) throws AdapterException;

	public abstract void visitColumn(ColumnExpr column) throws AdapterException;
}
