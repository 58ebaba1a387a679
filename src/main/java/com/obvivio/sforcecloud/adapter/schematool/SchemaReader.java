package com.obvivio.sforcecloud.adapter.schematool;

import com.obvivio.sforcecloud.adapter.metadata.MetaSchema;
import com.obvivio.sforcecloud.error.AdapterException;

import java.util.ArrayList;

/**
 * This is the basic interface needed to provide schema meta data for a 
 * data source table.
 */
public interface SchemaReader {
	
    public static String revision = "$Revision: #1 $"; //$NON-NLS-1$


	/**
	 * Returns the upper level schema tool this reader is called from.
	 * @return upper level schema tool this reader is called from
	 * @throws AdapterException if the data source driver must be used to get the schema
	 * meta data, and it generates an exception when doing so (such as an I/O error).
	 */
	SchemaTool getRoot() throws AdapterException;
	
	/**
	 * Returns a list of available databases for the current configuration (if any).
	 * If no databases are available (or reading a list is not supported) then 
	 * it will return <code>null</code>.
	 * @return a list of database schemas
	 * @throws AdapterException if the data source driver must be used to get the schema
	 * meta data, and it generates an exception when doing so (such as an I/O error).
	 */
	ArrayList<MappedSchema> listDatabases() throws AdapterException;
	
	/**
	 * Returns a list of available tables for the current configuration.
	 * @param schema meta data describing the database from which the table is found
	 * @return a list of available tables, or <code>null</code> if not 
	 * supported by the adapter
	 * @throws AdapterException if the data source driver must be used to get the schema
	 * meta data, and it generates an exception when doing so (such as an I/O error).
	 */
	ArrayList<MappedTable> listTables(MappedSchema schema) throws AdapterException;

	/**
	 * Searches for a column in a table. 
	 * @param tableName the table containing the column
	 * @param name column to look for
	 * @return the found column schema information
	 * @throws AdapterException if the data source driver must be used to get the schema
	 * meta data, and it generates an exception when doing so (such as an I/O error).
	 */
	SchemaColumn findColumn(String tableName, String name) throws AdapterException;

	/**
	 * Returns a list of available columns for the specified table.
	 * @param table the table to look for columns in
	 * @return a list of columns in the requested table
	 * @throws AdapterException if there was a problem reading the column meta data
	 **/
	ArrayList<SchemaColumn> listColumns(MappedTable table) throws AdapterException;

	/**
	 * Finds and populates the configuration information associated with the specified table.
	 * @param defaultSchema the default source to use if one is not supplied
	 * @param name the full name of the table to find, qualified by its schema
	 * @param databases could be used to find an alternate schema selection in a multi-database configuration
	 * @throws AdapterException if there was a problem reading the table meta data
	 */
	void populate(MetaSchema defaultSchema, String name, ArrayList<MappedSchema> databases)
	              throws AdapterException;
	
	/**
	 * Returns the list of schemas in a multi schema database.
	 * @return the list of MappedSchema objects
	 * @throws AdapterException if there was a problem reading the table meta data
	 */
	ArrayList<MappedSchema> listSchemas() throws AdapterException;

	/**
	 * Checks if the provider is set up and ready. 
	 * @return <code>true</code> if the provider is open
	 * @throws AdapterException if there was a problem reading the table meta data
	 */
	boolean isOpen() throws AdapterException;

}
