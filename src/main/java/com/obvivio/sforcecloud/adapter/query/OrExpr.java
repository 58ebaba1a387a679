/*
 * Disjunction node over two or more children, whose cost is the sum of its children's costs.
 */
package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.error.AdapterException;

public class OrExpr extends CompositeExpr {
	static String revision = "$Revision: #1 $";
	
	public OrExpr(QueryExpr expr1, QueryExpr expr2) {
		super(TYPE_OR);
		
		this.addChild(expr1);
		this.addChild(expr2);
	}
	
	/**
	 * Used only by clone, which fills the children through copyInto.
	 */
	private OrExpr() {
		super(TYPE_OR);
	}
	
	@Override
	public void accept(ExprVisitor visitor) throws AdapterException {
		visitor.visitOr(this);
	}
	
	@Override
	public QueryExpr clone() {
		OrExpr clone = new OrExpr();
		
		copyInto(clone);
		
		return clone;
	}
	
	@Override
	public int cost() {
		int value = 0;
		
		for (int i = 0; i < children.size(); i++)
			value += children.get(i).cost();
		
		return value;
	}

	@Override
	public ColumnMapping getMetadata() {
		return null;
	}
}
