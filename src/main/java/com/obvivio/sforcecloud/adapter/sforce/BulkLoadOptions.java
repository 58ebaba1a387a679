/*
 * Parses and validates the bulk-load options of a dialect string and rebuilds a normalized form of
 * it. The constructor lets ProviderOptions read the string and then calls load, which turns each
 * property into an int code, using a default when the property is absent and throwing the mapper's
 * error for unknown values. The constructor then writes every setting back in a fixed order, and
 * getDialectName returns that text. The rest of the package reads the int codes through the
 * getters.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.adapter.ProviderOptions;
import com.obvivio.sforcecloud.error.AdapterException;

/**
 * This class provides the options parsed from the dialect string.
 */
public class BulkLoadOptions extends ProviderOptions
{
    static String revision = "$Revision: #4 $"; //$NON-NLS-1$

    /**
     * Audit column modes, written back as none, all, auditonly and masteronly.
     */
    public static final int AUDIT_NONE = 0;
    public static final int AUDIT_ALL = 1;
    public static final int AUDIT_ONLY = 2;
    public static final int AUDIT_MASTER_ONLY = 3;

    public static final String DELETED_ROWS_EXCLUDE = "exclude"; //$NON-NLS-1$
    public static final String DELETED_ROWS_INCLUDE = "include"; //$NON-NLS-1$

    public static final int DELETED_ROWS_EXCLUDE_CODE = 0;
    public static final int DELETED_ROWS_INCLUDE_CODE = 1;

    /**
     * Deleted rows are excluded by default, both as a code and as the text used when the property
     * is absent.
     */
    public static final int DEFAULT_DELETED_ROWS_CODE = DELETED_ROWS_EXCLUDE_CODE;
    public static final String DEFAULT_DELETED_ROWS = DELETED_ROWS_EXCLUDE;

    public static final int CUSTOM_SUFFIX_STRIP = 0;
    public static final int CUSTOM_SUFFIX_INCLUDE = 1;
    
    public static final int NUMBER_FIELD_EMULATE_INTEGER = 0;
    public static final int NUMBER_FIELD_ALWAYS_DOUBLE = 1;
    
    public static final int MAP_SYSTEM_COLUMNS_OFF = 0;
    public static final int MAP_SYSTEM_COLUMNS_ON = 1;
    
    public static final int FLAG_OFF = 0;
    public static final int FLAG_ON = 1;
    
    /**
     * Inclusive range and default for multiselectpicklistlength. The upper bound equals
     * maxLengthByType[SF_MULTISELECTPICKLIST] in SforceFieldTypes.
     */
    public static final int MAX_PICKLIST_LENGTH = 4099;
    public static final int MIN_PICKLIST_LENGTH = 255;
    public static final int DEFAULT_PICKLIST_LENGTH = 4000;
    
    // Property names for the dialect string.
    static final String AUDIT_COLUMNS_PROPERTY = "auditcolumns"; //$NON-NLS-1$
    static final String CUSTOM_SUFFIX_PROPERTY = "customsuffix"; //$NON-NLS-1$
    static final String DELETED_ROWS_PROPERTY = "deletedrowsbehavior"; //$NON-NLS-1$
    static final String MAP_SYSTEM_COLUMNS_PROPERTY = "mapsystemcolumnnames"; //$NON-NLS-1$
    static final String PERSIST_METADATA_PROPERTY = "persistmetadata"; //$NON-NLS-1$
    static final String NUMBER_FIELD_MAPPING_PROPERTY = "numberfieldmapping"; //$NON-NLS-1$
    static final String MULTISELECT_PICKLIST_LENGTH_PROPERTY = "multiselectpicklistlength"; //$NON-NLS-1$

    /**
     * Each property name is passed to registerProperty once, when the class is loaded.
     */
    static
    {
        registerProperty(AUDIT_COLUMNS_PROPERTY);
        registerProperty(DELETED_ROWS_PROPERTY);
        registerProperty(CUSTOM_SUFFIX_PROPERTY);
        registerProperty(MAP_SYSTEM_COLUMNS_PROPERTY);
        registerProperty(PERSIST_METADATA_PROPERTY);
        registerProperty(NUMBER_FIELD_MAPPING_PROPERTY);
        registerProperty(MULTISELECT_PICKLIST_LENGTH_PROPERTY);
    }
    
    /**
     * Holds the normalized option string built by the constructor, not the text that was passed
     * in.
     */
    private String optionString;

    private int auditColumns;
    private int deletedRows;
    private int customSuffix;
    private int mapSystemColumns;
    private int numberFieldMapping;
    private int multiSelectLength;
    
    /**
     * Constructor.
     * 
     * @param optionString
     *            dialect string specifying the options for this connection
     * @param errorFactory
     *            error mapper
     * @throws AdapterException
     *             if an option value is invalid
     */
    public BulkLoadOptions( String optionString, SforceErrorMapper errorFactory )
            throws AdapterException
    {
        super( optionString, errorFactory );
        load( );

        // Rebuild the option string from the parsed options.
        StringBuilder builder = new StringBuilder( );
        // Base settings come first, then this class's properties in a fixed order. With every
        // property absent, the part added here reads
        // auditcolumns=none;customsuffix=strip;mapsystemcolumnnames=1;numberfieldmapping=emulateinteger;multiselectpicklistlength=4000.
        appendSettings( builder );
        
        builder.append( AUDIT_COLUMNS_PROPERTY );
        builder.append( "=" ); //$NON-NLS-1$

        String auditColumnsString;
        switch ( auditColumns )
        {
            case AUDIT_ALL :
                auditColumnsString = "all"; //$NON-NLS-1$
                break;
            case AUDIT_ONLY :
                auditColumnsString = "auditonly"; //$NON-NLS-1$
                break;
            case AUDIT_MASTER_ONLY :
                auditColumnsString = "masteronly"; //$NON-NLS-1$
                break;
            case AUDIT_NONE :
            default :
                auditColumnsString = "none"; //$NON-NLS-1$
                break;
        }

        builder.append( auditColumnsString );
        builder.append( ";" ); //$NON-NLS-1$

        builder.append( CUSTOM_SUFFIX_PROPERTY );
        builder.append( "=" ); //$NON-NLS-1$

        switch ( customSuffix )
        {
            case CUSTOM_SUFFIX_INCLUDE :
                builder.append( "include" ); //$NON-NLS-1$
                break;

            case CUSTOM_SUFFIX_STRIP :
            default :
                builder.append( "strip" ); //$NON-NLS-1$
                break;
        }

        // deletedrowsbehavior is written only when it is include, and the exclude default is left
        // implicit. Customsuffix ends without a separator, so this part and each later property
        // add their own leading semicolon.
        switch ( deletedRows )
        {
            case DELETED_ROWS_INCLUDE_CODE :
                builder.append( ";" ); //$NON-NLS-1$
                builder.append( DELETED_ROWS_PROPERTY );
                builder.append( "=" ); //$NON-NLS-1$
                builder.append( DELETED_ROWS_INCLUDE );
                break;

            case DELETED_ROWS_EXCLUDE_CODE :
            default :
                break;
                
        }
        
        builder.append( ";" ); //$NON-NLS-1$
        builder.append( MAP_SYSTEM_COLUMNS_PROPERTY );
        builder.append( "=" ); //$NON-NLS-1$
        // The flag is written as its number, 0 or 1, which is the form load accepts.
        builder.append( mapSystemColumns );
        
        builder.append( ";" ); //$NON-NLS-1$
        builder.append( NUMBER_FIELD_MAPPING_PROPERTY );
        builder.append( "=" ); //$NON-NLS-1$
        // load produces only the two number mapping codes, so any code other than emulate integer
        // is written as alwaysdouble.
        if ( numberFieldMapping == NUMBER_FIELD_EMULATE_INTEGER )
            builder.append( "emulateinteger" ); //$NON-NLS-1$
        else
            builder.append( "alwaysdouble" ); //$NON-NLS-1$
        
        builder.append( ";" ); //$NON-NLS-1$
        builder.append( MULTISELECT_PICKLIST_LENGTH_PROPERTY );
        builder.append( "=" ); //$NON-NLS-1$
        builder.append( multiSelectLength );
        
        this.optionString = builder.toString( );
    }

    /**
     * Calls the base load first, then fills the int fields. Audit columns must be parsed before
     * deleted rows, because the compatibility check reads auditColumns. Each failure throws the
     * mapper's error for that property and leaves the later fields unset.
     */
    @Override
    protected void load( ) throws AdapterException
    {
        super.load( );

        // Parse the audit columns string, if any.
        String auditColumnsString = getStringValue( AUDIT_COLUMNS_PROPERTY, null );

        if ( auditColumnsString != null )
        {
            // The values of auditcolumns, customsuffix and numberfieldmapping are matched after
            // lowering case, so All and ALL both give AUDIT_ALL.
            auditColumnsString = auditColumnsString.toLowerCase( );

            if ( auditColumnsString.equals( "none" ) ) //$NON-NLS-1$
            {
                auditColumns = AUDIT_NONE;
            }
            else if ( auditColumnsString.equals( "all" ) ) //$NON-NLS-1$
            {
                auditColumns = AUDIT_ALL;
            }
            else if ( auditColumnsString.equals( "auditonly" ) ) //$NON-NLS-1$
            {
                auditColumns = AUDIT_ONLY;
            }
            else if ( auditColumnsString.equals( "masteronly" ) ) //$NON-NLS-1$
            {
                auditColumns = AUDIT_MASTER_ONLY;
            }
            else
            {
                throw errorFactory.stringArgError( AUDIT_COLUMNS_PROPERTY );
            }
        }
        else
        {
            auditColumns = AUDIT_NONE;
        }

        String customSuffixString = getStringValue( CUSTOM_SUFFIX_PROPERTY, null );

        if ( customSuffixString != null )
        {
            customSuffixString = customSuffixString.toLowerCase( );

            if ( customSuffixString.equals( "strip" ) ) //$NON-NLS-1$
            {
                customSuffix = CUSTOM_SUFFIX_STRIP;
            }
            else if ( customSuffixString.equals( "include" ) ) //$NON-NLS-1$
            {
                customSuffix = CUSTOM_SUFFIX_INCLUDE;
            }
            else
            {
                throw errorFactory.stringArgError( CUSTOM_SUFFIX_PROPERTY );
            }
        }
        else
        {
            customSuffix = CUSTOM_SUFFIX_STRIP;
        }

        // Check the value of the deleted rows behavior.
        String deletedRowsBehaviorString = getStringValue( DELETED_ROWS_PROPERTY, DEFAULT_DELETED_ROWS );

        // Unlike the other text options, this value is compared without lowering case, so only the
        // exact strings include and exclude pass. When the property is absent, the default exclude
        // is used.
        if ( DELETED_ROWS_INCLUDE.equals( deletedRowsBehaviorString ) )
        {
            deletedRows = DELETED_ROWS_INCLUDE_CODE;
        }
        else if ( DELETED_ROWS_EXCLUDE.equals( deletedRowsBehaviorString ) )
        {
            deletedRows = DELETED_ROWS_EXCLUDE_CODE;
        }
        else
        {
            throw errorFactory.stringArgError( DELETED_ROWS_PROPERTY );
        }
        
        // Including deleted rows requires auditcolumns all or auditonly. For example,
        // deletedrowsbehavior=include with auditcolumns absent leaves auditColumns at AUDIT_NONE
        // and throws, passing null as the audit value.
        if ( deletedRows != DELETED_ROWS_EXCLUDE_CODE && auditColumns != AUDIT_ALL
                && auditColumns != AUDIT_ONLY )
        {
            // The inherited errorFactory is cast to SforceErrorMapper to call
            // incompatibleOptionsError. The constructor hands an SforceErrorMapper to the base
            // class.
            throw ( (SforceErrorMapper) errorFactory ).incompatibleOptionsError( DELETED_ROWS_PROPERTY,
                                                      deletedRowsBehaviorString,
                                                      AUDIT_COLUMNS_PROPERTY,
                                                      auditColumnsString );
        }
        
        // Get the system column mapping flag.
        mapSystemColumns = getIntValue( MAP_SYSTEM_COLUMNS_PROPERTY, MAP_SYSTEM_COLUMNS_ON);
        
        // The property is read as an int that defaults to 1, and only 0 or 1 pass this check; a
        // value of 2, for example, throws.
        if ( mapSystemColumns != MAP_SYSTEM_COLUMNS_OFF
                && mapSystemColumns != MAP_SYSTEM_COLUMNS_ON )
        {
            throw errorFactory.stringArgError( MAP_SYSTEM_COLUMNS_PROPERTY );
        }
        
        // Get the number field mapping property.  If not specified, use the
        // emulate integer behavior.
        String numberFieldMappingString = getStringValue( NUMBER_FIELD_MAPPING_PROPERTY, null );

        if ( numberFieldMappingString != null )
        {
            numberFieldMappingString = numberFieldMappingString.toLowerCase( );

            if ( numberFieldMappingString.equals( "emulateinteger" ) ) //$NON-NLS-1$
            {
                numberFieldMapping = NUMBER_FIELD_EMULATE_INTEGER;
            }
            else if ( numberFieldMappingString.equals( "alwaysdouble" ) ) //$NON-NLS-1$
            {
                numberFieldMapping = NUMBER_FIELD_ALWAYS_DOUBLE;
            }
            else
            {
                throw errorFactory.stringArgError( NUMBER_FIELD_MAPPING_PROPERTY );
            }
        }
        else
        {
            numberFieldMapping = NUMBER_FIELD_EMULATE_INTEGER;
        }

        // Get the configurable maximum length of a multi-select picklist field.
        multiSelectLength = getIntValue( MULTISELECT_PICKLIST_LENGTH_PROPERTY, DEFAULT_PICKLIST_LENGTH );
        
        // Both bounds are inclusive: 255 and 4099 pass, while 254 or 4100 throw.
        if ( multiSelectLength < MIN_PICKLIST_LENGTH
                || multiSelectLength > MAX_PICKLIST_LENGTH )
        {
            throw errorFactory.stringArgError( MULTISELECT_PICKLIST_LENGTH_PROPERTY );
        }
    }

    final int getAuditColumns( )
    {
        return auditColumns;
    }

    final int getCustomSuffix( )
    {
        return customSuffix;
    }

    public int getDeletedRows( )
    {
        return deletedRows;
    }
    
    final int getMapSystemColumns( )
    {
        return mapSystemColumns;
    }
    
    final int getNumberFieldMapping( )
    {
        return numberFieldMapping;
    }
    
    final int getMultiSelectLength( )
    {
        return multiSelectLength;
    }

    /**
     * Get the dialect string specifying the options in effect.
     * 
     * @return dialect string
     */
    @Override
	public String getDialectName( )
    {
        return optionString;
    }
}
