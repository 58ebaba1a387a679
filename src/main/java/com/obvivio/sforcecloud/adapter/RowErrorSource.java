/*
 * A RowSource that also exposes an error object through getError().
 */
package com.obvivio.sforcecloud.adapter;

import com.obvivio.sforcecloud.adapter.metadata.ParentRelationship;

public interface RowErrorSource extends RowSource
	{
	
	String revision = "$Revision: #1 $";
	
	ParentRelationship getError();
	
	}
