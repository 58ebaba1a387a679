/*
 * Base of the metadata elements read from XML: it holds the element's name, which subclasses set
 * directly while reading, and gathers the element names, attribute names, namespaces and suffixes
 * used across the metadata XML. Its static helpers work on an XMLStreamReader the caller has
 * positioned. The attribute readers fall back to a default when the attribute is absent,
 * requireStartElement checks the reader's current event, and readText consumes an element's text
 * up to its end tag.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class MetadataElement
{
	static String revision = "$Revision: #4 $";

	/**
	 * Set by subclasses straight from the name attribute in their readXml, so it is null when that
	 * attribute is missing.
	 */
	protected String name;

	public static final String CONFIG_SUFFIX = ".config";
	public static final String MAP_SUFFIX = ".map";
	public static final String NATIVE_SUFFIX = ".native";
	
	public static final String DATABASE_ELEMENT = "Database";
	public static final String SCHEMA_ELEMENT = "Schema";
	public static final String USE_SCHEMA_ATTR = "UseSchema";
	public static final String CONFIG_OPTIONS_ELEMENT = "ConfigOptions";
	public static final String SESSION_OPTIONS_ELEMENT = "SessionOptions";
	public static final String USER_ELEMENT = "User";
	public static final String PROPERTY_ELEMENT = "Property";
	public static final String PASSWORD_ELEMENT = "Password";
	public static final String DEFAULT_SCHEMA_ATTR = "defaultSchema";
	public static final String TYPE_ATTR = "type";
	public static final String MODE_ATTR = "mode";
	public static final String MAPPING_ELEMENT = "Mapping";
	public static final String MAP_ELEMENT = "Map";
	public static final String TABLE_ELEMENT = "Table";
	public static final String COLUMN_ELEMENT = "Column";
	public static final String RELATIONSHIP_ELEMENT = "Relationship";
	public static final String EXPORTED_KEYS_ELEMENT = "ExportedKeys";
	public static final String IMPORTED_KEYS_ELEMENT = "ImportedKeys";
	public static final String EXPORTED_KEY_ELEMENT = "ExportedKey";
	public static final String IMPORTED_KEY_ELEMENT = "ImportedKey";
	public static final String SCHEMA_ATTR = "schema";
	public static final String NATIVE_ELEMENT = "Native";
	public static final String OBJECT_ELEMENT = "Object";
	public static final String FIELD_ELEMENT = "Field";
	public static final String PARENTS_ELEMENT = "Parents";
	public static final String PARENT_ELEMENT = "Parent";
	public static final String CHILDREN_ELEMENT = "Children";
	public static final String CHILD_ELEMENT = "Child";
	public static final String OPTIONS_ELEMENT = "Options";
	public static final String OPTION_ELEMENT = "Option";
	
	public static final String CAN_QUERY_ATTR = "canQuery";
	public static final String CAN_INSERT_ATTR = "canInsert";
	public static final String CAN_UPDATE_ATTR = "canUpdate";
	public static final String CAN_DELETE_ATTR = "canDelete";
	public static final String CAN_QUERY_DELETED_ATTR = "canQueryDeleted";
	public static final String NAME_ATTR = "name";
	public static final String NATIVE_TYPE_ATTR = "nativeType";
	public static final String NULLABLE_ATTR = "nullable";
	public static final String FILTERABLE_ATTR = "filterable";
	public static final String UNIQUE_ATTR = "unique";
	public static final String UPDATEABLE_ATTR = "updateable";
	public static final String GENERATED_ATTR = "generated";
	public static final String LENGTH_ATTR = "length";
	public static final String CASE_SENSITIVE_ATTR = "caseSensitive";
	public static final String PRECISION_ATTR = "precision";
	public static final String SCALE_ATTR = "scale";
	public static final String REF_ID_ATTR = "refid";
	public static final String ROW_ID_ATTR = "rowid";
	public static final String PRIMARY_KEY_ORDINAL_ATTR = "primaryKeyOrdinal";
	public static final String EXTERNAL_ID_ATTR = "externalId";
	public static final String PARENT_OBJECT_ATTR = "parentObject";
	public static final String PARENT_FIELD_ATTR = "parentField";
	public static final String CHILD_OBJECT_ATTR = "childObject";
	public static final String CHILD_FIELD_ATTR = "childField";
	public static final String CASCADE_DELETE_ATTR = "cascadeDelete";
	public static final String OBJECT_NAME_ATTR = "objectName";
	public static final String FIELD_NAME_ATTR = "fieldName";	
	public static final String SQL_TYPE_ATTR = "sqlType";
	public static final String PRIMARY_KEY_ATTR = "primaryKey";
	public static final String FOREIGN_KEY_ATTR = "foreignKey";
	public static final String FK_SCHEMA_ATTR = "fkSchema";
	public static final String PK_SCHEMA_ATTR = "pkSchema";
	public static final String FK_TABLE_ATTR = "fkTable";
	public static final String PK_TABLE_ATTR = "pkTable";
	public static final String FK_COLUMN_ATTR = "fkColumn";
	public static final String PK_COLUMN_ATTR = "pkColumn";
	public static final String CAN_NAVIGATE_ATTR = "canNavigate";
	public static final String PARENT_TO_CHILD_ATTR = "parentToChild";
	public static final String CHILD_TO_PARENT_ATTR = "childToParent";
	public static final String VERSION_ATTR = "version";
	public static final String VALUE_ATTR = "value";
	public static final String LABEL_ATTR = "label";
	public static final String DEFAULT_VALUE_ATTR = "defaultValue";
	
	public static final String NATIVE_NAMESPACE = "http//cloud-vendor.example/cloud/native";
	public static final String MAP_NAMESPACE = "http//cloud-vendor.example/cloud/map";
	public static final String CONFIG_NAMESPACE = "http//cloud-vendor.example/cloud/config";
	public static final String SCRIPT_NAMESPACE = "http//cloud-vendor.example/cloud/script";
	
	public static final String SCHEMA_VIEW_ELEMENT = "SchemaView";
	
	/**
	 * Same value as XMLStreamConstants.START_ELEMENT; requireStartElement passes it to
	 * XMLStreamReader.require as the expected event type.
	 */
	public static final int START_ELEMENT_EVENT = 1;
	
	public static final String MAPPED_SCHEMA_ELEMENT = "MappedSchema";
	
	public String getName()
	{
		return name;
	}
	
	protected void copyFrom(MetadataElement other)
	{
		// Only the name is copied.
		name = other.name;
	}
	
	protected static boolean readBooleanAttribute(XMLStreamReader stream, String namespace, String attributeName, boolean defaultValue) throws XMLStreamException
	{
		String attribute = stream.getAttributeValue(namespace,attributeName);
		
		if (attribute == null)
		{
			return defaultValue;
		}
		
		// Only "true" in any letter case gives true; any other present value, such as "yes" or
		// "1", gives false rather than the default.
		return Boolean.parseBoolean(attribute);
	}
	
	public static int readIntAttribute(XMLStreamReader stream, String namespace, String attributeName, int defaultValue) throws XMLStreamException
	{
		String attribute = stream.getAttributeValue(namespace,attributeName);
		
		if (attribute == null)
		{
			return defaultValue;
		}
		
		// A present but non-numeric value makes Integer.parseInt throw NumberFormatException,
		// which is not an XMLStreamException.
		return Integer.parseInt(attribute);
	}
	
	protected static void requireStartElement(XMLStreamReader reader, String element) throws XMLStreamException
	{
		// Throws XMLStreamException unless the reader is on a start tag with this local name; the
		// null namespace leaves the namespace unchecked.
		reader.require(MetadataElement.START_ELEMENT_EVENT,null,element);
	}
	
	/**
	 * The reader must be on the element's start tag and is left on an end tag. Returns null when
	 * no character data was seen.
	 */
	protected static String readText(XMLStreamReader reader) throws XMLStreamException
	{
		String text = null;
		StringBuilder result = null;
		int event = reader.next();
		
		while (event != XMLStreamConstants.END_ELEMENT)
		{
			// Only CHARACTERS events are collected, and other event types such as comments are
			// passed over.
			if (event == XMLStreamConstants.CHARACTERS)
			{
				// The latest chunk waits in text, and a builder is created only when a second
				// chunk arrives, so a single-chunk element needs no copying; chunks "ab" and "cd"
				// give "abcd".
				if (text != null)
				{
					if (result == null)
					{
						result = new StringBuilder();
					}
					result.append(text);
				}
				
				text = reader.getText();
			}
			
			event = reader.next();
		}

		if (result != null)
		{
			// The last chunk is still pending in text and must be appended before the builder's
			// contents are used.
			result.append(text);
			text = result.toString();
		}
		
		return text;
	}
}
