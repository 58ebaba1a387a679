/*
 * Parses a connection string into a map of validated property values and rebuilds its text. The
 * constructor walks the entries with PropertyListParser and accepts only keys in the static
 * knownProperties map, which subclasses fill through registerProperty or registerDefault. It
 * stores each non-empty value under its canonical name. Subclasses implement load() to read typed
 * values through the getters; the constructor itself does not call it.
 */
package com.obvivio.sforcecloud.adapter;

import com.obvivio.sforcecloud.error.AdapterException;

import java.util.HashMap;

public abstract class PropertyParser {
	
	static String revision = "$Revision: #1 $";
	
	private String				source;
	
	private HashMap<String, String>	values;
	
	private StringBuilder		output		= new StringBuilder();
	
	/**
	 * Shared by every subclass. Each key maps to the name its value is stored under, so
	 * registerDefault lets one key feed another name.
	 */
	protected static HashMap<String, String>	knownProperties	= new HashMap<String, String>();
	
	protected final ErrorBuilder errorFactory;
	
	protected PropertyParser(String connectionString, ErrorBuilder errorFactory) throws AdapterException  {
		this.errorFactory = errorFactory;
		// A null string parses as empty, leaving no values and empty parsed text.
		if (connectionString == null)
			connectionString = "";
		source = connectionString;
		values = new HashMap<String, String>();
		PropertyListParser propertySource = new PropertyListParser(source, errorFactory);
		int iTokenStart = propertySource.getStart();
		int iEnd = propertySource.getEnd();
		int iLength;
		while (iTokenStart < iEnd) {
			boolean isHidden = false;
			iLength = propertySource.parseEntry(iTokenStart);
			String key = propertySource.getKey();
			if (key.length() != 0) {
				String name = knownProperties.get(key);
				// An unrecognized key fails the whole parse rather than being skipped.
				if (name == null)
					throw errorFactory.stringError(key);
				if (isDeprecated(name))
					throw errorFactory.stringError( key); //DEPRECATED
				isHidden = isHidden(name);
				String value = propertySource.getValue();
				// An empty value is not stored, so the getter's default applies later.
				if (value.length() != 0)
					setValue(name, value);
				}
			// Hidden entries are parsed and stored but left out of getParsedText().
			if (!isHidden) {
				// keep the original text of every entry that is not hidden
				String token = source.substring(iTokenStart, iTokenStart + iLength);
				output.append(token);
				}
			iTokenStart += iLength;
			}
		
		}
	
	public String getParsedText() {
		return output.toString();
		}
	
	/**
	 * When a key appears twice, the later value replaces the earlier one.
	 */
	final void setValue(String name, String value) {
		if (values.get(name) != null)
			values.remove(name);
		values.put(name, value);
		}
	
	protected static void registerProperty(String key) {
		knownProperties.put(key, key);
		}
	
	protected static void registerDefault(String key, String defaultName)
		{
		knownProperties.put(key, defaultName);
		}
	
	protected boolean isHidden(String key) {
		// by default, no processed value is hidden
		return false;
		}
	
	final boolean isDeprecated(String name) {
		return false;
		}
	
	protected String getStringValue(String key, String defaultValue) {
		String value = values.get(key);
		if (value == null)
			return defaultValue;
		return value;
		}
	
	protected int getIntValue(String key, int defaultValue) throws AdapterException  {
		String value = values.get(key);
		if (value == null)
			return defaultValue;
		try {
			return Integer.parseInt(value);
			}
		catch (NumberFormatException e) {
			// A non-numeric value such as "abc" is reported with its key instead of falling back
			// to the default.
			throw errorFactory.stringArgError(key);
			}
		}
	
	protected Boolean getBooleanValue(String key, Boolean defaultValue) {
		String value = values.get(key);
		if (value == null)
			return defaultValue;
		// Any text other than "true", in any letter case, yields false.
		return Boolean.parseBoolean(value);
		}
	
	
	
	
	
	protected abstract void load() throws AdapterException;
	
	}
