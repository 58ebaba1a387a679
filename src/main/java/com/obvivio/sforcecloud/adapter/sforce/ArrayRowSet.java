package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.adapter.RowSet;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;

import java.util.ArrayList;

/**
 * Row set over rows of string data held in memory, such as the rows read from a
 * CSV response. The data elements are delivered to callers a row at a time.
 */

public class ArrayRowSet implements RowSet {

	/**
	 * Revision identifier.
	 */
	
	static String revision = "$Revision: #1 $";

	/**
	 * List of actual rows.
	 */
	
	private final ArrayList<String[]> rows = new ArrayList<String[]>();
	
	/**
	 * Exception translator for report data.
	 */
	
	private final SforceErrorMapper errorTranslator;
	
	/**
	 * Column names for the incoming data.
	 */
	
	private final String[] columnNames;
	
	/**
	 * Number of columns in the row, taken from the column name array. All rows
	 * are checked against this length to ensure the correct number of columns.
	 */
	
	private final int columnCount;
	
	/**
	 * Maximum column widths computed during initial query processing.
	 */
	
	private final int[] columnWidths;
	
	/**
	 * Current row index during data delivery.
	 */
	
	int rowIndex;
	
	/**
	 * Data for the current row.
	 */
	
	String[] currentRow;
	
	/**
	 * Constructor for the data array.
	 */
	
	ArrayRowSet(String[] names, SforceErrorMapper translator) {
		
		this.columnNames = names;
		this.errorTranslator = translator;
		this.columnCount = names.length;
		this.columnWidths = new int[columnCount];
	}
	
	/**
	 * Add a row to the data set. This method will check the column count
	 * and compute the maximum column widths.
	 *
	 * @param data data for the row
	 * @throws AdapterException if an error occurs processing the data
	 */
	
	final void addRow(String[] data) throws AdapterException {
		
		if (data.length != columnCount)
			throw ErrorCodes.createError(5);
		for (int col = 0; col < columnCount; ++col) {
			String value = data[col];
			if (value == null)
				continue;
			int curr = value.length();
			if (curr >= columnWidths[col])
				columnWidths[col] = curr;
		}
		rows.add(data);
	}
	
	/**
	 * Compute the column widths for the finalized array. If no data was returned then
	 * bump up the width to avoid zero length columns.
	 *
	 * @throws AdapterException if an error occurs reading the data
	 */
	
	final void computeColumnWidths() throws AdapterException {
		
		for (int col = 0; col < columnCount; ++col)
			if (columnWidths[col] == 0)
				columnWidths[col] = 4;
	}
		
	/**
	 * Close the row set. This moves past the last row and clears the current row.
	 * 
	 * @throws AdapterException if an error occurs closing the row set
	 */
	
	public void close() throws AdapterException {
		
		rowIndex = rows.size();
		currentRow = null;
	}
	
	/**
	 * Get the data value for a column.
	 *
	 * @param ix value index (0-based)
	 * @return the value at that index
	 * @throws AdapterException if an error occurs getting the data
	 */
	
	public Object getValue(int ix) throws AdapterException {
		
		return currentRow[ix];
	}
	
	/**
	 * Get the number of columns in the result set.
	 * 
	 * @return the number of columns in the result set.
	 */

	public int getColumnCount() {

		return columnCount;
	}

	/**
	 * Get the alias name for the column.
	 * 
	 * @param ix column index (0-based)
	 * @return alias name for the column
	 */
	
	public String getColumnName(int ix) {
		
		return columnNames[ix];
	}
	
	/**
	 * Get the scale (decimal digits) for the column. This is always 0.
	 * 
	 * @param ix column index (0-based)
	 * @return the scale for the column
	 */
	
	public int getColumnScale(int ix) {
		
		return 0;
	}
	
	/**
	 * Get the precision of the column. This is always 0.
	 * 
	 * @param ix column index (0-based)
	 * @return the precision for the column
	 */
	
	public int getColumnPrecision(int ix) {
		
		return 0;
	}
	
	/**
	 * Get the column width. For character columns this is the length in
	 * characters. All data is character data for this result set.
	 * 
	 * @param ix column index (0-based)
	 * @return the column length
	 */
	
	public int getColumnLength(int ix) {
		
		return columnWidths[ix];
	}
	
	/**
	 * Get the column type. This is always character data for this result set.
	 * 
	 * @param ix column index (0-based)
	 * @return the native type of the column
	 */
	
	public int getColumnType(int ix) {
		
		return 12;
	}
	
	/**
	 * Move to the next row in the result set.
	 * 
	 * @return true if there is another row or false
	 * @throws AdapterException if an error occurs getting the next row
	 */
	
	public boolean next() throws AdapterException {
		
		if (rowIndex >= rows.size())
			return false;
		currentRow = rows.get(rowIndex);
		rowIndex++;
		return true;
	}
}
