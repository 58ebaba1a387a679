/*
 * Turns described SalesForce object types into an XML metadata document. writeObjects opens a
 * Native root element with a default namespace, an sforce-prefixed namespace and version 2. It
 * then writes one Object element per description, and each Object holds one Field element per
 * field. Field type names come from the SforceMetaSchema mapper and SforceFieldTypes, and some
 * fields gain nested Parent, Child or Options elements. Objects named in skippedObjects are
 * dropped only as targets of those Parent and Child links, never as Object elements.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import com.obvivio.sforcecloud.sql.SqlTypes;
import com.sforce.soap.partner.ChildRelationship;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.PicklistEntry;

import java.io.OutputStream;
import java.sql.Types;
import java.util.HashSet;
import java.util.List;

/**
 * Writes through the inherited XmlDocumentWriter helpers in document order: attributes written
 * after startElement or writeEmptyElement belong to that element, and each startElement here is
 * closed by a matching endIndentedElement.
 */
public class NativeMetadataWriter extends com.obvivio.sforcecloud.adapter.metadata.XmlDocumentWriter
{
    static String revision = "$Revision: #3 $";
    /**
     * Shared by writeField and writeChildRelationship and never reset, so each synthetic relation
     * name from one writer instance gets a fresh number, even across repeated writeObjects calls.
     */
    private int orphanCounter;
    private static final String NAMESPACE_PREFIX = "sforce";
    private static final String NAMESPACE_NATIVE_SFORCE = "http//drivers.example/cloud/native/sforce";
    private final SforceMetaSchema fieldMapper;
    /**
     * Names of objects whose parent and child relations are left out of the Field output.
     */
    private final HashSet<String> skippedObjects;

    NativeMetadataWriter(SforceMetaSchema fieldMapper, HashSet<String> skippedObjects,
            SforceErrorMapper error)
    {
        super(error);
        this.fieldMapper = fieldMapper;
        this.skippedObjects = skippedObjects;
    }

    /**
     * Generates a file of metadata from SalesForce.
     *
     * @param objectTypes list of SalesForce object metadata
     *
     * @param stream the file output stream
     *
     * @throws AdapterException if an error is encountered writing the document
     */
    final void writeObjects(List<DescribeSObjectResult> objectTypes,
            OutputStream stream) throws com.obvivio.sforcecloud.error.AdapterException
    {
        try
        {
            // The document must be begun and the root opened before namespaces and attributes are
            // written, because they attach to the element most recently started.
            beginDocument(stream);
            startElement("Native");
            writeNamespace(null, "http//drivers.example/cloud/native");
            writeNamespace(NAMESPACE_PREFIX, "http//drivers.example/cloud/native/sforce");
            writeIntAttribute("version", 2);

            int size = objectTypes.size();
            for (int i = 0; i < size; i++)
            {
                writeObject(objectTypes.get(i));
            }
            // Closes the Native root before the document is ended; reversing these two calls would
            // leave the root unclosed.
            endIndentedElement();
            endDocument();
        }
        catch (XMLStreamException exc)
        {
            // XML stream failures reach the caller only as the adapter's own exception type.
            throw SforceErrorMapper.wrapXmlException(exc);
        }
    }

    /**
     * Generates metadata for an Object from SalesForce.
     *
     * @param objectType object metadata
     *
     * @throws XMLStreamException if a driver error occurs writing document
     */

    private final void writeObject( DescribeSObjectResult objectType) throws XMLStreamException
    {
        startElement("Object");
        String objectName = objectType.getName();
        writeAttribute("name", objectName);
        boolean queryDeleted = !objectName.equals("User");   // only User is marked as not allowing queries of deleted rows
        writeBooleanAttribute("canInsert", objectType.isCreateable());
        writeBooleanAttribute("canUpdate", objectType.isUpdateable());
        writeBooleanAttribute("canDelete", objectType.isDeletable());
        writeBooleanAttribute("canQuery", objectType.isQueryable());
        // canQueryDeleted is written only when false, so a missing attribute means true; with the
        // rule above, only User gets it.
        if (!queryDeleted)
        {
            writeBooleanAttribute("canQueryDeleted", queryDeleted);
        }
        // The sforce-qualified flags are written only for the non-default case: canRetrieve when
        // false, custom when true, keyPrefix when present.
        if (!objectType.isRetrieveable())
        {
            writeQualifiedBooleanAttribute(
                NAMESPACE_PREFIX, NAMESPACE_NATIVE_SFORCE, "canRetrieve", false);
        }
        if (objectType.isCustom())
        {
            writeQualifiedBooleanAttribute(
                NAMESPACE_PREFIX, NAMESPACE_NATIVE_SFORCE, "custom", true);
        }
        if (objectType.getKeyPrefix() != null)
        {
            writeQualifiedAttribute(NAMESPACE_PREFIX, NAMESPACE_NATIVE_SFORCE, "keyPrefix",
                objectType.getKeyPrefix());
        }
        writeQualifiedAttribute(NAMESPACE_PREFIX, NAMESPACE_NATIVE_SFORCE, "label",
            objectType.getLabel());
        List<Field> fields = objectType.getFields();
        int size = fields.size();
        for (int i=0; i < size; i++)
        {
            writeField(fields.get(i), objectType);
        }
        endIndentedElement();
    }

    /**
     * Generates metadata for a field (column) from SalesForce.
     *
     * @param field an object to save metadata for SalesForce field (column)
     *
     * @param objectType object metadata
     *
     * @throws XMLStreamException if a driver error occurs writing document
     */
    private final void writeField( Field field,
        DescribeSObjectResult objectType) throws XMLStreamException
    {
        // The apex type name drives three separate lookups: fieldType is the SforceFieldTypes
        // index used for the key and precision tests, columnType gives the native name and
        // picklist tests, and sqlType gives the SQL name and operator rules.
        String apexType = field.getType().value();
        int fieldType = SforceFieldTypes.indexOfTypeName(apexType);
        int columnType = fieldMapper.getColumnType(field);
        int sqlType = fieldMapper.getFilterType(field);
        String nativeType = SforceFieldTypes.getSforceTypeName(columnType);
        String sqlTypeName = SqlTypes.sqlTypeName(sqlType);
        boolean isMultiPicklist;
        boolean isPicklist;
        boolean isForeignKey = fieldType == 4;
        boolean isUniqueKey = fieldType == 13;
        // Child relationships are nested under the field whose type index is 13, and only when the
        // describe result carries a relationship list.
        boolean canNavigateToChild = isUniqueKey && objectType.getChildRelationships() != null;
        boolean populated = false;

        isMultiPicklist = columnType == 15;
        isPicklist = columnType == 19;
        // A Field is opened with startElement only when Parent, Child or Option elements may
        // follow; populated records this so the element is closed at the end of the method.
        if (!isForeignKey && !canNavigateToChild &&
            !isMultiPicklist && !isPicklist)
        {
            writeEmptyElement("Field");
        }
        else
        {
            startElement("Field");
            populated = true;
        }

        writeAttribute("name", field.getName());
        writeAttribute("nativeType", nativeType);
        writeQualifiedAttribute(NAMESPACE_PREFIX, NAMESPACE_NATIVE_SFORCE,
            "apexType", apexType);
        writeAttribute("sqlType", sqlTypeName);
        if (isUniqueKey)
        {
            writeAttribute("rowid", "true");
        }
        if (isForeignKey)
        {
            writeAttribute("refid", "true");
        }
        if (SforceFieldTypes.hasPrecision(fieldType))
        {
            int precision = field.getPrecision();
            // For column type 8, a reported precision of 0 is written as 19; every other precision
            // is written unchanged.
            if (columnType == 8 && precision == 0)
            {
                precision = 19;
            }
            writeIntAttribute("precision", precision);
            writeIntAttribute("scale", field.getScale());
        }

        writeBooleanAttribute("nullable", field.isNillable());
        if (field.isUnique())
        {
            writeBooleanAttribute("unique", true);
        }
        writeBooleanAttribute("updateable", field.isUpdateable());
        if (field.isAutoNumber())
        {
            writeBooleanAttribute("generated", true);
        }

        if (SforceFieldTypes.isStringSqlType(sqlType))
        {
            // For multi-picklists the configured length replaces the field's own length. The
            // length attribute is written only for string SQL types.
            int length = field.getLength();
            if (isMultiPicklist)
            {
                // Multi-picklists use the configured maximum length.
                length = this.fieldMapper.settings.getMultiSelectLength();
            }
            writeIntAttribute("length", length);
        }
        if (SforceFieldTypes.isVarcharSqlType(sqlType))
        {
            writeBooleanAttribute("caseSensitive", field.isCaseSensitive());
        }

        /*
         * Bit mask of the filter operators the column supports.
         */
        int sqlOps = 0;
        // Worked values: a filterable VARCHAR field that is not a key keeps 1023 and omits the
        // attribute. A filterable non-VARCHAR field of column type 4 gets 1023 - 64 - 128 = 831. A
        // filterable key gets 899, which is bits 1, 2, 128, 256 and 512. A non-filterable field
        // stays at 0 and is written as filterable="0".
        if (field.isFilterable())
        {
            if (!isUniqueKey && !isForeignKey)
            {
                sqlOps = 1023;
                if (sqlType != Types.VARCHAR)
                {
                    // LIKE is only kept for VARCHAR columns
                    sqlOps -= 64;
                }

                if (columnType == 4)
                {
                	sqlOps -= 128;
                }
            }
            else
            {
                // Unique and foreign keys get a restricted set of operators.
                sqlOps = 899;
            }
        }
        // The attribute is omitted when all operators are supported.
        if (sqlOps != 1023)
        {
        	writeIntAttribute("filterable", sqlOps);
        }

        if (field.isCustom())
        {
            writeQualifiedBooleanAttribute(
                NAMESPACE_PREFIX, NAMESPACE_NATIVE_SFORCE, "custom", true);
        }
        if (SforceFieldTypes.isSystemField(field))
        {
            writeQualifiedBooleanAttribute(
            NAMESPACE_PREFIX, NAMESPACE_NATIVE_SFORCE, "audit", true);
        }

        // The unique-key field never gets externalId, even when it is an id lookup.
        if (field.isIdLookup())
        {
            if (!isUniqueKey)
            {
                writeBooleanAttribute("externalId", true);
            }
        }
        writeQualifiedAttribute(NAMESPACE_PREFIX, NAMESPACE_NATIVE_SFORCE,
            "label", field.getLabel());

        // A null default formula omits the default attribute; any other value is written as is.
        String defaultValue = field.getDefaultValueFormula();
        if (defaultValue != null)
        {
            writeQualifiedAttribute(NAMESPACE_PREFIX, NAMESPACE_NATIVE_SFORCE,
                "default", defaultValue);
        }

        if (isForeignKey)
        {
            List<String> types = field.getReferenceTo();
            String navName = field.getRelationshipName();
            boolean canNavigate = true;
            boolean rename = false;

            // canNavigate is decided once per field and shared by every Parent element written for
            // it.
            if (navName == null)
            {
                canNavigate = false;
            }
            if (types.size() > 1 || field.isNamePointing())
            {
                // Polymorphic and name-pointing references are not navigable.
                canNavigate = false;
            }
            /*
             * Relations without a name get a synthetic name; references to
             * several parents get numbered names and keep the original name
             * in the sforceName attribute.
             */
            for (int index=0; index < types.size(); index++)
            {
                // Numbered names use the position in the reference list, so a skipped parent
                // leaves a gap: for references [A, B, C] with B skipped and relationship name Rel,
                // the names are Rel0 and Rel2.
                String name = navName;
                String parentType = types.get(index);
                if (skippedObjects.contains(parentType))
                {
                    continue;
                }
                // The counter is incremented before use, so the first synthetic name is
                // NoNavToParent1. Each listed parent gets its own number, and canNavigate is
                // already false because the relationship name is null.
                if (name == null)
                {
                    // Generate a unique synthetic relation name.
                    orphanCounter++;
                    name  = "NoNavToParent" + Integer.toString(orphanCounter);
                }
                else if (types.size() > 1)
                {
                    name = navName + Integer.toString(index);
                    rename = true;
                }

                writeEmptyElement("Parent");
                writeAttribute("name", name);
                writeAttribute("parentObject", parentType);
                writeAttribute("parentField", "Id");
                writeBooleanAttribute("canNavigate", canNavigate);
                // rename is set only when a named relationship points at several parents, so
                // sforceName keeps the unnumbered name for mapping back.
                if (rename)
                {
                    writeQualifiedAttribute(NAMESPACE_PREFIX, NAMESPACE_NATIVE_SFORCE,
                        "sforceName", navName);
                }
            }
        }

        if (canNavigateToChild)
        {
            // The list is fetched again and null-checked, even though canNavigateToChild already
            // required it to be present.
            List<ChildRelationship> children = objectType.getChildRelationships();
            if (children != null)
            {
                for (int index=0; index < children.size(); index++)
                {
                    ChildRelationship relation = children.get(index);
                    String childName = relation.getChildSObject();
                    if (skippedObjects.contains(childName))
                    {
                        continue;
                    }
                    writeChildRelationship(relation);
                }
            }
        }

        if (isPicklist || isMultiPicklist)
        {
            // Picklist and multi-picklist fields nest their options inside the Field element that
            // was opened for them above.
            writePicklistEntries(field.getPicklistValues());
        }
        // Matches the startElement chosen above. A Field written with writeEmptyElement must not
        // be closed here.
        if (populated)
        {
            endIndentedElement();
        }
    }

    /**
     * Writes one Child element. A null relationship name gets a NoNavToChild name from the shared
     * orphanCounter and is marked not navigable, as is any named relation to Attachment.
     */
    private final void writeChildRelationship(ChildRelationship child) throws XMLStreamException
    {
        String navName = child.getRelationshipName();
        String tableName = child.getChildSObject();
        boolean canNavigate = true;

        if (navName == null)
        {
            orphanCounter++;
            navName  = "NoNavToChild" + Integer.toString(orphanCounter);
            canNavigate = false;
        }
        else if (tableName.equals("Attachment"))
        {
            // Attachment relationships are not navigable.
            canNavigate = false;
        }

        writeEmptyElement("Child");
        writeAttribute("name", navName);
        writeAttribute("childObject", tableName);
        writeAttribute("childField", child.getField());
        writeBooleanAttribute("cascadeDelete", child.isCascadeDelete());
        writeBooleanAttribute("canNavigate", canNavigate);
    }

    /**
     * Null entries write nothing. label is written only when present, and defaultValue only when
     * true, as the string "true".
     */
    private final void writePicklistEntry( PicklistEntry entry) throws XMLStreamException
    {
        if (entry != null)
        {
            String value = entry.getValue();
            String label = entry.getLabel();
            boolean defaultValue = entry.isDefaultValue();
            writeEmptyElement("Option");
            writeAttribute("value", value);
            if (label != null)
            {
                writeAttribute("label", label);
            }
            if (defaultValue)
            {
                writeAttribute("defaultValue", String.valueOf(defaultValue));
            }
        }
    }

    /**
     * The Options wrapper is written only when at least one entry exists; a null or empty list
     * adds nothing to the Field. Null entries inside a non-empty list are passed on and skipped by
     * writePicklistEntry.
     */
    private final void writePicklistEntries( List<PicklistEntry> options) throws XMLStreamException
    {
        if (options != null)
        {
            int size = options.size();
            if (size > 0)
            {
                startElement("Options");
                for (int i=0; i < size; i++)
                {
                    writePicklistEntry(options.get(i));
                }
                endIndentedElement();
            }
        }
    }
}
