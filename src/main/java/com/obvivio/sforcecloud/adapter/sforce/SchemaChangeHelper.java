package com.obvivio.sforcecloud.adapter.sforce;

import com.sforce.soap._2006._04.metadata.CustomField;
import com.sforce.soap._2006._04.metadata.CustomObject;
import com.sforce.soap._2006._04.metadata.FieldType;

import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.MetaRelationship;
import com.obvivio.sforcecloud.adapter.metadata.ParentRelationship;
import com.obvivio.sforcecloud.adapter.metadata.SourceMetadata;
import com.obvivio.sforcecloud.adapter.metadata.SourceTable;
import com.obvivio.sforcecloud.error.AdapterException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper that applies schema changes through the metadata API. The returned maps
 * associate entity names with a change code: 1 for deleted, 2 for created and
 * 3 for updated entities.
 */

class SchemaChangeHelper {

	/**
	 * Revision identifier.
	 */
	
	static String revision = "$Revision: #1 $";
	
	/**
	 * Pointer back to the invoking connection.
	 */
	
	private SforceAdapter connection;
	
	/**
	 * Metadata batch size.
	 */
	
	final static int BATCH_SIZE = 10;
	
	/**
	 * Maximum number of fields in a table.
	 */
	
	private final static int MAX_FIELDS = 500;
	
	/**
	 * Maximum number of external fields allowed.
	 */
	
	private final static int MAX_EXTERNAL_IDS = 3;
	
	/**
	 * Constructor for schema update helper.
	 * 
	 * @param c the connection for which this helper is operating
	 */
	
	SchemaChangeHelper(SforceAdapter c) {
		this.connection = c;
	}

	/**
	 * Create a new custom object with the columns identified in the custom
	 * object descriptor.
	 *
	 * @param desc descriptor for the new custom object
	 * @return the list of names of the objects that were updated
	 * @throws AdapterException if an error occurs on create
	 */
	
	final HashMap<String, Integer> createCustomObject(SObjectTable desc) throws AdapterException {
	
		// Convert the list of fields to a batch.
		
		ArrayList fields = desc.getCustomFields();
		int limit = fields.size();
		if (limit > MAX_FIELDS)
			throw connection.errors.badColumnError(MAX_FIELDS);
		
		// Make sure this custom object does not exceed the external identifier limit.
		
		int ids = 0;
		for (int col = 0; col < limit; ++col) {
			CustomField field = (CustomField) fields.get(col);
			Boolean isId = field.isExternalId();
			if (isId != null && isId.booleanValue() == true)
				ids++;
		}
		if (ids > MAX_EXTERNAL_IDS)
			throw connection.errors.badRowError();
		
		// Report the number of fields being created.
		
		connection.reportRowCount(fields.size());
		
		// Create the custom object. This must be the first operation on the table.
		
		CustomObject customObject = desc.toCustomObject();
		ArrayList<CustomObject> objects = new ArrayList<CustomObject>(1);
		objects.add(customObject);
		connection.waitForMetadataCreate(objects);
		
		// Submit the fields in batches.
		
		try {
			ArrayList batch = new ArrayList();
			for (int total = fields.size(), row = 0, size; total > 0; row += size, total -= size) {
				size = Math.min(total, connection.getFetchSize2());
				batch.clear();
				for (int ix = 0; ix < size; ++ix)
					batch.add((CustomField)fields.get(row + ix));
				connection.waitForMetadataCreate(batch);
			}
		}
		catch (AdapterException e) {
			
			// Delete the object if we failed to create the fields, unless the failure
			// was a timeout or a communication link failure.
			
			String state = e.getSqlState();
			if (!state.equals("HYT00") && !state.equals("08S01")) {
				try {
					connection.waitForMetadataDelete(objects);
				}
				catch (AdapterException e1) {
				}
			}
			throw e;
		}
		
		// Collect the affected object names: the new object is created.
		
		HashMap<String, Integer> activity = new HashMap<String, Integer>();
		activity.put(customObject.getFullName(), 2);
		
		// Objects referenced by the new fields are updated.
		
		int limit1 = desc.getItemCount();
		for (int col = 0; col < limit1; ++col) {
			SforceFieldDefinition fieldDef = (SforceFieldDefinition) desc.getItem(col);
			SourceMetadata entity = fieldDef.getDescriptor();
			if (entity != null)
				activity.put(entity.getEntityName(), 3);
		}
		SforceMetaSchema types = (SforceMetaSchema) connection.getTable().getAdapter().getSource();
		types.addRelatedObjectTypes(activity);
		
		// Return the list of affected tables.
		
		return activity;
	}
	
	/**
	 * Update an existing object based on changes to metadata. Only the revised column
	 * is processed; the flags are not used.
	 *
	 * @param entity the entity being updated
	 * @param field the field definition for the column changing
	 * @param flags option flags indicating what changes have occurred
	 * @return the list of affected object
	 * @throws AdapterException if an error occurs on the update
	 */

	final HashMap<String, Integer> updateField(SourceTable entity, SforceFieldDefinition field, int flags) throws AdapterException {
		
		// Submit the field metadata for the object.
		
		SforceObjectMetadata meta = (SforceObjectMetadata)entity.getEntity();
		CustomField column = field.getField();
		ArrayList<CustomField> work = new ArrayList<CustomField>(1);
		work.add(column);
		connection.waitForMetadataCreate(work);
		HashMap<String, Integer> activity = new HashMap<String, Integer>();
		activity.put(meta.getName(), 3);
		
		// Add the update to any dependent entity.
		
		SourceMetadata ref = field.getDescriptor();
		if (ref != null)
			activity.put(ref.getEntityName(), 3);
		return activity;
	}
	
	/**
	 * Drop the column from the table.
	 *
	 * @param mapping web request column to drop
	 * @return the list of model tables that are affected
	 * @throws AdapterException if an error occurs on delete
	 */
	
	final HashMap<String, Integer> createField(ColumnMapping mapping) throws AdapterException {
		
		// Create a field instance from the descriptor.
		
		SforceColumn field = (SforceColumn) mapping.getColumn();
		SourceTable desc = mapping.getTable();
		SforceObjectMetadata meta = (SforceObjectMetadata) desc.getEntity();
		CustomField metadata = new CustomField();
		metadata.setFullName(meta.getName() + "." + field.getName());
		com.sforce.soap._2006._04.metadata.FieldType type = field.getFieldType();
		metadata.setType(type);
		
		// Submit the delete request.
		
		ArrayList<CustomField> work = new ArrayList<CustomField>(1);
		work.add(metadata);
		connection.waitForMetadataDelete(work);
		
		// Add the table to the refresh set.
		
		HashMap<String, Integer> activity = new HashMap<String, Integer>();
		activity.put(meta.getName(), 3);
		
		// If the column is a parent relationship, then the parent object must be added as well.
		
		if (field.getTypeCode() == 20) {
			ParentRelationship relation = meta.findParentRelationshipByColumn(field);
			if (relation != null)
				activity.put(relation.getParentObject(), 3);
		}
		return activity;
	}
		
	/**
	 * Create a lookup field. The user has a lookup field on their table that points to one of their custom tables.
	 *
	 * @param desc descriptor for the table that will have the lookup
	 * @param field column that is being added
	 * @param target the table that we are looking up to
	 * @return the list of model tables that are affected
	 * @throws AdapterException if an error occurs on the create
	 */
	
	final HashMap<String, Integer> createLookupField(SourceTable desc, ColumnMapping field, SourceMetadata target) throws AdapterException {
		
		// Make sure the column is a relationship column.
		
		String name = field.getLabel();
		SforceColumn column = (SforceColumn)field.getColumn();
		int typeCode = column.getTypeCode();
		int relation = column.getLength();
		if (relation != 18 || typeCode != 21)
			throw connection.errors.badConversionError();
		
		// Make sure nothing references the existing table before changing it.
		
		SforceObjectMetadata meta = (SforceObjectMetadata)desc.getEntity();
		if (connection.countRows(meta) != 0)
			throw connection.errors.badRangeError();
			
		// Drop the existing field; it is recreated below as a relationship.
		
		CustomField column2 = new CustomField();
		column2.setFullName(meta.getName() + "." + column.getName());
		com.sforce.soap._2006._04.metadata.FieldType type = column.getFieldType();
		column2.setType(type);
		ArrayList<CustomField> work = new ArrayList<CustomField>(1);
		work.add(column2);
		connection.waitForMetadataDelete(work);
		column2.setLabel(name);
		
		// Shift the column into a relationship if the existing object is a master detail.
		
		if (!column.isNullable()) {
			column2.setType(FieldType.MASTER_DETAIL);
			column2.setRelationshipOrder(0);
			column2.setUnique(true);
		}
		else
			column2.setType(FieldType.LOOKUP);
			
		// Point the field at the referenced object and derive the relationship name,
		// limited to 40 characters.
		
		column2.setReferenceTo(target.getEntityName());
		String childName = meta.getName();
		if (childName.endsWith("__c"))
			childName = childName.substring(0, childName.length() - 3);
		childName += name;
		if (childName.length() > 40)
			childName = childName.substring(0, 40);
		column2.setRelationshipName(childName);
		column2.setRelationshipLabel(childName);
		connection.waitForMetadataCreate(work);
		
		// Return the affected entities (the table and the master).
		
		HashMap<String, Integer> activity = new HashMap<String, Integer>();
		activity.put(meta.getName(), 3);
		activity.put(target.getEntityName(), 3);
		return activity;
	}
	
	/**
	 * Delete the specified custom object. This is done by going through all of the related objects,
	 * to collect the master detail relationships, and be able to report the schema changes.
	 *
	 * @param meta metadata for the object that is being deleted
	 * @param cascade indicates whether children should be included.
	 * @param activity list of all entities that are affected
	 * @throws AdapterException if an error occurs on delete
	 */
	
	final void collectDependentObjects(SforceObjectMetadata meta, boolean cascade, HashMap<String, Integer> activity) throws AdapterException {
		
		// Add the object to the list of deleted entities and, when cascading, recurse
		// through each of the custom sub-objects and remove them as well.
		
		activity.put(meta.getName(), 1);
		if (cascade) { 
			for (int col = 0, max = meta.getChildRelationshipCount(); col < max; ++col) {
				MetaRelationship detail = meta.getChildRelationshipAt(col);
				SforceObjectMetadata meta1 = (SforceObjectMetadata)detail.getChildTable();
				if (meta1 != null && meta1.isCustom() && meta1 != meta
						&& !Integer.valueOf(1).equals(activity.get(meta1.getName())))
					collectDependentObjects(meta1, true, activity);
			}
		}
		
		// Delete this object for real.
		
		CustomObject object = new CustomObject();
		object.setFullName(meta.getName());
		ArrayList<CustomObject> work = new ArrayList<CustomObject>(1);
		work.add(object);
		connection.waitForMetadataDelete(work);
		
		// Mark the other entities related to this object as updated, unless they are
		// already recorded.
		
		for (int col = 0, max = meta.getParentRelationshipCount(); col < max; ++col) {
			ParentRelationship field = meta.getParentRelationshipAt(col);
			String name = field.getParentObject();
			if (!activity.containsKey(name))
				activity.put(name, 3);
		}
	}
}
