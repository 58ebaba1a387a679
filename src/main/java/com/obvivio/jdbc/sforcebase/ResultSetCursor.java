/*
 * Presents the rows of a CloudRowSource as a four-column result set whose row count is read once,
 * at construction, and starts before the first row at position 0. getColumnValue reads the row at
 * the inherited position through valueFactory: columns 1, 3 and 4 give the text, type and extra
 * fields, column 2 gives count, and any other column number yields null. close does nothing.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

public class ResultSetCursor
	extends BaseResultSet
{
	private static String footprint = "$Revision: #1 $";
	
	private CloudRowSource source;

	public ResultSetCursor(
		CloudRowSource source
		)
	{
		this.source = source;
		position = 0;
		rowCount= source.getRowCount();
	}
	
	@Override
	public void close( 
		) throws SQLException
	{
	}
	
	@Override
	public int getCursorType(
		)
	{
		return 2;
	}
	
	@Override
	public ColumnValue getColumnValue(
		int column, 
		int row
		) throws SQLException
	{
		RowData3 datum;
		ColumnValue cell;

		// position is 1-based
		datum = source.getRow(position - 1);
		cell = null;
		switch(column)
		{
		case 1:
			cell = valueFactory.create(
				10,
				ColumnMetadata.basic,
				datum.text
				);
			break;
		case 2:
			cell = valueFactory.create(
				4,
				ColumnMetadata.basic,
				datum.count
				);
			break;
		case 3:
			cell = valueFactory.create(
				10,
				ColumnMetadata.basic,
				datum.type
				);
			break;
		case 4:
			cell = valueFactory.create(
				10,
				ColumnMetadata.basic,
				datum.extra
				);
			break;
		}
		
		return cell;
	}
}
