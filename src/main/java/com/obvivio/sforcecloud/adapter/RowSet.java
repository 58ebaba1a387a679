/*
 * A simple result set. Column metadata is looked up by ordinal, next() moves to each row,
 * getValue(ordinal) reads the current row, and close() ends the set.
 */
package com.obvivio.sforcecloud.adapter;

import com.obvivio.sforcecloud.error.AdapterException;

public interface RowSet {
	
	 String revision = "$Revision: #1 $";
	
	int getColumnCount();
	
	int getColumnType(int ordinal);
	
	int getColumnScale(int ordinal);
	
	int getColumnPrecision(int ordinal);
	
	int getColumnLength(int ordinal);
	
	String getColumnName(int ordinal);
	
	boolean next() throws AdapterException;
	
	Object getValue(int ordinal) throws AdapterException;
	
	void close() throws AdapterException;

	}
