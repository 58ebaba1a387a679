/*
 * Answers DatabaseMetaData queries from the connection's SQL engine. getMetadata takes positional
 * hints (schema at 1, name at 2, then values specific to the kind), asks the engine for the
 * matching catalogue rows, sorts them into a fixed order and wraps them in an in-memory
 * SforceStatement.Rows. Index and best-row queries are built from primary keys, and type
 * information is derived from JDBCType with names from SqlTypes.
 */
package com.obvivio.jdbc.sforcecloud;

import com.obvivio.jdbc.sforcebase.BaseResultSet;
import com.obvivio.jdbc.sforcebase.CloudResultFactory;
import com.obvivio.jdbc.sforcebase.RowData2;
import com.obvivio.jdbc.sforcebase.RowList;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.CloudSqlEngine;
import com.obvivio.sforcecloud.sql.CloudSqlException;
import com.obvivio.sforcecloud.sql.SqlTypes;

import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * DatabaseMetaData's rows from the engine's catalog.  Kinds the engine keeps nothing for (catalogs,
 * privileges, version columns, functions, user-defined types) have no rows.
 */
public class SforceResultFactory extends CloudResultFactory
{
	/** The table types of the engine's catalog. */
	private static final String[] tableTypes = { "LOCAL TEMPORARY", "TABLE", "VIEW" };

	private final CloudConnection connection;

	SforceResultFactory(CloudConnection connection)
	{
		this.connection = connection;
	}

	/**
	 * Throws error 6009 instead of returning null when the connection has no engine, so callers
	 * can use the result directly.
	 */
	private CloudSqlEngine engine() throws SQLException
	{
		CloudSqlEngine engine = connection.getCloudSqlEngine();
		if(engine == null)
		{
			throw connection.exceptions.createException(6009);
		}
		return engine;
	}

	/**
	 * Hints are positional and may be short or null; a missing position reads as null, so hints
	 * {null, "S"} give null for index 2.
	 */
	private static String hint(String[] hints, int i)
	{
		return hints != null && i < hints.length ? hints[i] : null;
	}

	/** A name as a LIKE pattern that matches only itself. */
	static String escape(String name)
	{
		// The backslash is doubled first; otherwise the backslashes added for % and _ would be
		// doubled too. For example, MY_T%1 becomes MY\_T\%1, where underscore and percent no
		// longer match any character.
		return name == null ? null : name.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	/** The rows of an engine result, stably sorted on the columns given (nulls first). */
	private static Object[][] sorted(CloudSqlException result, final int... keys)
	{
		// Arrays.sort on objects is stable, so rows equal on every key keep the engine's order.
		Object[][] rows = result.takeRows();
		Arrays.sort(rows, new Comparator<Object[]>()
		{
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public int compare(Object[] a, Object[] b)
			{
				for(int k : keys)
				{
					// The same reference, including both null, counts as equal on this key, and
					// the next key decides.
					if(a[k] == b[k])
					{
						continue;
					}
					if(a[k] == null || b[k] == null)
					{
						// A null sorts before any value, so a null schema comes ahead of "A".
						return a[k] == null ? -1 : 1;
					}
					// Non-null values in one key column must be Comparable with each other.
					int c = ((Comparable) a[k]).compareTo(b[k]);
					if(c != 0)
					{
						return c;
					}
				}
				return 0;
			}
		});
		return rows;
	}

	@Override
	public BaseResultSet getMetadata(int kind, String[] hints) throws SQLException
	{
		String schema = hint(hints, 1);
		String name = hint(hints, 2);
		Object[][] rows;
		try
		{
			CloudSqlEngine engine = engine();
			switch(kind)
			{
			case TABLES:
				String types = hint(hints, 3);
				// Table types arrive as one comma-separated hint, so "TABLE,VIEW" becomes two
				// types; rows are ordered by column 3, then columns 0, 1 and 2.
				rows = sorted(engine.getTables(schema, name, types == null ? null : types.split(",")), 3, 0, 1, 2);
				break;
			case COLUMNS:
				// Ordered by columns 0 to 2, then by column 16, the column's position in its
				// table.
				rows = sorted(engine.getColumns(schema, name, hint(hints, 3)), 0, 1, 2, 16);
				break;
			case PRIMARY_KEYS:
				// Unlike tables, primary keys are looked up with escaped names, so a name
				// containing _ or % matches only itself.
				rows = sorted(engine.getPrimaryKeys(escape(schema), escape(name)), 3);
				break;
			case FOREIGN_KEYS:
				// imported keys are ordered by the primary key table, exported keys and cross references by the foreign one
				rows = sorted(engine.getForeignKeys(escape(schema), name, escape(hint(hints, 4)), hint(hints, 5)),
					name == null ? new int[] { 0, 1, 2, 8 } : new int[] { 4, 5, 6, 8 });
				break;
			case PROCEDURES:
				rows = sorted(engine.getProcedures(schema, name), 0, 1, 2, 8);
				break;
			case PROCEDURE_COLUMNS:
				rows = sorted(engine.getProcedureColumns(schema, name, hint(hints, 3)), 0, 1, 2, 19);
				break;
			case SCHEMAS:
				rows = sorted(engine.getSchemas(), 1, 0);
				break;
			case TABLE_TYPES:
				rows = new Object[tableTypes.length][];
				for(int i = 0; i < rows.length; i++)
				{
					rows[i] = new Object[] { tableTypes[i] };
				}
				break;
			case INDEX_INFO:
			// Both kinds are answered from the table's primary key through keyRows.
			case BEST_ROW_IDENTIFIER:
				rows = keyRows(engine, kind, schema, name);
				break;
			default:
				// Any other kind, such as catalogs or privileges, yields an empty result rather
				// than an error.
				rows = new Object[0][];
			}
		}
		catch(AdapterException e)
		{
			throw connection.toSqlException(e);
		}
		// There is no owner and no engine source, because the rows are complete in memory and no
		// fetch follows.
		return new SforceStatement.Rows(null, null, rows, null, 0);
	}

	/**
	 * The primary key of a table as its one unique index (INDEX_INFO), or as its best row identifier
	 * with the types of its columns.
	 */
	private static Object[][] keyRows(CloudSqlEngine engine, int kind, String schema, String table) throws AdapterException
	{
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		// Column rows are needed only for the best row identifier, to supply each key column's
		// type, size and digits.
		Object[][] columns = kind == BEST_ROW_IDENTIFIER ? engine.getColumns(escape(schema), escape(table), null).takeRows() : null;
		// Sorted on schema, table and key sequence (columns 1, 2 and 4), so rows come out in key
		// order.
		for(Object[] pk : sorted(engine.getPrimaryKeys(escape(schema), escape(table)), 1, 2, 4))
		{
			// Drops rows for any table or schema other than the one asked for; a null table or
			// schema lets every row through.
			if(table != null && !table.equals(pk[2]) || schema != null && !schema.equals(pk[1]))
			{
				continue;
			}
			if(kind == INDEX_INFO)
			{
				// One row per key column, marked unique, named by the key name in column 5, with
				// the key sequence as the ordinal position and the column name taken from column
				// 3.
				rows.add(new Object[] { null, pk[1], pk[2], Boolean.FALSE, null, pk[5],
					Short.valueOf(DatabaseMetaData.tableIndexOther), pk[4], pk[3], null, null, null, null });
				continue;
			}
			for(Object[] c : columns)
			{
				// Column rows with a null schema never match; a key column is matched on schema,
				// table and column name.
				if(c[1] != null && c[1].equals(pk[1]) && c[2].equals(pk[2]) && c[3].equals(pk[3]))
				{
					// Takes the name, type code, type name and size from the column row; its
					// column 8 is narrowed from Integer to Short, so 2 becomes (short) 2.
					rows.add(new Object[] { Short.valueOf((short) DatabaseMetaData.bestRowSession), c[3], c[4], c[5],
						c[6], null, c[8] == null ? null : Short.valueOf(((Integer) c[8]).shortValue()),
						Short.valueOf((short) DatabaseMetaData.bestRowNotPseudo) });
				}
			}
		}
		return rows.toArray(new Object[rows.size()][]);
	}

	/** The engine's column types, by type code. */
	@Override
	public RowList getTypeInfo() throws SQLException
	{
		RowList list = new RowList();
		ArrayList<RowData2> types = new ArrayList<RowData2>();
		for(JDBCType t : JDBCType.values())
		{
			int code = t.getVendorTypeNumber().intValue();
			String name = SqlTypes.sqlTypeName(code);
			// Skips NULL, ARRAY and every type the engine names OTHER except OTHER itself, so only
			// types the engine can name are listed.
			if(code == Types.NULL || code == Types.ARRAY || name.equals("OTHER") && code != Types.OTHER)
			{
				continue;
			}
			RowData2 row = new RowData2();
			row.typeName = name;
			row.dataType = (short) code;
			row.nullable = DatabaseMetaData.typeNullable;
			row.searchable = DatabaseMetaData.typeSearchable;
			row.localTypeName = name;
			switch(code)
			{
			case Types.BIT: case Types.BOOLEAN: row.precision = 1; break;
			case Types.TINYINT: row.precision = 3; break;
			case Types.SMALLINT: row.precision = 5; break;
			case Types.INTEGER: row.precision = 10; break;
			case Types.BIGINT: row.precision = 19; break;
			case Types.REAL: row.precision = 7; break;
			case Types.FLOAT: case Types.DOUBLE: row.precision = 15; break;
			case Types.DECIMAL: case Types.NUMERIC:
				row.precision = 38;
				row.maximumScale = 38;
				row.createParams = "precision,scale";
				break;
			case Types.DATE: row.precision = 10; break;
			case Types.TIME: row.precision = 8; break;
			case Types.TIMESTAMP: row.precision = 26; row.maximumScale = 6; break;
			case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR:
			case Types.BINARY: case Types.VARBINARY:
				// Character and binary types get no length limit, so their precision is
				// Integer.MAX_VALUE.
				row.precision = Integer.MAX_VALUE;
				row.createParams = "length";
				break;
			default:
				row.precision = Integer.MAX_VALUE;
				// Every type not listed above gets no length limit and is marked as usable in no
				// WHERE predicate.
				row.searchable = DatabaseMetaData.typePredNone;
			}
			// A precision below 40 separates the numeric types (at most 38) from the
			// Integer.MAX_VALUE ones, and boolean and date-time types are excluded by code, so
			// INTEGER gets radix 10 and VARCHAR gets 0.
			boolean number = row.precision < 40 && code != Types.BIT && code != Types.BOOLEAN && code != Types.DATE
				&& code != Types.TIME && code != Types.TIMESTAMP;
			row.numPrecRadix = number ? 10 : 0;
			boolean text = code == Types.CHAR || code == Types.VARCHAR || code == Types.NCHAR || code == Types.NVARCHAR
				|| code == Types.LONGVARCHAR || code == Types.LONGNVARCHAR || code == Types.CLOB || code == Types.NCLOB;
			row.caseSensitive = text;
			// Text and date-time values are written as quoted literals, such as 'abc'.
			if(text || code == Types.DATE || code == Types.TIME || code == Types.TIMESTAMP)
			{
				row.literalPrefix = "'";
				row.literalSuffix = "'";
			}
			types.add(row);
		}
		// Sorted by type code, so the result runs from the lowest code up whatever order JDBCType
		// lists its constants in.
		types.sort(Comparator.comparingInt(r -> r.dataType));
		for(RowData2 row : types)
		{
			list.add(row);
		}
		return list;
	}

	@Override
	public String getEngineVersion() throws SQLException
	{
		return engine().getEngineVersion();
	}
}
