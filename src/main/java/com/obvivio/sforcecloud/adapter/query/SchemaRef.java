/*
 * Immutable pair of a column mapping and a qualified flag. clone copies both references, and the
 * one-argument constructor builds an unqualified ref.
 */
package com.obvivio.sforcecloud.adapter.query;

import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;

public class SchemaRef {
	static String revision = "$Revision: #1 $";
	
	private final ColumnMapping metadata;
	private final boolean qualified;
	
	public SchemaRef(ColumnMapping metadata, boolean qualified) {
		this.metadata = metadata;
		this.qualified = qualified;
	}
	
	@Override
	public SchemaRef clone() {
		return new SchemaRef(metadata, qualified);
	}
	
	public SchemaRef(ColumnMapping localColumn) {
		metadata = localColumn;
		qualified = false;
	}
	
	public ColumnMapping getMetadata() {
		return metadata;
	}
	
	public boolean isQualified() {
		return qualified;
	}
}
