/*
 * Builds a tree of per-table query nodes, where each node records the columns selected from its
 * table and a filter, and child ColumnQuery nodes stand for joined tables. All column lookups
 * share one flat numbering: a node's own columns come first, then each child's whole subtree in
 * child order. isRequired, getSqlColumn and findColumnIndex therefore subtract counts as they walk
 * the children, and collectContexts lists cursors in that same pre-order.
 */
package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.SourceTable;
import com.obvivio.sforcecloud.sql.CloudTableCursor;
import com.obvivio.sforcecloud.sql.ColumnSource;
import com.obvivio.sforcecloud.sql.Cursor;
import com.obvivio.sforcecloud.sql.SqlColumn;
import com.obvivio.sforcecloud.sql.TableNode;

import java.util.ArrayList;

/**
 * QueryNode is a simple tree node that is used to remember the columns
 * selected from a table and the filter condition for that table. Queries
 * are done by creating a tree of query nodes that correspond to the tree
 * of tables; each child node restricts a joined table to a specific parent.
 */
public abstract class QueryNode2 {
	
    static String revision = "$Revision: #3 $"; //$NON-NLS-1$

	final SourceTable table;
	final CloudTableCursor context;
	
	private final TableNode sqlSource;

	private final ArrayList<ColumnQuery> children = new ArrayList<ColumnQuery>();
	public ArrayList<ColumnMapping> columns = new ArrayList<ColumnMapping>();
	protected QueryExpr condition;
	
	/**
	 * The column list is copied shallowly, while each child is cloned through ColumnQuery.clone,
	 * which recurses into its own children.
	 */
	protected QueryNode2(QueryNode2 source) {
		columns = (ArrayList<ColumnMapping>) source.columns.clone();
		for (int i = 0;i < source.children.size();i++) {
			ColumnQuery qn = source.children.get(i);
			children.add(qn.clone());
		}
		
		sqlSource = source.sqlSource;
		table = source.table;
		context = source.context;
	}
	
	protected QueryNode2(CloudTableCursor context) {
		this.sqlSource = (TableNode) context.getTableDef();
		this.table = sqlSource.metadata;
		this.context = context; 
	}
	
	public SourceTable getTable() {
		return table;
	}
	public TableNode getSqlSource() {
		return sqlSource;
	}

	public CloudTableCursor getContext() {
		return context;
	}

	/**
	 * Takes sources for this cursor from fList until findNext returns null, adding one child per
	 * source. The next source is fetched before the new child builds its own subtree from the same
	 * list.
	 */
	public void buildChildren(ArrayList<ColumnSource> fList) {
		ColumnSource cSource = ColumnSource.findNext(fList, context, false);
		while (cSource != null) {
			 ColumnQuery childNode = new ColumnQuery(cSource.cursor, cSource.relation);
			 children.add(childNode);
			 cSource = ColumnSource.findNext(fList, context, false);
			 childNode.buildChildren(fList);
		}
	}
	
	public void addChild(ColumnQuery cq) {
		children.add(cq);
	}
	
	public ColumnQuery getChild(int index) {
		return children.get(index);
	}
	
	public int childCount() {
		return children.size();
	}
	
	public void setCondition(QueryExpr e) {
		this.condition = e;
	}
	
	public QueryExpr getCondition() {
		return condition;
	}
	
	public void addColumn(ColumnMapping fm) {
		columns.add(fm);
	}
	
	public int columnCount() {
		return columns.size();
	}
	
	public ColumnMapping getColumn(int i) {
		return columns.get(i);
	}

	/**
	 * Compares by identity rather than equals, and ColumnQuery stores the -1 miss result as its
	 * key index.
	 */
	public int indexOfColumn(ColumnMapping cm) {
		int size = this.columns.size();
		for (int i = 0;i < size;i++) {
			if (cm == this.columns.get(i)) {
				return i;
			}
		}
		return -1;
	}
	
	public int totalColumnCount() {
		int n = columns.size();
		for (int i = 0; i < children.size(); i++) {
			QueryNode2 qn = children.get(i);
			n += qn.totalColumnCount();
		}
		return n;
	}
	
	/**
	 * Own columns match only when this cursor matches db and schema. A hit inside a child's
	 * subtree is offset by the columns before that child. A match on the child's primary-key name
	 * returns the child's index, which points into this node's own list.
	 */
	public int findColumnIndex(String db, String schemaName, String colName) {
		int colCount = columns.size();
		if (context.findContext(db, schemaName) != null) {
			for (int i = 0; i < colCount; i++) {
				if (colName.equals(columns.get(i).getName()))
					return i;
			}
		}

		int index = colCount;
		for (int i = 0; i < children.size(); i++) {
			ColumnQuery child = children.get(i);
			int idx = child.findColumnIndex(db, schemaName, colName);
			if (idx != -1)
				return idx + index;
			
			if (child.getContext().findContext(db, schemaName) != null && colName.equals(child.getMetadata().getPrimaryKeyColumn().getName()) ) {
				return child.getIndex();
			}
			
			index += child.totalColumnCount();
		}
			
		return -1;
	}
	
	/**
	 * Finds the table cursor in this node or its descendants that corresponds
	 * to a specific database and schema.
	 * 
	 * @param database the database name
	 * @param schema the schema name
	 * @return the matching table cursor, or <code>null</code> if none matches
	 */
	public CloudTableCursor findContext(String database, String schema) {
		CloudTableCursor result = null;
		// The lookup only decides whether this node matches, and the node's own cursor is what
		// gets returned; otherwise the children are searched depth first.
		if (context.findContext(database, schema) != null) {
			result = context;
		}
		else {
			for (QueryNode2 child : children) {
				result = child.findContext(database, schema);
				if (result != null)
					break;
			}
		}
		return result;
	}
	
	/**
	 * With 3 own columns and children of totals 2 and 4, index 6 becomes 3, skips the first child
	 * (3 >= 2) and maps to index 1 of the second. An aggregated cursor marks none of its own
	 * columns required, and an index past the end gives false.
	 */
	public boolean isRequired(int index) {
		if (index < columns.size()) {
			ColumnMapping cm = getColumn(index);
			return !((Cursor) context).aggregated && cm.hasFlag(30);
		}
		
		index -= columns.size();
		for (int i = 0; i < children.size(); i++) {
			ColumnQuery q = children.get(i);
			int colcount = q.totalColumnCount();
			if (index < colcount) {
				return q.isRequired(index);
			}
			index -= colcount;
		}
		
		return false;
	}
	/**
	 * Follows the same flat numbering as isRequired and returns null past the end.
	 */
	public SqlColumn getSqlColumn(int index) {
		if (index < columns.size()) {
			int cidx = columns.get(index).getIndex();
			return sqlSource.getColumn(cidx);
		}
		
		index -= columns.size();
		for (int i = 0; i < children.size(); i++) {
			ColumnQuery q = children.get(i);
			int colcount = q.totalColumnCount();
			if (index < colcount) {
				return q.getSqlColumn(index);
			}
			index -= colcount;
		}

		return null;
	}

	public void collectContexts(ArrayList<CloudTableCursor> tcs) {
		tcs.add(context);
		for (int i = 0; i < children.size(); i++) {
			ColumnQuery child = children.get(i);
			child.collectContexts(tcs);
		}
	}
}
