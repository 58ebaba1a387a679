/*
 * Describes a block of rows: column and row counts, batch size, per-column and schema metadata,
 * and value access by ordinal. getCursor and getRowErrors open cursor and error views over it.
 */
package com.obvivio.sforcecloud.adapter;

import com.obvivio.sforcecloud.adapter.metadata.EntityMetadata;
import com.obvivio.sforcecloud.adapter.metadata.MetaColumn;
import com.obvivio.sforcecloud.error.AdapterException;

public interface RowSource {
	
	 String revision = "$Revision: #1 $";
	
	int getColumnCount();
	
	int getRowCount();
	
	int getBatchSize();
	
	RowCursor getCursor(int options) throws AdapterException;
	
	RowErrorSource getRowErrors(int options) throws AdapterException;
	
	MetaColumn getColumnInfo(int ordinal);
	
	EntityMetadata getSchemaInfo();
	
	Object getValue(int ordinal) throws AdapterException;

	}
