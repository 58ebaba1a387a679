package com.obvivio.sforcecloud.adapter.schematool;

import com.obvivio.sforcecloud.error.AdapterException;

import java.util.ArrayList;

/**
 * This class is used to work with a schema reader in order to provide general
 * metadata management to the user.
 */
public class SchemaTool {
	
    static String revision = "$Revision: #1 $"; //$NON-NLS-1$

	SchemaReader reader;
	ArrayList<MappedSchema> databases;

	/**
	 * Creates an instance to find and read the meta data of the adapter
	 * @param reader the underlying schema reader to use with the tool
	 */
	public SchemaTool(SchemaReader reader) {
		this.reader = reader;
	}
	
	/**
	 * Creates an instance that relies directly on mapped schema instances.
	 * @param reader the underlying schema reader to use with the tool
	 * @param dbs a list of databases buffered elsewhere
	 */
	public SchemaTool(SchemaReader reader, ArrayList<MappedSchema> dbs) {
		this.reader = reader;
		this.databases = dbs;
	}
	
	/**
	 * Finds and buffers the available databases.
	 * @throws AdapterException if there is a problem finding a list of databases
	 */
	public void loadDatabases() throws AdapterException {
		ArrayList<MappedSchema> result = null;
		try {
			result = reader.listDatabases();
		}
		catch (AdapterException ex) {
			String emsg = ex.getMessage();
			// Failing to access the admin database is not an error here.
			if (emsg.contains("Could not access \"admin\" database on server")) {
				result = null;
			}
			else {
				throw ex;
			}
		}
		if (null != result && !result.isEmpty()) {
			this.databases = result;
		}
		if (null == databases) {
			this.databases = new ArrayList<MappedSchema>();
		}
		
		ArrayList<MappedSchema> buffer = new ArrayList<MappedSchema>();
		for (int i = 0;i < databases.size();i++) {
			try {
				MappedSchema database = databases.get(i);
				database.load();
				buffer.add(database);
			}
			catch (Exception ex) {
				// Databases that fail to load are left out of the list.
			}
		}
		
		if (buffer.size() != databases.size()) {
			this.databases = buffer;
		}
	}
	
	/**
	 * Returns a list of the databases, with enough meta data information to populate
	 * the listing with entries.
	 * @return list of enabled or disabled schemas in the provider
	 * @throws AdapterException if there is a problem accessing or setting up configuration
	 * of the the database schema list
	 */
	public ArrayList<MappedSchema> getDatabases() throws AdapterException {
		try { loadDatabases(); }
		// Errors are ignored; the last known list is returned.
		catch (Exception ex) { }
		return databases;
	}
	
	/**
	 * Returns the tables for a specific database
	 * @param database the schema that has the tables
	 * @return the tables included in the database schema
	 * @throws AdapterException if there is a problem reading or finding the tables
	 */
	public ArrayList<MappedTable> getTables(MappedSchema database) throws AdapterException {
		return database.getTables();
	}
	
	/**
	 * Returns the column list for a table
	 * @param tbl the table from which columns are obtained
	 * @return list of columns in a table schema
	 * @throws AdapterException if there is a problem reading or finding the columns
	 */
	public ArrayList<SchemaColumn> getColumns(MappedTable tbl) throws AdapterException {
		return tbl.getColumns();
	}
	
	/**
	 * Returns a MappedSchema meta data object corresponding to the real database schema in the actual
	 * data source or server.
	 * 
	 * @param name full native name of the database schema entry
	 * @return <code>null</code> if there is no matching schema in the data source
	 * @throws AdapterException if there is a problem finding or reading the database list
	 */
	public MappedSchema findDatabase(String name) throws AdapterException {
		getDatabases();
		
		for (MappedSchema db : databases) {
			if (name.equals(db.getNativeName())) {
				return db;
			}
		}
		return null;
	}
}
