/*
 * Leaf that refers to one mapped column; its metadata is that column, and its clones share the
 * same ColumnMapping.
 */
package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.error.AdapterException;

public class ColumnExpr extends LeafExpr {
	static String revision = "$Revision: #1 $";
	
	private final ColumnMapping column;

	public ColumnExpr(ColumnMapping column) {
		super(QueryExpr.TYPE_COLUMN);
		
		this.column = column;
	}
	
	@Override
	public ColumnMapping getMetadata() {
		return column;
	}
	
	@Override
	public void accept(ExprVisitor visitor) throws AdapterException {
		visitor.visitColumn(this);
	}

	@Override
	public int cost() {
		return 1;
	}
	
	@Override
	public QueryExpr clone() {
		return new ColumnExpr( column );
	}
}
