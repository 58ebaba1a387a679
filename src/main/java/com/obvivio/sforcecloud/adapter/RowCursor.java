/*
 * Extends RowSource with a forward cursor. next() advances, getPosition() and isBeforeFirst()
 * report the current place, and close() releases the cursor.
 */
package com.obvivio.sforcecloud.adapter;

import com.obvivio.sforcecloud.error.AdapterException;

public interface RowCursor extends RowSource {
	
	 String revision = "$Revision: #1 $";
	
	boolean next() throws AdapterException;
	
	void close() throws AdapterException;
	
	boolean isBeforeFirst() throws AdapterException;
	
	long getPosition() throws AdapterException;
	}
