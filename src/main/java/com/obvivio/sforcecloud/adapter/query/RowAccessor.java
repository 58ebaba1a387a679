package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.error.AdapterException;

/**
 * An accessor is used to compute the value of a column from the table, based on the
 * column number used to access it. All responsibility for locating cursors and
 * columns used in complex queries is relegated to the implementor of this interface.
 */

public interface RowAccessor {
	
    public static String revision = "$Revision: #2 $"; //$NON-NLS-1$

	Object getValue(Statement2 statement, int index) throws AdapterException;
	Object getNextValue(Statement2 statement) throws AdapterException;

	int getCount();
	Object[] getRow(Statement2 statement, int offset) throws AdapterException;
	Object[] getNextRow(Statement2 statement) throws AdapterException;
	
	boolean isNull(int cno);
}
