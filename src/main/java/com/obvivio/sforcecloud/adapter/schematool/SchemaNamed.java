package com.obvivio.sforcecloud.adapter.schematool;

import com.obvivio.sforcecloud.adapter.metadata.MetadataElement;

/**
 * Used to associate a driver name to a mapped name. Also serves as the
 * base class of schema configuration entities; it keeps track of
 * enabled, readable, writable and listed flags.
 */
public abstract class SchemaNamed extends MetadataElement implements Comparable<SchemaNamed> {
	
    static String revision = "$Revision: #2 $"; //$NON-NLS-1$
	
	protected String rawName;
	protected String normalizedName;
	protected boolean useNativeName;
	public boolean enabled;
	public boolean writable;
	public boolean readable;
	public boolean listed;
	
	public static final String MAPPED_NAME_ATTR = "mappedName";
	public static final String NATIVE_NAME_ATTR = "nativeName";
	public static final String SIMPLE_NAME_ATTR = "simpleName";
	public static final String VISIBLE_ATTR = "visible";
	public static final String KIND_NATIVE = "NATIVE";
	public static final String KIND_USER_DEFINED = "USER_DEFINED";
	public static final String MAPPED_SQL_TYPE_ATTR = "mappedSqlType";
	public static final String MAPPED_LENGTH_ATTR = "mappedLength";
	public static final String MAPPED_NATIVE_TYPE_NAME_ATTR = "mappedNativeTypeName";
	public static final String TRUE_VALUE = "true";
	public static final String FALSE_VALUE = "false";

	protected boolean caseInsensitive;
	
	public SchemaNamed(String rawName, boolean caseInsensitive) {
		this.rawName = rawName;
		this.caseInsensitive = caseInsensitive;
		if (caseInsensitive) {
			this.normalizedName = rawName.toUpperCase();
		}
		else {
			this.normalizedName = rawName;
		}
		
		this.useNativeName = true;
		listed = true;
		readable = true;
		writable = true;
		enabled = true;
	}
	
	public void setUseNativeName(boolean b) {
		useNativeName=b;
	}
	
	public String getNativeName() {
		return rawName;
	}
	
	/**
	 * Sets the raw name of the schema element. Optionally updates
	 * the normalized name for the element.
	 * @param rawName new raw name to assign
	 * @param normalize <code>true</code> to generate a normalized version
	 * of the native name
	 */
	public void setName(String rawName, boolean normalize) {
		this.rawName = rawName;
		if (normalize) {
			if (caseInsensitive)
				setNormalizedName(rawName.toUpperCase());
			else
				setNormalizedName(rawName);
		}
	}
	
	public String getNormalizedName() {
		return normalizedName;
	}
	
	public void setNormalizedName(String normalizedName) {
		this.normalizedName = normalizedName;
	}
	
	@Override
	public String getName() {
		return useNativeName ? rawName : normalizedName;
	}
	
	public void setListed(boolean listed) {
		this.listed = listed;
	}
	
	public boolean isListed() {
		return listed;
	}

	protected void copyFlags(SchemaNamed from) {
		normalizedName = from.normalizedName;
		enabled = from.enabled;
		writable = from.writable;
		readable = from.readable; 
		listed = from.listed;
	}
	
	@Override
	public String toString() {
		return useNativeName ? rawName : normalizedName;
	}

	public int compareTo(SchemaNamed rhs) {
		if (useNativeName) {
			return rawName.compareTo(rhs.getNativeName());
		}
		else {
			return normalizedName.compareTo(rhs.getNormalizedName());
		}
	}
}
