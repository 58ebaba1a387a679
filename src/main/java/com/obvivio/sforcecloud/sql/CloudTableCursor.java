package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.RowCursor;
import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.SourceTable;
import com.obvivio.sforcecloud.adapter.query.AccessorExpr;
import com.obvivio.sforcecloud.adapter.query.ArrayAccessorExpr;
import com.obvivio.sforcecloud.adapter.query.ColumnExpr;
import com.obvivio.sforcecloud.adapter.query.OrderExpr;
import com.obvivio.sforcecloud.adapter.query.QueryExpr;
import com.obvivio.sforcecloud.adapter.query.QueryNode;
import com.obvivio.sforcecloud.adapter.query.WrapperExpr;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;

import java.util.ArrayList;

/**
 * This type of cursor is used for cloud tables. Conditions that can
 * be expressed in the table's query are pushed into it.
 */

public class CloudTableCursor extends TableRefNode
{
	static String revision = "$Revision: #6 $";

	/**
	 * Results of classifying a condition node.
	 */
	
	// Not pushable.
	
	static final int RESULT_NONE = 0x0;

	// A condition that can be pushed into the query.
	
	static final int RESULT_ANY = 0x1;

	// An AND whose two sides classify differently.
	
	static final int RESULT_BOTH = 0x2;

	// A column of this table.
	
	static final int RESULT_NULLABLE = 0x4; 
	
	// A value that can be compared with a column.
	
	static final int RESULT_CLOUD = 0x5;

	// A value that can be used on the right of operator 30.
	
	static final int RESULT_CLOUD_KEY = 0x6;

	// This is used to indicate that an array entry is not used.
	
	static final int NO_INDEX = -1;

	// The metadata for the associated table.

	final SourceTable metadataTable;
	
	// A builder used to translate SQL query expressions into the
	// equivalent rest interaction.
	
	final QueryNode queryBuilder;

	// This is the associated cloud (rest) table object.
	
	final TableNode cloudTable;

	// The array of row values. The array is updated in place by each
	// call to fetchNext(). It holds only the columns added to the query.

	private Object[] rowValues;

	// This is an array whose index is the column index of the table.
	// The value is an index into rowValues, or NO_INDEX.

	private int[] columnMap;
	
	// The row cursor opened by setParent().
	
	private RowCursor cursor;
	
	private boolean exhausted;

	private boolean initialized;

	// Passed to the query execution; when non-zero, the first value of
	// each fetched row is also passed to the cloud table.

	long sortIndex;
	
	// Passed to the query execution.
	
	boolean ordered;

	// If there is a join filter, it is stored here. The filter is 
	// applied after fetching the row rather than during the fetch.
	
	Expression extraFilter;

	// This indicates that we have pushed the immediate WHERE clause condition
	// into the query.
	
	private boolean filterPushed;
	
	/**
	 * We bind our underlying tableNode and create a queryBuilder
	 * to do query translations for any WHERE clause filtering.
	 * 
	 * @param p_table the underlying table definition
	 * @param p_alias the table alias, or its table name if no alias
	 * @param p_outerJoin the outer join flag
	 */ 
	
	CloudTableCursor(Node2 p_table, String p_alias, boolean p_outerJoin)
	{
		super(p_table, p_alias, p_outerJoin);
		cloudTable = (TableNode) p_table;
		metadataTable = cloudTable.metadata;

		queryBuilder = new QueryNode(this, null);
	}
	
	/**
	 * Create a RowSource for this rest table. The row source
	 * is built from the current values of the mapped columns.
	 * 
	 * @return a row source
	 * @throws AdapterException
	 */

	@Override
	final Row createRowSource()
		throws AdapterException
	{
		Object[] parameters = new Object[cloudTable.parameterCount];
		
		for (int i = 0; i < columnMap.length; ++i) {
			int scan = columnMap[i];
			if (scan != NO_INDEX)
				parameters[i] = rowValues[scan];
		}
		
		return cloudTable.rowSourceFor(parameters);
	}
	
	@Override
	final void close()
	{
		// Nothing to do.
	}

	@Override
	final boolean supportsRestart()
	{
		return true;
	}
	
	/**
	 * Close the row cursor opened by setParent(), if any.
	 */
	
	@Override
	final void closeCursor()
	{
		if (cursor != null) {
			try {
				cursor.close();
			}
			catch (AdapterException ex) {
				// ignored
			}
		}
	}
	
	/**
	 * This is only used to show plan file entries.
	 * 
	 * @param p_connection the active connection
	 * 
	 * @return a showplan text entry 
	 */
	
	@Override
	final String describe(Connection2 p_connection)
	{
		// Get the statement that is currently bound to this metadata
		// table; it does the translation to the equivalent query. We
		// trap an exception since we really just want it for display
		// purposes.
		 
		Statement2 statement = p_connection.getStatement(metadataTable);
		
		String sql;
		try {
			sql = statement.toSql(queryBuilder);
		}
		catch (AdapterException aex) {
			sql = aex.getMessage();
		}

		StringBuilder buf = new StringBuilder();
		
		buf.append(super.toString());
		buf.append('\n');
		
		buf.append("table=[");
		buf.append(super.table.getKey().name);
		buf.append("]\n");
		
		buf.append("alias=[");
		buf.append(getAlias());
		buf.append("]\n");
		
		buf.append("isOuterJoin=[");
		buf.append(outerJoin);
		buf.append("]\n");
		
		buf.append("query=[");
		buf.append(sql);
		buf.append("]\n");

		// Show the condition.
		
		String text = (super.condition == null ? "null" : condition.describe(p_connection));
		buf.append("eAnd=[");
		buf.append(text);
		buf.append("]\n");

		// Show the join expression, which may be null.
		
		text = extraFilter == null ? "null" : extraFilter.describe(p_connection);
		buf.append("eJoin=[");
		buf.append(text);
		buf.append("]\n");

		return buf.toString();
	}
	
	/**
	 * This is used to resolve column reference. Since we cannot
	 * have column references to a cloud table, we should never
	 * make this call.
	 * 
	 * @return null
	 */
	
	@Override
	final Selection getSourceTable()
	{
		ErrorCodes.expect(false, "cloud table not expected here");
		return null;
	}
	
	/**
	 * Get a cursor value.
	 * 
	 * @param p_columnIndex the index of the requested column
	 * 
	 * @return a cursor value
	 * 
	 * @throws AdapterException
	 */
	
	@Override
	final Object getValue(int p_columnIndex)
		throws AdapterException
	{
		int scan = columnMap[p_columnIndex];
		
		if (scan == NO_INDEX)
			return null;
		
		return rowValues[scan];
	}
	
	/**
	 * Prepare the cloud table for use in a query. If the columns
	 * are already built and there is a join filter, an index join
	 * is put on top of this cursor.
	 *  
	 * @param p_connection the current connection
	 * 
	 * @returns the resultant cursor
	 * 
	 * @throws AdapterException
	 */
	
	@Override
	final Cursor prepare(Connection2 p_connection, ArrayList<Cursor> p_backSkipList)
		throws AdapterException
	{
		if (initialized) {
			if (extraFilter != null) {
				// We have a join filter that we will apply through an index.
				JoinCursor owner = new JoinCursor(this);
				// Bind the join filter to this cursor.
				owner.computeSelectivity((ArrayList) null);
				owner.bindJoins();
				// Remove the join filter from this cursor.
				detach(owner);
				// Create an index that can be used on the join column.
				IndexJoinNode child = new IndexJoinNode(owner);
				child.setActive(true);
				child.prepareIndex(p_connection, false);
				p_backSkipList.add(child);
				return child;
			}
		}
		else
			buildColumns(p_connection);
		return this;
	}
	
	/**
	 * This method is called when we are about to loop through
	 * a set of rows.
	 * 
	 * @param p_connection the active connection
	 * @param p_parent the parent join of this cursor
	 * 
	 * @throws AdapterException
	 */
	
	@Override
	final void setParent(Connection2 p_connection, Cursor p_parent)
		throws AdapterException
	{
		if (rowValues == null)
			buildColumns(p_connection);
		// Allow us to use this again.
		exhausted = false;
		// Run the query for this table.
		Statement2 statement = p_connection.getStatement(metadataTable);
		cursor = statement.executeQuery(queryBuilder, sortIndex, ordered);
	}
	
	/**
	 * Build the column map and add the needed columns to the query.
	 * A column is fetched if it is a key column or is used.
	 */
	
	private final void buildColumns(Connection2 p_connection)
	{
		int len = metadataTable.getColumnCount();
		
		columnMap = new int[len];
		
		for (int i = 0; i < len; ++i) {
			ColumnMapping col = metadataTable.getColumn(i);
				
			if (col.isPrimaryKey() || col.getPrimaryKeyOrdinal() != NO_INDEX || usedColumns[i] == true) {
				columnMap[i] = queryBuilder.columnCount();
				queryBuilder.addColumn(col);
			}
				
			// Otherwise, we skip this column - we don't have to get it
			// from the REST call.
				
			else {
				columnMap[i] = NO_INDEX;
			}
		}
		// One value for each column added to the query.
		rowValues = new Object[queryBuilder.columnCount()];
		initialized = true;
	}

	/**
	 * Same as fetchNext(), but fails if the cursor is exhausted.
	 */
	
	@Override
	final boolean restart(Connection2 p_connection)
		throws AdapterException
	{
		ErrorCodes.check(exhausted == false, "Cursor cannot restart");
		return fetchNext(p_connection);
	}

	/**
	 * Position to the next row that passes the filters. The values
	 * of the row are accessed via the getValue method.
	 * 
	 * @return false if there are no more rows
	 * @throws AdapterException
	 */
	
	@Override
	final boolean fetchNext(Connection2 p_connection)
		throws AdapterException
	{
		if (exhausted)
			return false;
		
		int len = rowValues.length;
		
		while (cursor.next()) {
			for (int i = 0; i < len; ++i)
				rowValues[i] = cursor.getValue(i);
			if (queryBuilder.grouped)
				cloudTable.updateMaxValue(cursor.getPosition());
			if (sortIndex != 0)
				cloudTable.processKey(p_connection, rowValues[0]);
			if (queryBuilder.sorted && cursor.isBeforeFirst())
				continue;
			if (condition == null || condition.isTrue(p_connection)) {
				if (extraFilter == null || extraFilter.isTrue(p_connection))
					return true;
			}
		}
		exhausted = true;
		return false;
	}

	@Override
	final boolean hasPrevious(Connection2 p_connection)
		throws AdapterException
	{
		return false;
	}
	
	/**
	 * Store a condition and push what can be pushed of it
	 * into the query.
	 * 
	 * @param p_connection the active connection
	 * @param p_condition a condition to push of this table
	 * 
	 * @throws AdapterException
	 */

	final void setWhere(Connection2 p_connection, Expression p_condition)
		throws AdapterException
	{
		condition = p_condition;
		
		QueryExpr query = buildQuery(condition, null); 
		queryBuilder.setCondition(query);
	}

	/**
	 * This is used to update the query filter with some additional
	 * condition.
	 * 
	 * @param p_connection the active connection
	 * @param p_condition some expression
	 * 
	 * @throws AdapterException
	 */
	
	@Override
	final void applyCondition(Connection2 p_connection, Expression p_condition)
		throws AdapterException
	{
		pushCondition(p_connection, p_condition);
		
		if (condition != null) {
			QueryExpr query = buildQuery(condition, null); 
			queryBuilder.setCondition(query);
		}
		else
			filterPushed = true;
	}

	/**
	 * Called to push the condition into our query expression
	 * If we cannot, then we just do nothing.
	 * 
	 * @param p_connection the active connection
	 * @param p_condition some condition expression 
	 * 
	 * @throws AdapterException
	 */
	
	private final void pushCondition(Connection2 p_connection, Expression p_condition)
		throws AdapterException
	{
		int op = p_condition.getOp();
		Expression left = p_condition.getLeft();
		Expression right = p_condition.getRight();
		int mode;

		referenced = true;
		
		// Operator 28 is split and each side pushed separately.
		
		if (op == 28) {
			pushCondition(p_connection, left);
			pushCondition(p_connection, right);
			return;
		}

		if (op == 29) {
			if (outerJoin == true) {
				if (p_condition.outerOnly && p_condition.owner == this) {
					pushFilterToQuery(p_condition);
					return;
				}
			}
			else if (classifyNode(p_condition, 28) == RESULT_ANY) {
				pushFilterToQuery(p_condition);
				return;
			}
		}
		else if (op == 20) {
			if (classifyNode(p_condition, 28) == RESULT_ANY) {
				pushFilterToQuery(p_condition);
				return;
			}
		}
		
		int type = classifyBound(p_condition);
		
		if (type == -1)
			return;
		
		if (left.getTableRef() == this && right.getTableRef() == this) {
			// Local to us, both sides.
			mode = 0;
		}
		else if (left.getTableRef() == this) {
			if (p_condition.outerOnly == false && outerJoin)
				return;
		}
		else {
			if (right.getTableRef() == this && type != 0) {
				// We reverse the condition in place and try again.
				p_condition.reverse();
				pushCondition(p_connection, p_condition);
				return;
			}
			if (left.owner != this)
				return;
			mode = 4;
		}

		// We only push simple values on the right side.
		
		if (right.isSimple())
			;
		else
			return;
		
		if (left.owner == null || left.owner == this)
			;
		else
			return;
		
		// Outer clauses become an extra filter; the rest goes to the query.

		if (p_condition.isOuterClause())
			addExtraFilter(p_condition);
		else
			pushFilterToQuery(p_condition);
	}

    /**
     * This is used to record the extra filter. A copy of the condition
     * is combined with any existing extra filter and the original is
     * detached.
     * 
     * @param p_condition an outer join predicate
     */
    
    private final void addExtraFilter(Expression p_condition)
    {
    	Expression temp = new Expression(p_condition);
    	if (extraFilter == null)
    		extraFilter = temp;
    	else
    		extraFilter = new Expression(28, extraFilter, temp);
    	p_condition.release();
    }
	   
    /**
	 * Add the pushable parts of a condition to a query expression.
	 * 
	 * @param p_condition some sqlExpr value
	 * @param p_current the query built so far, or null
	 * 
	 * @return the combined query
	 */
	
	private final QueryExpr buildQuery(Expression p_condition, QueryExpr p_current)
		throws AdapterException
	{
		int mode = classifyNode(p_condition, 28);
		QueryExpr rtn = p_current;
		
		switch (mode) {
		case RESULT_ANY:
			// If this is the original, we mark that the condition is pushed.
			if (p_condition == condition)
				filterPushed = true;
			QueryExpr newExpr = toQuery(p_condition);
			rtn = QueryExpr.combineOr(p_current, newExpr);
			break;
			
		case RESULT_BOTH:
			QueryExpr tempExpr = buildQuery(p_condition.getLeft(), p_current);
			rtn = buildQuery(p_condition.getRight(), tempExpr);
			break;

		default:
			break;
		}
		
		return rtn;
	}

	/**
	 * Classify a condition node for pushing into the query.
	 * 
	 * @param p_condition an SQL expression
	 * @param p_parentOp the operator of the parent node
	 * 
	 * @return one of the RESULT_ values
	 */
	
	private final int classifyNode(Expression p_condition, int p_parentOp)
	{
		int rtn = RESULT_NONE;
		int op = p_condition.getOp();
		Expression left = p_condition.getLeft();
		Expression right = p_condition.getRight();
		
		switch (op) {
		case -4:
		case 1:
		case 4:
			rtn = RESULT_CLOUD;
			break;

		case 2:
			if (this == p_condition.getTableRef()) {
				ColumnMapping column = metadataTable.getColumn(p_condition.getColumnIndex());
				if (column.hasFlag(Expression.invert(p_parentOp)))
					rtn = RESULT_NULLABLE;
			}
			break;
			
		case 3:
			if (p_condition.valueInfo.constant) {
				if (p_parentOp == 30)
					rtn = RESULT_CLOUD_KEY;
				else
					rtn = RESULT_CLOUD;
			}
			break;
			
		case 5:
			rtn = RESULT_CLOUD_KEY;
			break;
			
		case 7:
			if (p_condition.isKind(9))
				rtn = RESULT_CLOUD;
			else if (p_condition.isKind(7) && p_condition.functionInfo.isConstant())
				rtn = RESULT_CLOUD;
			break;
			
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			if (p_condition.isAggregate())
				rtn = RESULT_CLOUD;
			break;
		
		case 20:
			if (classifyNode(left, op) == RESULT_ANY) 
				rtn = RESULT_ANY;
			break;
		
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26: {
			int leftStatus = classifyNode(left, op);
			int rightStatus = classifyNode(right, op);
			// A column of this table compared with a value.
			if (leftStatus == RESULT_NULLABLE && rightStatus == RESULT_CLOUD)
				rtn = RESULT_ANY;
			else if (rightStatus == RESULT_NULLABLE && leftStatus == RESULT_CLOUD)
				rtn = RESULT_ANY;
			break;
		}

		case 27:
			if (p_condition.getEscapeChar() == '\\') {
				int leftStatus = classifyNode(left, op);
				int rightStatus = classifyNode(right, op);
				// A column of this table compared with a value.
				if (leftStatus == RESULT_NULLABLE && rightStatus == RESULT_CLOUD)
					rtn = RESULT_ANY;
				else if (rightStatus == RESULT_NULLABLE && leftStatus == RESULT_CLOUD)
					rtn = RESULT_ANY;
			}
			break;
			
		case 28: {
			int leftStatus = classifyNode(left, op);
			int rightStatus = classifyNode(right, op);
			if (leftStatus == rightStatus)
				rtn = leftStatus;
			else
				rtn = RESULT_BOTH;
			break;
		}
			
		case 29:
			if (classifyNode(left, op) == RESULT_ANY && classifyNode(right, op) == RESULT_ANY)
				rtn = RESULT_ANY;
			break;
			
		case 30: {
			int leftStatus = classifyNode(left, op);
			int rightStatus = classifyNode(right, op);
			if (leftStatus == RESULT_NULLABLE && rightStatus == RESULT_CLOUD_KEY)
				rtn = RESULT_ANY;
			break;
		}
			
		case 34:
			if (classifyNode(left, op) == RESULT_NULLABLE)
				rtn = RESULT_ANY;
			break;

		default:
			break;
		}
		
		return rtn;
	}
	
	/**
	 * This does just a direct conversion. The actual mapping
	 * scheme was already performed by the matching step.
	 * 
	 * @param p_condition an SQL expression
	 * 
	 * @return the resultant rest expression
	 */
	
	private final QueryExpr toQuery(Expression p_condition)
	{
		QueryExpr rtn = null;
		int op = p_condition.getOp();
		
		switch (op) {
		case 2: {
			ColumnMapping col = metadataTable.getColumn(p_condition.getColumnIndex());
			rtn = new ColumnExpr(col);
			break;
		}
			
		case 20: {
			QueryExpr subExpr = toQuery(p_condition.getLeft());
			rtn = new WrapperExpr(subExpr);
			break;
		}

		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27: {
			// Edit this so we always have the metadata column on the left.
			Expression left = p_condition.getLeft();
			Expression right;
			if (left.getOp() != 2) {
				right = left;
				left = p_condition.getRight();
			}
			else
				right = p_condition.getRight();
			op = Expression.invert(op);
			QueryExpr subExpr = toQuery(left);
			rtn = new AccessorExpr(op, subExpr, right);
			break;
		}

		case 28: {
			Expression left = p_condition.getLeft();
			Expression right = p_condition.getRight();
			rtn = QueryExpr.combineOr(toQuery(left), toQuery(right));
			break;
		}
		
		case 29: {
			Expression left = p_condition.getLeft();
			Expression right = p_condition.getRight();
			rtn = QueryExpr.combineAnd(toQuery(left), toQuery(right));
			break;
		}
		
		case 30: {
			Expression left = p_condition.getLeft();
			Expression right = p_condition.getRight();
			QueryExpr subExpr = toQuery(left);
			rtn = new ArrayAccessorExpr(subExpr, right);
			break;
		}

		case 34: {
			QueryExpr subExpr = toQuery(p_condition.getLeft());
			rtn = new OrderExpr(subExpr);
			break;
		}

		default:
			break;
		}
		
		if (rtn != null && p_condition.negated)
			rtn = new WrapperExpr(rtn);
		return rtn;
	}
	
    /**
     * Return the number of filters associated with the query.
     * 
     * @return number of filters in the associated query
     */
    
    final int getCount()
    {
    	return queryBuilder.getFilterCount();
    }
    
    /**
     * Return the query that is used with this cursor for the WHERE clause.
     */
    
    public QueryExpr getQuery()
    {
    	return queryBuilder.getCondition();
    }
    
    /**
     * Unbind the given cursor from the condition and the extra filter.
     */
    
    @Override
    final void detach(Cursor p_cursor)
    {
    	if (condition != null)
    		condition.unbindCursor(p_cursor);
    	if (extraFilter != null)
    		extraFilter.unbindCursor(p_cursor);
    }

	@Override
	final boolean isSingleRow() 
	{
        return false;
	}
	
	/**
	 * Remove and return the extra filter.
	 */
	
	@Override
	final Expression detachCondition()
	{
		Expression rtn = extraFilter;
		extraFilter = null;
		return rtn;
	}

	/**
	 * Collect the tables referenced by the extra filter.
	 * 
	 * @param p_conn active connection
	 * @param p_tableList updated with the tables
	 */
	
	@Override
	final void collectEdges(Connection2 p_conn, ArrayList<ColumnSource> p_tableList, int p_loc)
	{
		if (extraFilter != null)
			extraFilter.collectEdges(p_conn, p_tableList, this, p_loc);
	}

	@Override
	final boolean isScalar() {
		return false;
	}

	@Override
	public QueryNode getQueryBuilder() {
		return queryBuilder;
	}

	@Override
	public void setRow(Object[] p_rowValues) {
		rowValues = p_rowValues;
	}

	@Override
	public int[] getColumnMap() {
		return columnMap;
	}

	@Override
	public void setColumnMap(int[] p_columnMap) {
		columnMap = p_columnMap;
	}
}
