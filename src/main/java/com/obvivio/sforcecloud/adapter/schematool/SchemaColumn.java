package com.obvivio.sforcecloud.adapter.schematool;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.adapter.metadata.XmlDocumentWriter;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.SqlTypes;
import com.obvivio.sforcecloud.sql.store.ValueFactory;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * This keeps track of the maximum size used by data and the maximum
 * width of the data when displayed in a table. A column is 
 * represented as a series of slots.
 */
public abstract class SchemaColumn extends SchemaNamed {
	
    static String revision = "$Revision: #4 $"; //$NON-NLS-1$

	protected ArrayList<SchemaColumn> children;
	protected ColumnInfo[] slots;
	private Long maxCount;
	protected Long maxValue;
	protected int size;
	
	protected String sqlType;
	protected int sqlTypeCode;
	protected int precision;
	protected int scale;
	protected Integer mappedLength;
	protected String mappedNativeTypeName;
	
	public static final String PRIMARY_KEY_COL_ATTR = "primaryKeyCol";
	protected boolean primaryKey;
	protected boolean rowid;
	protected String fkTable;
	protected String fkColumn;
	private String simpleName;

	public static final String NORMALIZED_ARRAY_ATTR = "isNormalizedArray";
	protected boolean normalizedArray;
	
	public static final String ARRAY_MEMBER_ATTR = "isArrayMember";
	protected boolean arrayMember;
	
	protected int position = 0;
	protected int depth = 0;
	protected static final String defaultSqlType = "VARCHAR";

	// Parent field name read from the configuration, written when no parent column is set.
	private String parentFieldName;
	                 
	/**
	 * Returns the ordinal of the column.
	 * @return a number
	 */
	public Integer getOrdinal() {
		return ordinal;
	}

	/**
	 * Assigns a new ordinal for the column.
	 * @param o a number
	 */
	public void setOrdinal(int o) {
		ordinal = Integer.valueOf(o);
	}

	protected Integer ordinal = null;

	private static final String PARENT_FIELD_ATTR = "parentField";

	public int getPosition() {
		return position;
	}

	public void setPosition(int p) {
		this.position = p;
	}

	public int getDepth() {
		return depth;
	}
	public void setDepth(int level) {
		this.depth = level;
	}

	/**
	 * Creates a slot based schema column.
	 * @param name native name of the column
	 * @param simpleName the simple name of the column
	 * @param size the number of slots
	 * @param caseInsensitive <code>true</code> for upper case normalized names
	 * @throws AdapterException if there is a problem representing the column type
	 */
	public SchemaColumn(String name, String simpleName, int size, boolean caseInsensitive) throws AdapterException {
		super(name,caseInsensitive);
		this.size = size;
		this.slots = new ColumnInfo[size];
		initSlots();
		
		this.sqlType = defaultSqlType; 
		this.sqlTypeCode = SqlTypes.getTypeCode(sqlType);
		this.precision = precisionFor(sqlTypeCode);
		
		this.simpleName = simpleName;
	}

	/**
	 * Returns the simple name of the column.
	 * @return a name
	 */
	public String getSimpleName() {
		return simpleName;
	}

	/**
	 * Used to determine that an object column collecting arrays can be split into 
	 * first level arrays, or field values. 
	 * @return <code>true</code> if all the source arrays are flat
	 */
	public boolean isNormalized() {
		return normalizedArray;
	}

	/**
	 * Sets the normalized array flag
	 * @param b <code>true</code> if all the arrays are one-level deep
	 */
	public void setNormalized(boolean b) {
		this.normalizedArray = b;
	}
	
	/**
	 * Records that this column corresponds to a collection of object that
	 * had arrays of objects collapsed.
	 * @param b <code>true</code> to set up a distributed object relationship
	 */
	public void setArrayMember(boolean b) {
		this.arrayMember = b;
	}
	
	/**
	 * Returns an indicator if this column corresponds to a collection of object that
	 * had arrays of objects collapsed. 
	 * @return <code>true</code> if this field groups objects stored in arrays
	 */
	public boolean isArrayMember() {
		return arrayMember;
	}

	/**
	 * Assigns the number of digits to the right of the decimal place.
	 * @param s scale to assign
	 */
	public void setScale(int s) {
		this.scale = Integer.valueOf(s);
	}
	
	/**
	 * Returns the number of digits to the right of the decimal point.
	 * @return a scale value
	 * @see #setScale(int)
	 */
	public int getScale() {
		return scale;
	}
	
	/**
	 * Returns the max number of values that have been seen for the column.
	 * @return a count
	 */
	public long getMaxCount() {
		if (null == maxCount) {
			long max = 0;
			for (ColumnInfo ci : slots) {
				long n = ci.getMaxWidth();
				if (n > max) {
					max = n;
				}
			}
			maxCount = Long.valueOf(max);
		}
		return maxCount;
	}
	
	/**
	 * Returns the maximum value size for the column.
	 * @return a size value
	 */
	public long getMaxValue() {
		if (null == maxValue) {
			long max = 0;
			for (ColumnInfo ci : slots) {
				long n = ci.getDisplayWidth();
				if (n > max) {
					max = n;
				}
			}
			maxValue = Long.valueOf(max);
		}
		return maxValue;
	}

	/**
	 * Returns a column type name used for mapping operations.
	 * @return native type name, matching data source
	 */
	public String getMappedNativeTypeName() {
		return mappedNativeTypeName;
	}

	/**
	 * Returns an optional length override for values used when mapping.
	 * @return an optional mapped length override
	 */
	public Integer getMappedLength() {
		return mappedLength;
	}
	
	/**
	 * Lets the user set a separate length that will be used for mapping.
	 * @param n maximum string length to allocate for a column
	 */
	public void setMappedLength(int n) {
		mappedLength = ValueFactory.integerOf(n);
	}
	
	/**
	 * Informs the caller of the number of slots.
	 * @return the number of slots
	 */
	public int getFieldCount() {
		return size;
	}

	/**
	 * Returns the name of the parent field in a key mapping hierarchy. The parent field
	 * name is local to the current level.
	 * @return null or the name of the parent field
	 */
	public String getParentFieldName() {
		return parentFieldName;
	}

	/**
	 * Returns the SQL data type to be used for the native type name.
	 * @return an SQL type name as defned in the SqlTypes class
	 */
	public String getSqlType() {
		return sqlType;
	}
	
	/**
	 * Returns the SQL type code to go with the type definition.
	 * @return an integer SQL type code
	 */
	public int getSqlTypeCode() {
		return sqlTypeCode;
	}
	
	/**
	 * Returns the number of significant digits that are used by 
	 * integers or decimal values in the database representation
	 * of the driver.
	 * @return number of significant digits
	 */
	public int getPrecision() {
		return precision;
	}
	
	/**
	 * Changes the precision value for a database column.
	 * @param p precision value to set
	 */
	public void setPrecision(int p) {
		precision = p;
	}

	/**
	 * Returns an indicator that this column is a primary key in a RDBMS.
	 * @return <code>true</code> if it was originally marked as primary key
	 */
	public boolean isPrimaryKey() {
		return primaryKey;
	}

	/**
	 * Returns an indicator that this column is a row identifier.
	 * @return <code>true</code> if it was originally marked as rowid
	 */
	public boolean isRowid() {
		return rowid;
	}
	
	/**
	 * Retruns the name of the associated FK table.
	 * @return name of the table that provides a PK that a column corresponds to
	 */
	public String getFkTable() {
		return fkTable;
	}
	
	/**
	 * Returns the column name of PK column that corresponds to
	 * an FK column in the current table.
	 * @return name of the matching PK column
	 */
	public String getFkColumn() {
		return fkColumn;
	}
	
	/**
	 * Assigns an SQL type name to the column representation in the query engine.
	 * @param sqlType named to assign
	 * @throws AdapterException if there is a problem setting up the column
	 */
	public void setSqlType(String sqlType) throws AdapterException {
		this.sqlType = sqlType;
		this.sqlTypeCode = null == sqlType ? Types.VARCHAR : SqlTypes.getTypeCode(this.sqlType);
	}
	
	/**
	 * Records information that defines the relationship of an FK column
	 * to a PK column in another table.
	 * @param tableName name of the table that contains the PK
	 * @param columnName name of the column that is the PK in the relationship
	 */
	public void setForeignKey(String tableName, String columnName) {
		this.fkTable = tableName;
		this.fkColumn = columnName;
	}
	
	public void copyFrom(SchemaNamed from, boolean full) {
		SchemaColumn fc = (SchemaColumn) from;
		sqlType = fc.sqlType;
		sqlTypeCode = fc.sqlTypeCode;
		if (full) {
			setSlots(fc);
			position = fc.position;
			ordinal = fc.ordinal;
		}
		
		precision = fc.precision;
		scale = fc.scale;
		mappedLength = fc.mappedLength;
		mappedNativeTypeName = fc.mappedNativeTypeName;
		
		simpleName = fc.simpleName;
		rowid = fc.rowid;
		primaryKey = fc.primaryKey;
		fkTable = fc.fkTable;
		fkColumn = fc.fkColumn;
		arrayMember = fc.arrayMember;
		normalizedArray = fc.normalizedArray;
		
		if (fc.getParent() != null) {
			setParent(fc.getParent());
		}
		super.copyFlags(from);
	}

	/**
	 * Sets the slots from another SchemaColumn definition to reflect the 
	 * original schema map definitions.
	 * @param fc schema column to use
	 */
	public void setSlots(SchemaColumn fc) {
		slots = fc.slots;
	}
	
	/**
	 * Makes sure the slots array of the column schema is allocated 
	 * with the desired size.
	 */
	protected abstract void initSlots(); 

	protected abstract int slotFor(int size);
	protected abstract int precisionFor(int pre);
	public abstract void resetSlots();
	
	/**
	 * Adds a string value to the appropriate slot.
	 * @param n the number of characters in the string
	 * @param count the count passed on to the slot
	 */
	public void addValue(int n, int count) {
		ColumnInfo ci = slots[slotFor(n)];
		++ci.size;
		addToSlot(n, ci, count);
	}
	
	protected abstract void addToSlot(int n, ColumnInfo ci, int count);
	
	public abstract SchemaColumn getParent();
	public abstract void setParent(SchemaColumn parent);
	
	public ColumnInfo getSlot(int i) {
		return slots[i];
	}

	/**
	 * Assigns the row identifier flag off an object based column schema.
	 * @param b new rowid status
	 */
	public void setRowid(boolean b) {
		rowid = b;
	}

	/**
	 * Assigns the primary key flag off an object based column schema.
	 * @param b new primary key status
	 */
	public void setPrimaryKey(boolean b) {
		primaryKey = b;
	}
	
	public void readXml(XMLStreamReader r) throws XMLStreamException, AdapterException {
		super.listed = readBooleanAttribute(r, null, VISIBLE_ATTR, true);
		sqlType = r.getAttributeValue(null, MAPPED_SQL_TYPE_ATTR);
		sqlTypeCode = null == sqlType ? Types.VARCHAR : SqlTypes.getTypeCode(sqlType);
		String len = r.getAttributeValue(null, MAPPED_LENGTH_ATTR);
		try { mappedLength = Integer.parseInt(len); } catch (NumberFormatException ex) { }
		mappedNativeTypeName = r.getAttributeValue(null, MAPPED_NATIVE_TYPE_NAME_ATTR);
		this.parentFieldName = r.getAttributeValue(null, PARENT_FIELD_ATTR);

		rowid = readBooleanAttribute(r, null, "rowid", false);
		primaryKey = readBooleanAttribute(r, null, PRIMARY_KEY_COL_ATTR, false);
		fkTable = r.getAttributeValue(null, "fkTable");
		fkColumn = r.getAttributeValue(null, "fkColumn");
		normalizedArray = readBooleanAttribute(r, null, NORMALIZED_ARRAY_ATTR, false);
		arrayMember = readBooleanAttribute(r, null, ARRAY_MEMBER_ATTR, false);
		
		// Let subclasses read additional attributes.
		readExtra(r);
		
		// Skip any nested elements up to the end of this column element.
		int et = r.next();
		while (XMLStreamConstants.END_ELEMENT != et) {
			if (XMLStreamConstants.START_ELEMENT == et) {
				boolean end = false;
				int sum = 1;
				while (!end) {
					et = r.next();
					if (XMLStreamConstants.START_ELEMENT == et) sum++;
					else if (   XMLStreamConstants.END_ELEMENT == et
							 && 0 == --sum) {
						end = true;
					}
				}
			}
			et = r.next();
		}
		return;
	}
	
	public void writeXml(XmlDocumentWriter w) throws XMLStreamException {
		boolean cont = isContainer();
		if (cont) {
			w.startElement("Column");
		}
		else {
			w.writeEmptyElement("Column");
		}
		if (null != super.normalizedName) {
			w.writeAttribute(MAPPED_NAME_ATTR, super.normalizedName);
		}
		w.writeAttribute(NATIVE_NAME_ATTR, super.rawName);
		w.writeAttribute(SIMPLE_NAME_ATTR, this.simpleName);
		w.writeBooleanAttribute(VISIBLE_ATTR, super.listed);
		if (null != mappedNativeTypeName) {
			w.writeAttribute(MAPPED_NATIVE_TYPE_NAME_ATTR, mappedNativeTypeName);
		}
		if (null != sqlType) {
			w.writeAttribute(MAPPED_SQL_TYPE_ATTR, sqlType);
		}
		if (null != mappedLength) {
			w.writeIntAttribute(MAPPED_LENGTH_ATTR, mappedLength);
		}

		if (rowid) w.writeBooleanAttribute("rowid", rowid);
		
		if (primaryKey) w.writeBooleanAttribute(PRIMARY_KEY_COL_ATTR, primaryKey);
		
		if (null != fkTable && null != fkColumn) {
			w.writeAttribute("fkTable", fkTable);
			w.writeAttribute("fkColumn", fkColumn);
		}
		
		if (normalizedArray) {
			// If it is not written out, then it is assumed false.
			w.writeBooleanAttribute(NORMALIZED_ARRAY_ATTR, true);
		}
		if (arrayMember) {
			w.writeBooleanAttribute(ARRAY_MEMBER_ATTR, true);
		}

		SchemaColumn parent = getParent();
		if (parent != null) {
			w.writeAttribute(PARENT_FIELD_ATTR, parent.getNativeName());
		}
		else if (parentFieldName != null) {
			w.writeAttribute(PARENT_FIELD_ATTR, parentFieldName);
		}
		
		writeExtra(w);
		
		if (cont) {
			w.endIndentedElement();
		}
	}
	
	/**
	 * The extra sub-classes can write additional XML properties.
	 * @param w the XML writer to use for output operations
	 * @throws XMLStreamException if there is a problem transforming the column schema definitions
	 * to XML format 
	 */
	@SuppressWarnings("unused")
	public void writeExtra(XmlDocumentWriter w) throws XMLStreamException { }
	
	/**
	 * The extra sub-classes can use to read additional XML properties.
	 * @param r the XML reader to read additional column schema properties from
	 * @throws XMLStreamException if there is a problem transforming the input XML
	 * into a column definition
	 */
	@SuppressWarnings("unused")
	public void readExtra(XMLStreamReader r) throws XMLStreamException { }
	/**
	 * Used when XML streaming output is being used.
	 * @param w the XML writer to use for output operations
	 * @throws XMLStreamException if there is a problem generating child XML
	 */
	@SuppressWarnings("unused")
	public void writeChildren(XmlDocumentWriter w) throws XMLStreamException { }
	public boolean isContainer() { return false; }
	public boolean hasChildren() { 
		if (null != children) {
			if (children.isEmpty()) return false;
			return true;
		}
		return false; 
	}
	
	/**
	 * Returns the list of children for the column schema entry. If the list does not
	 * already exist, one will be created.
	 * @return list of child schema columns
	 */
	public ArrayList<SchemaColumn> ensureChildren() {
		if (null == children) {
			children = new ArrayList<SchemaColumn>();
		}
		return children;
	}
	
	/**
	 * Callback for post actions.
	 */
	public void afterLoad() {

	}

	/**
	 * Adds a child entry to the schema column, creating the child list if it does not
	 * already exist.
	 * @param sc child column
	 */
	public void addChild(SchemaColumn sc) {
		if (null == children) {
			children = new ArrayList<SchemaColumn>();
		}
		children.add(sc);
	}
	
	/**
	 * Searches for a child with the specified native name in the descendent hierarchy.
	 * @param childName name of the column schema to find
	 * @return child column with the specified name, or null if one is not found
	 */
	public SchemaColumn findChild(String childName) {
		if (children == null) return null;
		for (SchemaColumn cweak : children) {
			if (cweak.getNativeName().equals(childName)) return cweak;
			SchemaColumn dcol = cweak.findChild(childName);
			if (dcol != null) return dcol;
		}
		return null;
	}
	
	/**
	 * Marks all descendent columns of the schema mapping definition
	 * as not listed.
	 */
	public void clearHidden() {
		if (null == children) return;
		for (SchemaColumn cweak : children) {
			cweak.setListed(false);
			cweak.clearHidden();
		}
	}
	
	/**
	 * Builds the mapped schema according to the 
	 * new column name, database and parent table
	 * @param stmt current statement providing connection to data source
	 * @param db the mapped schema that will result after this op
	 * @param parent parent table of the column
	 * @param candidates list of candidate columns
	 * @return the mapped table that reflects the column name
	 * @throws AdapterException if there is a problem building the schema map
	 */
	public abstract MappedTable buildFor(Statement2 stmt, 
										 MappedSchema db, 
										 MappedTable parent, 
										 List<SchemaColumn> candidates)
	                                     throws AdapterException;

	/**
	 * Links a hierarchical column definition to another column definition
	 * that is the parent of the current one.
	 * @param ocol other column description to use as parent of the current one
	 * @throws AdapterException if there is a problem in the back end driver of the data provider
	 */
	public abstract void attach(SchemaColumn ocol) throws AdapterException;
}
