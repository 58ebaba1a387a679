/*
 * Defines the base connection contract. Subclasses parse a connection string into
 * ConnectionProperties, create Statement2 objects bound to a ConnectionRegistry and a
 * DataSourceConfig, and describe schemas, tables and objects. Unless a subclass overrides them,
 * the schema, session and database lookups return null and isReadOnly returns false.
 */
package com.obvivio.sforcecloud.adapter;

import com.obvivio.sforcecloud.adapter.metadata.DataSourceConfig;
import com.obvivio.sforcecloud.adapter.metadata.MetaSchema;
import com.obvivio.sforcecloud.adapter.schematool.MappedSchema;
import com.obvivio.sforcecloud.adapter.schematool.MappedTable;
import com.obvivio.sforcecloud.adapter.schematool.SchemaColumn;
import com.obvivio.sforcecloud.error.AdapterException;

public abstract class Connection2 {
	
	static String revision = "$Revision: #3 $";
	
	public boolean isReadOnly()
		{
		return false;
		}
	
	/**
	 * Returns null here, so callers must handle a missing schema unless the subclass overrides
	 * this.
	 */
	public MappedSchema openSchema(String qualifiedName, boolean isLocked) 
		{
		return null;
		}
	
	public MappedTable openSession(String defaultSchemaName, MappedSchema schema, boolean isLocked)
		{
		return null;
		}

	public SchemaColumn resolveDatabase(String defaultDataSourceName, String connectionString, boolean isLocked) throws AdapterException
		{
		return null;
		}
	
	public abstract ConnectionProperties getProperties(String connectionString) throws AdapterException;
	
	/**
	 * The registry passed here becomes the statement's source of its logger, row counter and error
	 * reporting.
	 */
	public abstract Statement2 createStatement(ConnectionRegistry registry, ConnectionProperties connectionProperties, DataSourceConfig t) throws AdapterException;

	public abstract ProviderOptions getSchema(String schemaQualifier) throws AdapterException;

	public abstract MetaSchema describeTable(ProviderOptions descriptor) throws AdapterException;

	public abstract NamedMetadataContainer describeObject(DataSourceConfig t) throws AdapterException;

	public abstract StatementBase getConnectionInfo() throws AdapterException;

	}
