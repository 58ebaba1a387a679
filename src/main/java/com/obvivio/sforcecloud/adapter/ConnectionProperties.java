/*
 * Holds two refresh settings that every connection kind shares, read from the parsed connection
 * string through PropertyParser. The static block registers both keys before any instance parses,
 * so the parser accepts them. load() then fills the fields and uses the defaults when a key is
 * absent or its value is empty.
 */
package com.obvivio.sforcecloud.adapter;

import com.obvivio.sforcecloud.error.AdapterException;

public abstract class ConnectionProperties extends PropertyParser {
	
	static String revision = "$Revision: #2 $";
	
	public static final int DIRTY_CACHE_NEVER = 0;
	
	public static final int DIRTY_CACHE_ALWAYS = 1;
	
	
	public static final int DEFAULT_REFRESH_LEVEL = DIRTY_CACHE_ALWAYS;
	
	
	public static final boolean DEFAULT_REFRESH_SCHEMA = false;
	
	
	public static final String REFRESH_DIRTY_CACHE_KEY = "refreshdirtycache";
	
	public int getRefreshDirtyCache() {
		return refreshDirtyCache;
		}
	private int refreshDirtyCache;
	
	
	public boolean isRefreshSchema() {
		return refreshSchema;
		}
	private boolean refreshSchema;
	
	
	public static final String REFRESH_SCHEMA_KEY = "refreshschema";
	
	static	{
		registerProperty(REFRESH_DIRTY_CACHE_KEY);
		registerProperty(REFRESH_SCHEMA_KEY);
		}
	
	protected ConnectionProperties(String csString, ErrorBuilder errorFactory) throws AdapterException  {
		super(csString, errorFactory);
		}
	
	@Override
	protected void load() throws AdapterException  {
		// Example: with refreshdirtycache absent this gives 1 (DIRTY_CACHE_ALWAYS), a value of 0
		// gives DIRTY_CACHE_NEVER, and a non-numeric value raises the error from getIntValue.
		refreshDirtyCache = getIntValue(REFRESH_DIRTY_CACHE_KEY, DEFAULT_REFRESH_LEVEL);
		refreshSchema = getBooleanValue(REFRESH_SCHEMA_KEY, DEFAULT_REFRESH_SCHEMA);
		}
	
	
	
	
	public abstract String getUrlPrefix();
	
	}
