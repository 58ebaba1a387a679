/*
 * Pairs an inner expression with a RowAccessor that supplies per-row values and null tests. Its
 * cost is fixed by its kind and does not depend on the inner expression.
 */
package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.error.AdapterException;

public class AccessorExpr extends WrappedExpr {
	static String revision = "$Revision: #2 $";
	
	RowAccessor accessor;

	public AccessorExpr(int type, QueryExpr expr, RowAccessor accessor) {
		super(type, expr);
		
		this.accessor = accessor;
	}
	
	@Override
	public int cost() {
		switch ( kind ) {
		case TYPE_AGGREGATE:
			return 100;

		default:
			return 20;
		}
	}

	public Object getValue( Statement2 statement, int childIndex) throws AdapterException {
		return accessor.getValue(statement, childIndex);
	}

	public RowAccessor getAccessor() throws AdapterException {
		return accessor;
	}

	/**
	 * True when the accessor reports the value at childIndex as null.
	 */
	public boolean test(int childIndex) {
		return accessor.isNull(childIndex);
	}
	
	@Override
	public void accept(ExprVisitor visitor) throws AdapterException {
		visitor.visitAccessor(this);
	}
	
	@Override
	public QueryExpr clone() {
		return new AccessorExpr( kind, getInner().clone(), accessor );
	}
}
