/*
 * Serializes a MetaSchema into an XML Map document: one Table element with its Column children per
 * included table, then, after all tables, the Relationship elements gathered from each table's
 * child relationships. Subclasses choose what to leave out by overriding skipTable and skipColumn,
 * which both default to including everything. Identifiers pass through formatIdentifier, which
 * upper-cases them when the option is on and appends the configured suffix to SQL reserved words.
 * The options are read once in the constructor, so formatting is fixed for the writer's lifetime,
 * and XML stream failures surface as AdapterException.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.adapter.ProviderOptions;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.SqlKeywords;

import java.io.OutputStream;

public abstract class MetaMapWriter extends XmlDocumentWriter
{
    static String revision = "$Revision: #3 $";
    
    /**
     * Indicates whether to construct all object/field names as uppercase
     * (instead of preserving the exact case).
     */
    protected boolean upperCase;
    
    /**
     * String added to any identifiers used with the object/field names
     * that are the same as SQL reserved words (e.g. DESC or NULL).
     */
    protected String suffix;
    
    protected MetaMapWriter(ProviderOptions options, ErrorBuilder error)
    {
        super (error);
        // Both settings are copied here and later read by applyCase and appendSuffixIfReserved, so
        // changing the options object afterwards has no effect on this writer.
        upperCase = options.isUppercaseIdentifiers();
        suffix = options.getKeywordConflictSuffix();
    }
    
    public void writeMap(MetaSchema schema, OutputStream os) throws AdapterException
    {
        try    
        {
            beginDocument (os);
            // The Map element must be open before its namespace and version attribute are written,
            // because stream writers attach these to the most recently started element.
            startElement ("Map");
            writeNamespace (null, "http//mapping.example/cloud/map");
            writeIntAttribute ("version", 1);
        
            // write all the tables; the relationships follow
        	int tableCount = schema.getTableCount();
	        // Tables are written in a first full pass so that every Table element comes before any
	        // Relationship element in the output.
	        for (int i = 0; i < tableCount; i++)
	        {
	            EntityMetadata table = schema.getTable(i);
	            if (skipTable(table) == false)
	                writeTable (table);
	        }
	        
	        // write all the relationships from all tables at the end
	        for (int i = 0; i < tableCount; i++)
	        {
	            EntityMetadata table = schema.getTable(i);
	            if (skipTable(table) == false)
		        {
	            	// Each parent table's child relationships are visited; one is written only
	            	// when the child table and both columns are included and at least one
	            	// direction is navigable.
	            	int childRelationshipCount = table.getChildRelationshipCount();
			        for (int j = 0; j < childRelationshipCount; j++)
			        {
		    	        MetaRelationship rel = table.getChildRelationshipAt(j);
		    	        EntityMetadata refTable = rel.getChildTable();
		    	        MetaColumn refColumn = rel.getChildColumn();
		    	        MetaColumn column = rel.getColumn();
		    	        if (skipTable(refTable) == false && skipColumn(refColumn) == false && skipColumn(column) == false)
		    	        {
		    	            // The reverse side is found from the child table, using the child
		    	            // column, this parent table and the parent column, and supplies the
		    	            // childToParent name and navigability.
		    	            ParentRelationship parentRel = refTable.findParentRelationship(refColumn, table, column);
		        	        boolean canNavigateParent = parentRel.isCanNavigate();
		        	        boolean canNavigateChild = rel.isCanNavigate();
		        	        if (canNavigateParent || canNavigateChild)
		        	            writeRelationship (rel, parentRel);
		    	        }
			        }
		        }
	        }
			    
	        // Closes the Map element opened at the start; endDocument then completes the document.
	        endIndentedElement(); // Map
	        endDocument();
        }
        catch (XMLStreamException ex)
        {
            // Only XMLStreamException is converted; the schema and metadata calls inside the try
            // are not wrapped.
            throw ErrorBuilder.wrapXmlException (ex);
        }
    }
    
    private final void writeRelationship (MetaRelationship rel, ParentRelationship parentRel) throws XMLStreamException
    {
        // An empty element is used because a relationship has only attributes and no child
        // elements.
        writeEmptyElement ("Relationship");
        
        String childSchemaName = formatSchemaName(rel.getEntity());
        String childTableName = formatTableName(rel.getEntity());
        String childColumnName = formatColumnName(rel.getColumn());

        String parentSchemaName = formatSchemaName(parentRel.getEntity());
        String parentTableName = formatTableName(parentRel.getEntity());
        String parentColumnName = formatColumnName(parentRel.getColumn());
	    
        // The name joins the formatted parts with no separator, e.g. tables Account and Contact,
        // columns Id and AccountId, no schemas, gives AccountIdContactAccountId, or
        // ACCOUNTIDCONTACTACCOUNTID with upper case on.
        StringBuilder nameBuilder = new StringBuilder();
        if (childSchemaName != null)
            nameBuilder.append (childSchemaName);
        nameBuilder.append (childTableName + childColumnName);
        if (parentSchemaName != null)
            nameBuilder.append (parentSchemaName);
        nameBuilder.append (parentTableName + parentColumnName);
        writeAttribute ("name", nameBuilder.toString());

        // schema names are optional and only written when present
        if (childSchemaName != null)
            writeAttribute ("pkSchema", childSchemaName);
        // Values from the relationship's own entity and column fill the pk attributes, while those
        // from the reverse side fill the fk attributes.
        writeAttribute ("pkTable", childTableName);
        writeAttribute ("pkColumn", childColumnName);
        if (parentSchemaName != null)
            writeAttribute ("fkSchema", parentSchemaName);
        writeAttribute ("fkTable", parentTableName);
        writeAttribute ("fkColumn", parentColumnName);
	    
        // Both direction names are written as returned, without formatRelationshipName, so the
        // upper case setting does not apply to them.
        writeAttribute ("parentToChild", rel.getName());
        writeAttribute ("childToParent", parentRel.getName());
        writeBooleanAttribute ("cascadeDelete", rel.isCascadeDelete());
    }
    
    private final void writeTable (EntityMetadata table) throws XMLStreamException
    {
	    startElement ("Table");
	    
	    String objectName = table.getName();
	    String tableName = formatTableName(table);
	    // The schema attribute here is written raw, unlike the schema names in relationships,
	    // which go through formatSchemaName.
	    String schemaName = table.getName2();

	    writeAttribute ("name", tableName);
	    // name is the formatted identifier and objectName the raw one, e.g. with upper case on and
	    // suffix _X, a reserved desc becomes DESC_X while objectName stays desc.
	    writeAttribute ("objectName", objectName);
	    if (schemaName != null)
	        writeAttribute ("schema", schemaName);
	    
	    int columnCount = table.getColumnCount();
        for (int i = 0; i < columnCount; i++)
        {
            MetaColumn column = table.getColumn(i);
            if (skipColumn(column) == false)
                writeColumn (table, column);
        }
	    
	    endIndentedElement();
    }

    private final void writeColumn (EntityMetadata table, MetaColumn column) throws XMLStreamException
    {
        writeEmptyElement ("Column");

        String fieldName = column.getName();
        writeAttribute ("name", formatColumnName(column));
        writeAttribute ("fieldName", fieldName);
        // primaryKeyOrdinal is written only when the ordinal is not -1, so -1 marks a column with
        // no ordinal.
        if (column.isRowId())
            writeAttribute ("primaryKey", "true");
        if (column.getPrimaryKeyOrdinal() != -1)
            writeIntAttribute ("primaryKeyOrdinal", column.getPrimaryKeyOrdinal());
        if (column.isReference())
            writeAttribute ("foreignKey", "true");
    }

    /**
     * Default hook includes every table; writeMap also consults it for the child side of each
     * relationship.
     */
    protected boolean skipTable(EntityMetadata table)
    {
	    return false;
    }

    protected boolean skipColumn(MetaColumn column)
    {
        return false;
    }

    /**
     * Checks only the child table and child column; the parent side is covered by
     * skipReverseRelationship.
     */
    protected boolean skipRelationship(MetaRelationship rel)
    {
        if (skipTable(rel.getChildTable()))
            return true;
        if (skipColumn(rel.getChildColumn()))
            return true;
        return false;
    }
    
    protected boolean skipReverseRelationship(ParentRelationship parentRel)
    {
        if (skipTable(parentRel.getParentEntity()))
            return true;
        if (skipColumn(parentRel.getParentColumn()))
            return true;
        return false;
    }
    
    /**
     * Construct a formatted relationship name as required due to the upper case identifier setting.
     */
    protected String formatRelationshipName(MetaRelationship relationship)
    {
        return applyCase(relationship.getName());
    }

    /**
     * Construct a formatted reverse relationship name as required due to the upper case identifier setting.
     */
    protected String formatReverseRelationshipName(ParentRelationship reverseRelationship)
    {
        return applyCase(reverseRelationship.getName());
    }

    /**
     * Construct a formatted table name as required due to the upper case identifier setting.
     */
    protected String formatTableName(EntityMetadata table)
    {
        return formatIdentifier(table.getName());
    }

    /**
     * Construct a formatted column name as required due to the upper case identifier setting.
     */
    protected String formatColumnName(MetaColumn column)
    {
        return formatIdentifier(column.getName());
    }

    /**
     * Apply case to a given identifier
     */
    protected String applyCase(String identifier)
    {
        // toUpperCase uses the default locale, and a null identifier throws NullPointerException.
        if (upperCase == true)
            return identifier.toUpperCase();
        else
            return identifier;
    }

    /**
     * Append suffix if name is a reserved keyword
     */
    protected String appendSuffixIfReserved(String identifier)
    {
        // Called on the already cased text, so the keyword lookup sees the same spelling that will
        // be written.
        if (SqlKeywords.isReserved(identifier) == true)
            return identifier.concat(this.suffix);
        return identifier;
    }

    /**
     * Format an identifier, applying case and appending the suffix as necessary
     */
    protected String formatIdentifier(String identifier)
    {
        // Case is applied before the suffix, so the suffix is appended exactly as configured and
        // is never upper-cased.
        return appendSuffixIfReserved(applyCase(identifier));
    }
    
    /**
     * Format a schema name
     */
    protected String formatSchemaName(EntityMetadata table)
    {
        String schema = table.getName2();
        // A missing schema stays null, letting writeRelationship omit the schema attributes and
        // the schema part of the name.
        if (schema == null)
            return null;
        return formatIdentifier(schema);
    }
}
