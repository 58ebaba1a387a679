/*
 * Base of the query expression tree: every node carries a kind code, accepts an ExprVisitor,
 * clones itself deeply, and reports a relative cost and optional column metadata. The static
 * combineOr and combineAnd helpers merge conditions into flattened n-ary nodes, treating null as
 * absent.
 */
package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.error.AdapterException;

public abstract class QueryExpr {
	static String revision = "$Revision: #1 $";
	
	// WrapperExpr
	public static final int TYPE_WRAPPER = 20;
	
	public static final int TYPE_AGGREGATE = 21;
	
	public static final int TYPE_SCALAR = 22;
	
	public static final int TYPE_SUM = 23;
	
	public static final int TYPE_COUNT = 24;
	
	public static final int TYPE_MIN = 25;
	
	public static final int TYPE_MAX = 26;
	
	public static final int TYPE_AVG = 27;
	
	// OrExpr
	public static final int TYPE_OR = 28;
	
	// AndExpr
	public static final int TYPE_AND = 29;
	
	// ArrayAccessor
	public static final int TYPE_ARRAY = 30;
	
	// GroupExpr
	public static final int TYPE_GROUP = 31;
	
	public static final int TYPE_EXTRA = 32;
	
	// SchemaRefExpr
	public static final int TYPE_ORDER = 33;
	
	// ColumnExpr
	public static final int TYPE_COLUMN = 34;
	
	/**
	 * Set once in the constructor. CompositeExpr flattening and the casts in the combine methods
	 * trust this code, so an expression of kind TYPE_OR must be an OrExpr and one of kind TYPE_AND
	 * must be an AndExpr.
	 */
	protected int kind; // Dispatch code
	
	public abstract void accept(ExprVisitor visitor) throws AdapterException;
	
	protected QueryExpr(int kind) {
		this.kind = kind;
	}
	
	public int getKind() {
		return kind;
	}
	
	@Override
	public abstract QueryExpr clone();
	
	public abstract boolean isLeaf();
	
	// Get relative 'cost' for expression
	public abstract int cost();
	
	public abstract ColumnMapping getMetadata();

	/**
	 * An existing OrExpr argument is extended in place and returned, so callers still holding it
	 * see the new children. For example, combineOr(OR(a,b), c) returns that same object, now
	 * OR(a,b,c), while combineOr(a, OR(b,c)) returns OR(b,c,a).
	 */
	public static QueryExpr combineOr(QueryExpr expr1, QueryExpr expr2) {
		if (expr1 == null) {
			if (expr2 == null)
				return null;
			
			return expr2;
		}
		
		if (expr2 == null)
			return expr1;
		
		if (expr1.getKind() == TYPE_OR) {
			OrExpr or = (OrExpr) expr1;
			
			if (expr2.getKind() == TYPE_OR) {
				OrExpr that = (OrExpr) expr2;
				
				for (int j = 0; j < that.getChildCount(); j++)
					or.addChild(that.getChild(j));
			}
			else
				or.addChild(expr2);
			
			return or;
		}
		
		if (expr2.getKind() == TYPE_OR) {
			OrExpr or = (OrExpr) expr2;
			
			or.addChild(expr1);
			
			return or;
		}
		
		return new OrExpr(expr1, expr2);
	}

	/**
	 * Follows the same rules as combineOr: null arguments are dropped, and an existing AndExpr is
	 * extended in place and returned.
	 */
	public static QueryExpr combineAnd(QueryExpr expr1, QueryExpr expr2) {
		if (expr1 == null) {
			if (expr2 == null)
				return null;
			
			return expr2;
		}
		
		if (expr2 == null)
			return expr1;
		
		if (expr1.getKind() == TYPE_AND) {
			AndExpr and = (AndExpr) expr1;
			
			if (expr2.getKind() == TYPE_AND) {
				AndExpr that = (AndExpr) expr2;
				
				for (int j = 0; j < that.getChildCount(); j++)
					and.addChild(that.getChild(j));
			}
			else
				and.addChild(expr2);
			
			return and;
		}
		
		if (expr2.getKind() == TYPE_AND) {
			AndExpr and = (AndExpr) expr2;
			
			and.addChild(expr1);
			
			return and;
		}
		
		return new AndExpr(expr1, expr2);
	}
}
