/*
 * Runs a join as one server query whose child result sets are walked as a nested loop, producing
 * combined rows. setParent must run first: it builds one Level for the root query and one for each
 * child query, runs the query and hands each Level its result cursor. next then drives advance,
 * which moves through the levels depth-first, and keeps only rows that pass both andCondition and
 * joinCondition. Each level writes its columns into the shared values array at its own offset, and
 * getValue reads from that array.
 */
package com.obvivio.sforcecloud.sql;

import java.util.ArrayList;
import com.obvivio.sforcecloud.adapter.RowCursor;
import com.obvivio.sforcecloud.adapter.RowSource;
import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.adapter.query.ColumnQuery;
import com.obvivio.sforcecloud.adapter.query.QueryNode;
import com.obvivio.sforcecloud.adapter.query.QueryNode2;
import com.obvivio.sforcecloud.adapter.query.ValueSet;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;

public class JoinCursor extends Cursor
{
	static String revision = "$Revision: #5 $"; //$NON-NLS-1$

	/**
	 * The query node which implements the cursor.
	 */
	final QueryNode query;

	Expression andCondition;
	Expression joinCondition;
	
	/**
	 * Set by computeSelectivity to a value of 1 or less; no other code here reads it.
	 */
	float selectivity;
	
	/**
	 * Index 0 holds the root query and index i holds child query i-1; level is the index advance
	 * is currently working on.
	 */
	private Level[] levels;
	private int level;

	private boolean initialized;

	/**
	 * Combined current row, sized to query.getColumnCount(); each level owns a slice starting at
	 * its offset.
	 */
	private Object[] values;
	
	/**
	 * ValueSets from addFilter, applied to a clone of query on the next setParent and then
	 * cleared.
	 */
	private ArrayList<ValueSet> pendingFilters;

	/**
	 * Once set, next returns false without touching the levels until setParent clears it.
	 */
	private boolean exhausted;

	/**
	 * When true, every child level reads its cursor directly instead of buffering rows.
	 */
	boolean noBuffer;

	@Override
	final void closeCursor()
	{
		if (levels != null)
		{
			for (int i = 0; i < levels.length; ++i)
			{
				if (levels[i] != null)
				{
					try
					{
						levels[i].close();
					}
					catch (AdapterException e)
					{
						// ignore
					}
				}
			}
		}
	}
	
	JoinCursor(CloudTableCursor table)
	{
		this.query = new QueryNode(table, null);
		super.outerJoin = ((Cursor) table).outerJoin;
	}

	@Override
	final void close()
	{
	}

	@Override
	final void positionAt(Connection2 db, int count) throws AdapterException
	{
	}

	@Override
	final String describe(Connection2 db)
	{
		// Produces a debug text: the SQL for query, or the adapter's error message if it cannot be
		// rendered, followed by both conditions.
		Statement2 stmt = db.getStatement(query.getTable());
		String sql;
		try
		{
			sql = stmt.toSql(query);
		}
		catch (AdapterException e)
		{
			sql = e.getMessage();
		}
		
		StringBuilder builder = new StringBuilder();
		
		builder.append(super.toString()).append('\n');
		builder.append("isOuterJoin=[").append(super.outerJoin).append("]\n");
		builder.append("query=[").append(sql).append("]\n");
		String eAnd = andCondition == null ? "null" : andCondition.describe(db);
		builder.append("eAnd=[").append(eAnd).append("]\n");
		String eJoin = joinCondition == null ? "null" : joinCondition.describe(db);
		builder.append("eJoin=[").append(eJoin).append("]\n");
		return builder.toString();
	}

	@Override
	final boolean restart(Connection2 db) throws AdapterException
	{
		// Resets every level's flags so each one starts over on its next first() call.
		ErrorCodes.check(!exhausted, "Cursor cannot restart");
		level = 0;
		for (int i = 0; i < levels.length; ++i)
		{
			Level s = levels[i];
			s.hasRow = false;
			s.loaded = false;
			s.restartPending = true;
			s.matched = false;
		}
		return next(db);
	}

	@Override
	final boolean next(Connection2 db) throws AdapterException
	{
		if (exhausted)
		{
			return false;
		}
			
		// A row that fails either condition is skipped and advance is called again for the next
		// combination.
		while (advance(db))
		{
			if ((andCondition == null || andCondition.isTrue(db)) && (joinCondition == null || joinCondition.isTrue(db)))
			{
				return true;
			}
		}
		exhausted = true;
		return false;
	}

	/**
	 * Advances the nested-loop join over all levels to the next combined row.
	 */
	private final boolean advance(Connection2 db) throws AdapterException
	{
		// Depth-first loop: a level with a row moves down one level, and an exhausted level closes
		// and moves back up one level.
		while (level >= 0)
		{
			Level s = levels[level];
			if (s == null)
			{
				--level;
				continue;
			}
			
			boolean rc, m;
			if (!s.hasRow)
			{
				rc = s.first();
				// On an outer level with no rows, clearRow fills its slice with nulls once and
				// marks it matched, so the parent row is still returned.
				s.matched = m = s.outer && !rc && !s.matched && s.clearRow();
				s.hasRow = rc;
			}
			else 
			{
				rc = s.next();
				// s.hasRow is true on this path, so m is always false here: the null row only
				// comes from an empty first() call.
				s.matched = m = s.outer && !rc && !s.hasRow && !s.matched && s.clearRow();
				s.hasRow = rc;
			}
				
			if (rc || m)
			{
				if (level == 0)
				{
					// A new root row invalidates the buffers of levels 2 and up, so
					// BufferedLevel.first refills them from their cursors.
					for (int i = 2; i < levels.length; ++i)
					{
						levels[i].restartPending = true;
					}
				}
				if (level < levels.length - 1)
				{
					++level;
				}
				else
				{
					// Leaves null-filled levels before returning, so the next call resumes at
					// their parent instead of repeating the null row.
					while (s.matched)
					{
						s.matched = false;
						s.close();
						s = levels[--level];
					}
	
					// Rows are copied only now, for the combination being returned; levels already
					// loaded, including null-filled ones, are skipped.
					for (int i = 0; i < levels.length; ++i)
					{
						levels[i].load();
					}
					return true;
				}
			}
			else
			{
				s.close();
				--level;
			}
		}
		return false;
	}

	@Override
	final boolean supportsRestart()
	{
		return false;
	}
	
	final void reset()
	{
		for (int i = 0; i < levels.length; ++i)
		{
			Level s = levels[i];
			s.hasRow = false;
			s.loaded = false;
			s.restartPending = true;
			s.matched = false;
		}
		level = 0;
	}

	final void backtrack(int target) throws AdapterException
	{
		// With target 0, every level above the root is closed and marked for a fresh start; any
		// other target only moves the level index.
		if (target == 0)
		{
			while (level > 0)
			{
				Level s = levels[level];
				if (s != null)
				{
					s.close();
					s.hasRow = false;
					s.restartPending = true;
				}
				--level;
			}
		}
		else
		{
			level = target;
		}
	}

	final void closeLevels() throws AdapterException
	{
		// Closes from the current level down to the root and leaves level at -1.
		while (level >= 0)
		{
			Level s = levels[level];
			if (s != null)
			{
				s.close();
			}
			--level;
		}
	}

	final boolean advanceLast(Connection2 db) throws AdapterException
	{
		Level s = levels[level];
		// Reads the next row of the current level only, without descending; hasRow becomes true
		// even when the cursor is exhausted.
		for (boolean rc = !s.hasRow ? s.first() : s.next() ; ; rc = s.next())
		{
			s.hasRow = true;
			if (!rc)
			{
				return false;
			}
			s.load();

			// andCondition is checked only at the root level; deeper levels accept every row.
			if (level != 0 || andCondition == null || andCondition.isTrue(db))
			{
				return true;
			}
		}
	}

	/**
	 * Depth-first copy: the node's own columns come first, then each child's columns in turn.
	 * Example: a node with 3 columns at offset 0 and one child with 2 total columns fills
	 * values[0..2], then values[3..4].
	 */
	private final void copyRow(QueryNode2 node, RowSource c, int offset) throws AdapterException
	{
		final int m = node.columnCount();
		for (int i = 0; i < m; ++i)
		{
			values[i + offset] = c.getValue(i);
		}
		offset += m;
		for (int ix = 0, k = node.childCount(); ix < k; ++ix)
		{
			ColumnQuery n1 = node.getChild(ix);
			copyRow(n1, c.getRowErrors(ix), offset);
			offset += n1.totalColumnCount();
		}
	}

	@Override
	final SqlColumn getColumn(int i)
	{
		return query.getSqlColumn(i);
	}

	@Override
	final void collectTables(ArrayList<Node2> list)
	{
	}

	@Override
	final Selection getTable()
	{
		return null;
	}

	@Override
	final Object getValue(int n) throws AdapterException
	{
		return values[n];
	}

	final boolean matches(Connection2 db) throws AdapterException
	{
		Statement2 stmt = db.getStatement(query.getTable());
		return stmt.supportsQuery(query);
	}

	@Override
	final void setParent(Connection2 db, Cursor tail) throws AdapterException
	{
		if (!initialized)
		{
			// Offsets: level 0 starts at 0 and its successor starts at query.totalColumnCount();
			// each later child adds its own column count. Example: total 4 and a first child with
			// 2 columns give offsets 4 and 6.
			final int count = query.getColumnCount();
			final int n1 = query.getChildCount() + 1;
			levels = new Level[n1];
			int offset = 0;
			for (int i = 0; i < n1; ++i)
			{
				Level s;
				if (i == 0)
				{
					s = new DirectLevel(query, 0);
					offset = query.totalColumnCount();
				}
				else
				{
					QueryNode node = query.getChild2(i - 1);
					// Level 1 always reads its cursor directly; later levels buffer unless
					// noBuffer is set.
					s = i == 1 || noBuffer ? new DirectLevel(node, offset) : new BufferedLevel(node, offset);
					offset += node.getColumnCount();
				}
				levels[i] = s;
			}
			
			values = new Object[count];
			initialized = true;
		}
		exhausted = false;
		Statement2 stmt = db.getStatement(query.getTable());
		QueryNode q;
		if (pendingFilters != null)
		{
			// Filtering a clone leaves query itself unchanged, so later runs without filters still
			// use the original conditions.
			q = query.clone();
			for (int i = 0; i < pendingFilters.size(); ++i)
			{
				q.addCondition(pendingFilters.get(i));
			}
			pendingFilters.clear();
		}
		else
		{
			q = query;
		}
			
		
		RowCursor c0;
		try
		{
			c0 = stmt.executeQuery(q, 0L, false);
		}
		catch (AdapterException e)
		{
			// retry without the pending filters
			if (e.getErrorCode() == -534 && pendingFilters != null)
			{
				c0 = stmt.executeQuery(query, 0L, false);
			}
			else
			{
				throw e;
			}
		}
		for (int i = 0; i < levels.length; ++i)
		{
			Level s = levels[i];
			if (i == 0)
			{
				s.cursor = c0;
			}
			else
			{
				// Each child level reads the child cursor that the root result exposes for it.
				s.cursor = c0.getCursor(i - 1);
			}
			s.hasRow = false;
		}
	}

	@Override
	final void markUsed(int size)
	{
	}

	@Override
	final boolean hasPrevious(Connection2 db) throws AdapterException
	{
		return false;
	}

	@Override
	final void addPredicates(Expression[] expressions, Expression e) throws AdapterException
	{
	}

	@Override
	final void addPredicate(Connection2 db, Expression e) throws AdapterException
	{
	}

	@Override
	final int findColumnIndex(String schema, String table, String name)
	{
		return query.findColumnIndex(schema, table, name);
	}
	
	@Override
	final void rebind(Cursor root)
	{
		if (andCondition != null)
		{
			andCondition.setOwner(root);
		}
		if (joinCondition != null)
		{
			joinCondition.setOwner(root);
		}
	}

	@Override
	final Catalog.ColumnKey findContext(String table, String field)
	{
		CloudTableCursor t = query.findContext(table, field);
		if (t != null)
		{
			return t.cloudTable.key;
		}
		return null;
	}

	@Override
	final int getColumnCount()
	{
		return query.getColumnCount();
	}

	@Override
	final boolean isIndexed()
	{
		return false;
	}

	@Override
	final Expression detachCondition()
	{
		// The caller takes ownership of joinCondition, and this cursor stops applying it in next.
		Expression e = joinCondition;
		joinCondition = null;
		return e;
	}

	@Override
	final Expression getPredicate()
	{
		Expression result = null;
		if (andCondition != null)
		{
			result = combine(andCondition);
		}
		return result;
	}

	/**
	 * Splits 'and' nodes (type 28) and takes a copy of every copyable operand.
	 */
	static Expression combine(Expression e)
	{
		// Leaves that cannot be copied become null, and the combined result is built from the
		// copies that remain.
		int type = e.getOp();
		Expression e1 = e.getLeft();
		Expression e2 = e.getRight();
		if (type == 28)
		{
			return Expression.combine(combine(e1), combine(e2));
		}
		else
		{
			if (e.copyable)
			{
				// The original is released after the copy is made, so callers receive the copy.
				Expression copy = new Expression(e);
				e.release();
				return copy;
			}
			else
			{
				return null;
			}
		}
	}
	
	@Override
	final void collectEdges(Connection2 db, ArrayList<ColumnSource> sources, int n)
	{
		if (joinCondition != null)
		{
			joinCondition.collectEdges(db, sources, this, n);
		}
	}

	final void computeSelectivity(ArrayList<ColumnSource> sources) throws AdapterException
	{
		// Selectivity is the share of sources consumed while building the query. Example: 10
		// sources before and 6 after give 0.4; with child queries and no filters that becomes
		// 0.08.
		final int before = sources != null ? sources.size() : 0;
		if (sources != null)
		{
			query.addFromList(sources);
			query.buildChildren(sources);
		}
		query.build();
		if (before == 0)
		{
			selectivity = 1;
		}
		else
		{
			float f = (float)(before - sources.size()) / before;
			final int filters = query.getFilterCount();
			if (query.getChildCount() > 0)
			{
				if (filters == 0)
				{
					f = f * .2f;
				}
				else if (filters < 100)
				{
					f = f * .7f;
				}
				else
				{
					f = f * .9f;
				}
			}
			selectivity = f;
		}
	}

	final ArrayList<CloudTableCursor> bindJoins() throws AdapterException
	{
		ArrayList<CloudTableCursor> list = new ArrayList<CloudTableCursor>();
		// Every gathered context's condition is ANDed into andCondition, which this cursor then
		// owns.
		query.collectContexts(list);
		for (int i = 0; i < list.size(); ++i)
		{
			CloudTableCursor child = list.get(i);
			andCondition = Expression.combine(andCondition, child.condition);
		}
		if (andCondition != null)
		{
			andCondition.setOwner(this);
		}
		for (int i = 0; i < list.size(); ++i)
		{
			// Extra filters are bound to this cursor before being copied unbound into
			// joinCondition.
			Expression e = list.get(i).extraFilter;
			if (e != null)
			{
				e.setOwner(this);
				e = e.copyUnbound();
			}
			joinCondition = Expression.combine(joinCondition, e);
		}
		return list;
	}

	@Override
	final boolean isScalar()
	{
		return true;
	}

	@Override
	final boolean isRequired(int stmtix)
	{
		return query.isRequired(stmtix);
	}

	@Override
	final void addFilter(ValueSet filter)
	{
		// Created on first use; setParent applies and clears the list.
		if (pendingFilters == null)
		{
			pendingFilters = new ArrayList<ValueSet>();
		}
		pendingFilters.add(filter);
	}

	@Override
	final QueryNode getRowCursor()
	{
		return null;
	}

	@Override
	final void setValues(Object[] values)
	{
	}

	@Override
	final int[] getColumnIndexes()
	{
		return null;
	}

	@Override
	final void setColumnIndexes(int[] indexes)
	{
	}

	/**
	 * Per-level state for the nested loop. hasRow records whether first() has already run, loaded
	 * prevents copying the same row twice, and matched marks a null row emitted for an outer join.
	 */
	abstract class Level
	{
		final QueryNode query;
		final int offset;
		boolean matched;
		final boolean outer;
		boolean restartPending;
		RowCursor cursor;
		boolean hasRow;
		boolean loaded;

		Level(QueryNode query, int offset)
		{
			this.query = query;
			this.offset = offset;
			
			// this is the outer loop (nothing to match)
			this.outer = offset == 0 ? false : ((Cursor)query.getContext()).outerJoin;
		}
		
		abstract void close() throws AdapterException;
	
		abstract void load() throws AdapterException;
			
		abstract boolean first() throws AdapterException;
		
		abstract boolean next() throws AdapterException;

		/**
		 * Always returns true so it can end an && chain in advance; setting loaded keeps load()
		 * from overwriting the nulls.
		 */
		final boolean clearRow() throws AdapterException
		{
			final int m = query.columnCount();
			for (int i = 0; i < m; ++i)
			{
				values[i + offset] = null;
			}
			loaded = true;
			return true;
		}

	}
	
	class DirectLevel extends Level
	{
		DirectLevel(QueryNode query, int offset)
		{
			super(query, offset);
		}
		
		@Override
		void close () throws AdapterException
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	
		@Override
		void load() throws AdapterException
		{
			if (!loaded)
			{
				copyRow(query, cursor, offset);
				loaded = true;
			}
		}
			
		@Override
		boolean first() throws AdapterException
		{
			loaded = false;
			// first() and next() behave the same here, since the child cursor is read forward
			// only.
			final boolean rc = cursor.next();
			return rc;
		}
		
		@Override
		boolean next() throws AdapterException
		{
			loaded = false;
			final boolean rc = cursor.next();
			return rc;
		}
	}

	class BufferedLevel extends Level
	{
		/**
		 * Holds the child rows read by fillRows; rowIndex is -1 before the first row.
		 */
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		int rowIndex;
		
		BufferedLevel(QueryNode query, int offset)
		{
			super(query, offset);
		}
		
		@Override
		void close()
		{
		}
	
		@Override
		void load() throws AdapterException
		{
			if (!loaded)
			{
				int count = query.columnCount();
				Object[] row = rows.get(rowIndex);
				for (int i = 0; i < count; ++i)
				{
					values[i + offset] = row[i];
				}
				loaded = true;
			}
		}
			
		@Override
		boolean first() throws AdapterException
		{
			// Without a pending restart, first() replays the rows already buffered instead of
			// reading the cursor again.
			if (restartPending)
			{
				fillRows();
				restartPending = false;
			}
			rowIndex = -1;
			return next();
		}
		
		@Override
		boolean next() throws AdapterException
		{
			loaded = false;
			++rowIndex;
			if (rowIndex >= rows.size())
			{
				return false;
			}
			return true;
		}
		
		private final void fillRows() throws AdapterException
		{
			// Copies only this node's own columns from each row.
			rows.clear();
			rowIndex = -1;
			int count = query.columnCount();
			while (cursor.next())
			{
				Object[] row = new Object[count];
				for (int i = 0; i < count; ++i)
				{
					row[i] = cursor.getValue(i);
				}
				rows.add(row);
			}
			cursor.close();
		}
	}
}
