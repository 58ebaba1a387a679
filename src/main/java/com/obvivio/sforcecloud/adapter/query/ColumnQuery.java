/*
 * Models a table joined through a foreign key as a child node of the query tree. The node holds
 * the relation and the position of its foreign-key column among the parent's selected columns.
 * Both resolve and buildCondition fill that position from the parent, select the non-primary-key
 * columns the cursor uses, then recurse into the children. buildCondition also ORs together the
 * resolved filters of the whole subtree, and valueAt turns a flat column index of the subtree into
 * an array accessor expression.
 */
package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.ForeignKeyRelation;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.CloudTableCursor;
import com.obvivio.sforcecloud.sql.Cursor;
import com.obvivio.sforcecloud.sql.TableRefNode;

public class ColumnQuery extends QueryNode2 {
	
    static String revision = "$Revision: #3 $"; //$NON-NLS-1$

	private final ForeignKeyRelation metadata;
	/**
	 * Position of the relation's foreign-key column in the parent's own column list, or -1 when
	 * the parent has not selected it; stays 0 until resolve or buildCondition runs.
	 */
	private int index;

	public ColumnQuery(CloudTableCursor context, ForeignKeyRelation fk) {
		super(context);
		this.metadata = fk;
	}

	private ColumnQuery(ColumnQuery source) {
		super(source);
		this.metadata = source.metadata;
		this.index = source.index;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	protected ColumnQuery clone() {
		return new ColumnQuery(this);
	}
	
	public ForeignKeyRelation getMetadata() {
		return metadata;
	}
	public int getIndex() {
		return index;
	}

	/**
	 * Must run after the parent has added its columns, because the index is read from the parent's
	 * list. The condition field gets the cursor's query as is, without the ResolveVisitor
	 * rewriting that buildCondition applies.
	 */
	final void resolve(QueryNode2 parent) throws AdapterException {
		index = parent.indexOfColumn(metadata.getForeignKeyColumn());
		
		int n = table.getColumnCount();
		condition = context.getQuery();
		for (int i = 0; i < n; i++) {
			ColumnMapping cm = table.getColumn(i);
			// The cast requires the cursor to be a TableRefNode, whose usedColumns flags follow
			// the table's column positions.
			if (!cm.isPrimaryKey() && ((TableRefNode) context).usedColumns[i])
				addColumn(cm);
		}
		for (int i = 0; i < childCount(); i++) {
			getChild(i).resolve(this);
		}
			
	}
	
	final QueryExpr buildCondition(QueryNode2 parent) throws AdapterException {
		index = parent.indexOfColumn(metadata.getForeignKeyColumn());
		int n = table.getColumnCount();
		ResolveVisitor v = new ResolveVisitor(metadata);
		// This local shadows the condition field, which this method leaves untouched, and only a
		// clone of the cursor's query is resolved.
		QueryExpr condition = context.getQuery();
		if (condition != null)
			condition = v.resolve(condition.clone());
		if (!((Cursor) context).aggregated) {
			ColumnExpr ncol = new ColumnExpr(metadata.getForeignKeyColumn());
			// make sure the key column is in the object query
			condition = QueryExpr.combineOr(condition, new GroupExpr(ncol));
		}
		for (int i = 0; i < n; i++) {
			ColumnMapping cm = table.getColumn(i);
			if (!cm.isPrimaryKey() && ((TableRefNode) context).usedColumns[i])
				addColumn(cm);
		}
		if (columnCount() == 0) {
			// Choose one column so that something will be generated.
			for (int i = 0; i < n; i++) {
				ColumnMapping cm = table.getColumn(i);
				if (!cm.isPrimaryKey()) {
					addColumn(cm);
					break;
				}
			}
		}
		for (int i = 0; i < childCount(); i++) {
			QueryExpr cc = getChild(i).buildCondition(this);
			if (cc != null) {
				// Each child's condition is resolved again with this node's relation before it is
				// ORed in.
				condition = QueryExpr.combineOr(condition, v.resolve(cc.clone()));
			}
		}
		
		return condition;
	}
	
	/**
	 * The parameter shadows the field. For example, with 2 own columns and children of totals 3
	 * and 1, index 5 becomes 3, skips the first child and lands on index 0 of the second; past the
	 * end the result is null.
	 */
	final ArrayAccessorExpr valueAt(ValueSet values, int index) throws AdapterException {
		ArrayAccessorExpr result = null;
		ResolveVisitor v = new ResolveVisitor(metadata);
		if (index >= columnCount()) {
			index -= columnCount();
			for (int i = 0; i < childCount(); i++) {
				ColumnQuery q = getChild(i);
				int colcount = q.totalColumnCount();
				if (index < colcount) {
					return (ArrayAccessorExpr) v.resolve(q.valueAt(values, index));
				}
				index -= colcount;
			}
			return result;
		}
		
		ColumnMapping cm = getColumn(index);
		result = (ArrayAccessorExpr) v.resolve(new ArrayAccessorExpr(new ColumnExpr(cm), values));
		return result;
	}

}
