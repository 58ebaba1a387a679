package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.adapter.NamedMetadataContainer;
import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.DataSourceConfig;
import com.obvivio.sforcecloud.adapter.metadata.MetaSchema;
import com.obvivio.sforcecloud.adapter.metadata.SourceTable;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.SqlRecord;
import com.sforce.soap._2006._04.metadata.CustomField;
import com.sforce.soap._2006._04.metadata.CustomObject;
import com.sforce.soap._2006._04.metadata.DeploymentStatus;
import com.sforce.soap._2006._04.metadata.FieldType;
import com.sforce.soap._2006._04.metadata.SharingModel;

import java.util.ArrayList;

/**
 * A table type that is stored as a Salesforce SObject.
 */
public class SObjectTable extends NamedMetadataContainer
{
	static String revision = "$Revision: #1 $";

	// Name of the table object.
	String name;

	// Item that corresponds to this object within its parent hierarchy.
	DataSourceConfig metadataObject;

	SObjectTable(DataSourceConfig metadataObject)
	{
		this.metadataObject = metadataObject;
	}
	
	/**
	 * Return the name of the table including the custom object suffix.
	 */
	@Override
	public String getEntityName()
	{
		return name;
	}

	/**
	 * When setName is called, the table name gets the custom object
	 * suffix "__c" appended unless it already ends with it.
	 */
	@Override
	public void setName(String value)
	{
		super.setName(value);

		if (!value.endsWith("__c"))
			name = value + "__c";
		else
			name = value;
	}

	@Override
	public void execute(Statement2 stmt, SqlRecord action) throws AdapterException
	{
		action.expect("(");
		for (;;)
		{
			// Parse one column definition of the comma separated list.
			SforceFieldDefinition column = new SforceFieldDefinition();
			
			String name = action.readName();
			column.parseColumnChange(stmt, this, name, action);
			
			addItem(column);
			
			if (!action.nextToken().equals(","))
				break;
		}
		action.expect(")");
	}
	
	/**
	 * Return a list of the fields to create for a CustomObject.
	 * @return List of custom fields.
	 */
	final ArrayList<CustomField> getCustomFields()
	{
		ArrayList<CustomField> result = new ArrayList<CustomField>();
		
		int fieldCount = getItemCount();
		for (int i = 0; i < fieldCount; ++i)
		{
			SforceFieldDefinition field = (SforceFieldDefinition)getItem(i);
			if (!field.isForeignKey)
				result.add(field.getField());
		}
		
		return result;
	}

	final CustomObject toCustomObject()
	{
		CustomObject customObject = new CustomObject();
		customObject.setFullName(getEntityName());
		customObject.setDeploymentStatus(DeploymentStatus.DEPLOYED);
		customObject.setEnableActivities(true);

		String label =  getName();
		customObject.setLabel(label);
		customObject.setPluralLabel(label + "s");
		customObject.setSharingModel(SharingModel.READ_WRITE);

		CustomField nameField = new CustomField();
		nameField.setLabel("Name");
		nameField.setFullName(customObject.getFullName());
		nameField.setType(FieldType.TEXT);

		SforceFieldDefinition column = getPrimaryField();
		if (column != null)
		{
			CustomField customField = column.getField();

			// If we have a custom field that was an auto number, then this is the primary
			// key column so we need to change the name field to an auto number field type.
			if (customField.getType() == FieldType.AUTO_NUMBER)
			{
				nameField.setType(FieldType.AUTO_NUMBER);
				
				// If the starting value is set for the numeric column, 
				// then it needs to be set on the name field as well.
				Integer startingNumber = customField.getStartingNumber();
				if (startingNumber != null)
					nameField.setStartingNumber(startingNumber);
			}
		}
		customObject.setNameField(nameField);
						
		return customObject;
	}

	/**
	 * Search for a primary key field column and return it. Returns null if none is found.
	 */
	final SforceFieldDefinition getPrimaryField()
	{
		int columnCount = getItemCount();
		for (int i = 0; i < columnCount; ++i)
		{
			SforceFieldDefinition column = (SforceFieldDefinition)getItem(i);
			if (column.requiresAutoNumber)
				return column;
		}

		return null;
	}


	/**
	 * Construct a CREATE TABLE statement with constraints added to a table.
	 * @param table Table to create.
	 * @return SQL string to create the table and constraints.
	 */
	static String buildCreateTable(SourceTable table) throws AdapterException
	{
		StringBuilder buffer = new StringBuilder();

		// If this isn't a custom type, then we don't create a table because this object
		// is built in.
		SforceObjectMetadata metadata = (SforceObjectMetadata)table.getEntity();
		if (!metadata.isCustom())
			return buffer.toString();

		// Build the SQL to create the table.
		buffer.append("CREATE");
		buffer.append(" ");
		buffer.append("TABLE");
		buffer.append(" ");
		buffer.append(table.getEntityName());
		buffer.append(" ");
		buffer.append("(");

		// Add columns.
		int count = table.getColumnCount();
		boolean first = true;
		for (int i = 0; i < count; ++i)
		{
			ColumnMapping mapping = table.getColumn(i);
			if (first)
				first = false;
			else
				buffer.append(", ");
			SforceFieldDefinition.appendColumnSql(buffer, mapping);
		}

		// Add the constraints.
		for (int i = 0; i < count; ++i)
			SforceFieldDefinition.appendConstraintSql(buffer, table.getColumn(i));

		buffer.append(")");
		
		return buffer.toString();
	}

	/**
	 * Construct a CREATE NATIVE TABLE statement for a table. Only the Name column
	 * and custom columns are included.
	 * @param table Table to create.
	 * @return SQL string to create the table.
	 */
	static String buildCreateNativeTable(SourceTable table) throws AdapterException
	{
		StringBuilder buffer = new StringBuilder();

		// If this isn't a custom type, then we don't create a table because this object
		// is built in.
		SforceObjectMetadata metadata = (SforceObjectMetadata)table.getEntity();
		if (!metadata.isCustom())
			return buffer.toString();

		// Build the SQL to create the table.
		buffer.append("CREATE");
		buffer.append(" ");
		buffer.append("NATIVE");
		buffer.append(" ");
		buffer.append("TABLE");
		buffer.append(" ");
		buffer.append(table.getEntityName());
		buffer.append(" ");
		buffer.append("(");

		// Add columns.

		int count = table.getColumnCount();
		boolean first = true;
		for (int i = 0; i < count; ++i)
		{
			ColumnMapping mapping = table.getColumn(i);
			
			SforceColumn column = (SforceColumn)mapping.getColumn();
			
			// Skip columns that are neither the Name column nor custom columns.
			if (!column.getName().equals("Name") &&
				!column.isCustom())
				continue;

			if (first)
				first = false;
			else
				buffer.append(", ");
			SforceFieldDefinition.appendAlterColumnSql(buffer, mapping);
		}

		buffer.append(")");
		
		return buffer.toString();
	}

	/**
	 * Return the SQL schema of the adapter this table belongs to.
	 */
	@Override
	public MetaSchema getMapper()
	{
		return metadataObject.getAdapter().getSource();
	}
}
