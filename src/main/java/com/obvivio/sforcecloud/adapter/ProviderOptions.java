package com.obvivio.sforcecloud.adapter;

import com.obvivio.sforcecloud.error.AdapterException;

public abstract class ProviderOptions extends PropertyParser
{
    static String revision = "$Revision: #4 $";

    public final static int LOCAL_TABLES_NONE = 0;
    public final static int LOCAL_TABLES_ENABLED = 1;
    public final static int DEFAULT_LOCAL_TABLES = LOCAL_TABLES_NONE;
    public final static int MAX_SUFFIX_LENGTH = 5;

    static final String LOCAL_TABLES_KEY = "localtables";
    public static final String UPPERCASE_IDENTIFIERS_KEY = "uppercaseidentifiers";
    static final String KEYWORD_CONFLICT_SUFFIX_KEY = "keywordconflictsuffix";

    static
    {
        registerProperty(LOCAL_TABLES_KEY);
        registerProperty(UPPERCASE_IDENTIFIERS_KEY);
        registerProperty(KEYWORD_CONFLICT_SUFFIX_KEY);
    }

    private int localTablesMode;
    private boolean uppercaseIdentifiers;
    private String keywordConflictSuffix;

    private boolean legacyMode  = false;
 
    private boolean strictMode   = false;

    protected ProviderOptions(String rawSettings, ErrorBuilder errorBuilder) throws AdapterException
    {
        super(rawSettings, errorBuilder);
    }

    /**
     * Loads the properties.
     *
     * @throws AdapterException
     *             if the properties contain invalid settings
     */

    @Override
    protected void load() throws AdapterException
    {
        localTablesMode = getIntValue(LOCAL_TABLES_KEY, DEFAULT_LOCAL_TABLES);
        if (!(localTablesMode == LOCAL_TABLES_NONE || localTablesMode == LOCAL_TABLES_ENABLED))
        {
           throw errorFactory.stringArgError(LOCAL_TABLES_KEY);
        }
        uppercaseIdentifiers = getBooleanValue(UPPERCASE_IDENTIFIERS_KEY, true);
        keywordConflictSuffix = getStringValue(KEYWORD_CONFLICT_SUFFIX_KEY, "");
        if (keywordConflictSuffix.length() > MAX_SUFFIX_LENGTH)
        {
           throw errorFactory.stringArgError(KEYWORD_CONFLICT_SUFFIX_KEY);
        }
    }

    /**
     * Returns the value of the uppercase identifiers flag, which is true by
     * default.
     *
     * @return the value of the uppercase identifiers flag
     */

    public boolean isUppercaseIdentifiers()
    {
        return uppercaseIdentifiers;
    }

    /**
     * Gets the local tables mode: 0, the default, or 1.
     *
     * @return the local tables mode
     */
    
    public int getLocalTablesMode()
    {
        return localTablesMode;
    }

    /**
     * Gets the keyword conflict resolution suffix, at most five characters
     * long.
     *
     * @return the suffix
     */

    public String getKeywordConflictSuffix()
    {
        return keywordConflictSuffix;
    }

    /**
     * Appends the options as <tt>key=value;</tt> pairs.
     *
     * @param sb
     *            the string buffer to receive the options
     */

    protected void appendSettings(StringBuilder sb)
    {
        sb.append(UPPERCASE_IDENTIFIERS_KEY);
        sb.append("=");
        sb.append(uppercaseIdentifiers);
        sb.append(";");

        sb.append(LOCAL_TABLES_KEY);
        sb.append("=");
        sb.append(localTablesMode);
        sb.append(";");

        sb.append(KEYWORD_CONFLICT_SUFFIX_KEY);
        sb.append("=");
        sb.append(keywordConflictSuffix);
        sb.append(";");
    }

    /**
     * Gets the name of the driver's SQL dialect.
     *
     * @return the dialect name
     */

    public String getDialect()
    {
        return getDialectName();
    }

    protected abstract String getDialectName();

    /**
     * Gets the legacy mode flag.
     * 
     * @return  the legacy mode flag
     */
    
    public boolean isLegacyMode()
    {
        return this.legacyMode;
    }

    /**
     * Sets the legacy mode flag.
     * 
     * @param legacyMode   the legacy mode flag
     */
    
    public void setLegacyMode(boolean legacyMode)
    {
        this.legacyMode = legacyMode;
    }

    /**
     * Gets the strict mode flag.
     * 
     * @return the strict mode flag
     */
    
    public boolean isStrictMode()
    {
        return this.strictMode;
    }
   
    /** 
     * Sets the strict mode flag.
     * 
     * @param strictMode    the strict mode flag
     */

    public void setStrictMode(boolean strictMode)
    {
        this.strictMode = strictMode;
    }    
}
