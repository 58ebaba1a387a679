/*
 * Conjunction node over two or more children, flattened through CompositeExpr.addChild and
 * deep-copied by clone.
 */
package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.error.AdapterException;

public class AndExpr extends CompositeExpr {
	static String revision = "$Revision: #1 $";

	public AndExpr(QueryExpr expr1, QueryExpr expr2) {
		super(QueryExpr.TYPE_AND);
		
		this.addChild(expr1);
		this.addChild(expr2);
	}
	
	/**
	 * Used only by clone, which fills the children through copyInto.
	 */
	private AndExpr() {
		super(QueryExpr.TYPE_AND);
	}
	
	@Override
	public void accept(ExprVisitor visitor) throws AdapterException {
		visitor.visitAnd(this);
	}
	
	@Override
	public QueryExpr clone() {
		AndExpr clone = new AndExpr();
		
		copyInto(clone);
		
		return clone;
	}
	
	@Override
	public int cost() {
		int value = 0;
		
		for (int i = 0; i < children.size(); i++)
			value = Math.min(value, children.get(i).cost());
		
		if (value != 0) {
			value /= children.size();
		}
		
		return value;
	}

	@Override
	public ColumnMapping getMetadata() {
		return null;
	}
}
