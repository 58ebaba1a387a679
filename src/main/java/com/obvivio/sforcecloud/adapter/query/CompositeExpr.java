/*
 * Base for n-ary nodes such as AndExpr and OrExpr, holding an ordered child list.
 */
package com.obvivio.sforcecloud.adapter.query;

import java.util.ArrayList;

public abstract class CompositeExpr extends QueryExpr {
	static String revision = "$Revision: #1 $";
	
	protected ArrayList<QueryExpr> children = new ArrayList<QueryExpr>();
	
	protected CompositeExpr(int kind) {
		super(kind);
	}
	
	@Override
	public boolean isLeaf()
	{
		return false;
	}
	
	/**
	 * Flattens one level: adding a child of the same kind splices in that child's own children, so
	 * adding OR(a,b) to OR(c) gives OR(c,a,b). The cast assumes that any expression of this kind
	 * is a CompositeExpr.
	 */
	public void addChild(QueryExpr child) {

		if (child.getKind() == this.kind) {
			CompositeExpr that = (CompositeExpr) child;
			
			for (int i = 0; i < that.getChildCount(); i++)
				children.add(that.getChild(i));
		}
		else
			children.add(child);
	}

	public int getChildCount() {
		return children.size();
	}

	public QueryExpr getChild(int childIndex) {
		return children.get(childIndex);
	}
	
	/**
	 * Clones each child into that through addChild, so same-kind children are flattened again.
	 */
	protected void copyInto(CompositeExpr that) {
		int count = children.size();
		
		for ( int index = 0; index < count; index++ )
			that.addChild( children.get(index).clone() );
	}
}
