/*
 * Renders a query expression tree as SOQL condition text by visiting each node and appending to
 * one shared StringBuilder. toSql starts the walk at the root and returns everything in the buffer
 * without clearing it, so reset must run between queries or earlier text stays in front. Columns
 * are written qualified by their table or relationship path. Comparison values come from the bound
 * statement and are formatted by the column's own appendValue.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.adapter.metadata.MetaColumn;
import com.obvivio.sforcecloud.adapter.query.AccessorExpr;
import com.obvivio.sforcecloud.adapter.query.AndExpr;
import com.obvivio.sforcecloud.adapter.query.ArrayAccessorExpr;
import com.obvivio.sforcecloud.adapter.query.ColumnExpr;
import com.obvivio.sforcecloud.adapter.query.ExprVisitor;
import com.obvivio.sforcecloud.adapter.query.GroupExpr;
import com.obvivio.sforcecloud.adapter.query.OrExpr;
import com.obvivio.sforcecloud.adapter.query.OrderExpr;
import com.obvivio.sforcecloud.adapter.query.QueryExpr;
import com.obvivio.sforcecloud.adapter.query.SchemaRefExpr;
import com.obvivio.sforcecloud.adapter.query.WrapperExpr;
import com.obvivio.sforcecloud.error.AdapterException;

public class SforceQueryWriter extends ExprVisitor {
	static String revision = "$Revision: #1 $";
	private final StringBuilder buffer = new StringBuilder();
	/**
	 * True while a relationship path is being written, so nested references and the final column
	 * skip their own table prefix.
	 */
	private boolean inQualifiedField;
	// parameter values come from the underlying statement
	private SforceAdapter bindings;

	final String toSql(QueryExpr expr) throws AdapterException {
		expr.accept(this);
		return buffer.toString();
	}

	SforceQueryWriter(SforceAdapter b) {
		bindings = b;
	}

	public void reset() {
		buffer.setLength(0);
	}

	@Override
	public void visitOr(OrExpr orExpr) throws AdapterException {
		// Each child is wrapped in parentheses so its own joins keep their grouping; the joiner
		// goes only between children.
		boolean first = true;
		int size = orExpr.getChildCount();
		for (int i = 0; i < size; ++i) {
			if (!first)
				buffer.append(" AND ");
			QueryExpr child = orExpr.getChild(i);
			buffer.append("(");
			child.accept(this);
			buffer.append(")");
			first = false;
		}
	}

	@Override
	public void visitAnd(AndExpr andExpr) throws AdapterException {
		boolean first = true;
		for (int i = 0; i < andExpr.getChildCount(); ++i) {
			if (!first)
				buffer.append(" OR ");
			QueryExpr child = andExpr.getChild(i);
			buffer.append("(");
			child.accept(this);
			buffer.append(")");
			first = false;
		}
	}

	@Override
	public void visitAccessor(AccessorExpr accessorExpr) throws AdapterException {
		QueryExpr child = accessorExpr.getInner();
		child.accept(this);
		// The left side is rendered first, then the operator, then the literal, e.g. "T.C >= "
		// followed by the value's text.
		buffer.append(operatorSymbol(accessorExpr.getKind()));
		// 9 and 42 stand for the TODAY and NOW literals
		if (accessorExpr.test(9)) {
			buffer.append("TODAY");
		} else if (accessorExpr.test(42)) {
			buffer.append("NOW");
		} else {
			// Other values are read from the bindings, converted to the column's SQL type and
			// written by the column itself, so their formatting follows the column.
			SforceColumn fi = (SforceColumn) child.getMetadata().getColumn();
			Object value = accessorExpr.getValue(bindings, fi.getSqlType());
			fi.appendValue(buffer, value);
		}
	}

	@Override
	public void visitArrayAccessor(ArrayAccessorExpr aae) throws AdapterException {
		QueryExpr child = aae.getInner();
		child.accept(this);
		SforceColumn fi = (SforceColumn) child.getMetadata().getColumn();
		buffer.append(" IN (");
		Object[] rawData = aae.getValues(bindings, fi.getSqlType());
		// An empty value list renders "IN (null)" rather than "IN ()"; otherwise the values are
		// comma-separated, e.g. two values give "IN (v1,v2)".
		if (rawData.length == 0)
			buffer.append("null");
		else {
			boolean first = true;
			for (int i = 0; i < rawData.length; ++i) {
				if (!first)
					buffer.append(",");
				fi.appendValue(buffer, rawData[i]);
				first = false;
			}
		}
		buffer.append(")");
	}

	@Override
	public void visitOrder(OrderExpr orderExpr) throws AdapterException {
		orderExpr.getInner().accept(this);
		// Renders a null test on the inner expression, e.g. "T.C = null"; visitGroup writes the
		// matching "!= null".
		buffer.append(" = null");
	}

	@Override
	public void visitWrapper(WrapperExpr wrapperExpr) throws AdapterException {
		buffer.append("NOT (");
		wrapperExpr.getInner().accept(this);
		buffer.append(")");
	}

	// maps comparison operator token codes to SOQL
	private static String operatorSymbol(int cid) {
		switch (cid) {
		case 21:
			return " = ";
		case 22:
			return " >= ";
		case 23:
			return " > ";
		case 24:
			return " < ";
		case 25:
			return " <= ";
		case 26:
			return " != ";
		case 27:
			return " LIKE ";
		}
		return null;
	}

	@Override
	public void visitSchemaRef(SchemaRefExpr nsExpr) throws AdapterException {
		SforceParentRelationship name = (SforceParentRelationship) nsExpr.getRef().getChildToParent();
		// The first reference in a path writes the owning entity's name once and raises the flag;
		// for entity T, relationship R and column C the result is "T.R.C". The flag is cleared
		// after the inner part returns, so the next field starts a fresh path.
		if (!inQualifiedField) {
			buffer.append(name.getEntity().getName());
			buffer.append(".");
			inQualifiedField = true;
		}
		buffer.append(name.getSforceName());
		buffer.append(".");
		nsExpr.getInner().accept(this);
		inQualifiedField = false;
	}

	@Override
	public void visitColumn(ColumnExpr columnExpr) throws AdapterException {
		MetaColumn mc = columnExpr.getMetadata().getColumn();
		// Outside a relationship path, a column is prefixed with its table name, giving "T.C".
		if (!inQualifiedField) {
			buffer.append(mc.getTable().getName());
			buffer.append(".");
		}
		buffer.append(mc.getName());
	}

	@Override
	public void visitGroup(GroupExpr groupExpr) throws AdapterException {
		groupExpr.getInner().accept(this);
		buffer.append(" != null");
	}
}
