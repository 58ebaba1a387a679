/*
 * Pairs an inner expression, such as the column that QueryNode.addCondition passes in, with a
 * RowAccessor that yields a whole array of values per call; cost is fixed at 20.
 */
package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.error.AdapterException;

public class ArrayAccessorExpr extends WrappedExpr {
	static String revision = "$Revision: #2 $";

	private RowAccessor accessor;
	
	public ArrayAccessorExpr(QueryExpr expr, RowAccessor accessor) {
		super(TYPE_ARRAY, expr);
		
		this.accessor = accessor;
	}

	@Override
	public int cost() {
		return 20;
	}

	/**
	 * Delegates to the accessor; with a ValueSet, the values are converted when columnIndex
	 * differs from the set's own index.
	 */
	public Object[] getValues(Statement2 stmt, int columnIndex) throws AdapterException {
		return accessor.getRow(stmt, columnIndex);
	}
	
	public Object[] getNextValues(Statement2 stmt) throws AdapterException {
		return accessor.getNextRow(stmt);
	}
	
	@Override
	public void accept(ExprVisitor visitor) throws AdapterException {
		visitor.visitArrayAccessor(this);
	}
	
	@Override
	public QueryExpr clone() {
		return new ArrayAccessorExpr( getInner().clone(), accessor );
	}
}
