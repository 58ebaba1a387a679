/*
 * Builds a set of lookup tables for Salesforce field types once, when the class loads, and offers
 * static lookups over them. There are two numberings. SF_ codes (0 to 26) index the per-type
 * arrays of attributes, length limits, flags, JDBC types and metadata FieldType values. TYPE_
 * codes (0 to 23) index only the lower-case type names. A name that matches nothing falls back to
 * the unknown code of its numbering. Data can flow from a Salesforce type name through
 * indexOfSforceType to an SF_ code, then through getSqlType to a java.sql.Types code, then through
 * getSqlTypeHandler to a ValueCodec.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.error.ErrorCodes;
import com.sforce.soap._2006._04.metadata.FieldType;
import com.sforce.soap.partner.Field;

import java.sql.Types;
import java.util.Hashtable;

/**
 * This class defines the data type codes of Salesforce fields and the
 * per-type tables that describe them.
 * 
 * The prefix "TYPE" is used to indicate our adapter target type codes. The
 * "SF_" prefix is used to indicate Salesforce field type codes.
 */
public class SforceFieldTypes
{
    static String revision = "$Revision: #2 $"; //$NON-NLS-1$
    
    /**
     * Must equal the number of TYPE_ codes, which run from 0 to 23. A new TYPE_ code at 24 would
     * overflow typeNames during static initialization, and the class would then fail to load.
     */
    private static final int TYPE_NAME_COUNT = 24;

    /**
     * TYPE_ codes are a separate numbering from the SF_ codes below, and the same number means
     * different things in each: 7 is TYPE_CURRENCY here but SF_DATE there. Only typeNames,
     * indexOfTypeName, getTypeName and hasPrecision use this numbering.
     */
    final static int TYPE_STRING = 0;
    final static int TYPE_PICKLIST = 1;
    final static int TYPE_MULTIPICKLIST = 2;
    final static int TYPE_COMBOBOX = 3;
    final static int TYPE_REFERENCE = 4;
    final static int TYPE_BASE64 = 5;
    final static int TYPE_BOOLEAN = 6;
    final static int TYPE_CURRENCY = 7;
    final static int TYPE_TEXTAREA = 8;
    final static int TYPE_INT = 9;
    final static int TYPE_DOUBLE = 10;
    final static int TYPE_PERCENT = 11;
    final static int TYPE_PHONE = 12;
    final static int TYPE_ID = 13;
    final static int TYPE_DATE = 14;
    final static int TYPE_TIME = 15;
    final static int TYPE_DATETIME = 16;
    final static int TYPE_URL = 17;
    final static int TYPE_EMAIL = 18;
    final static int TYPE_ANYTYPE = 19;
    final static int TYPE_ENCRYPTEDSTRING = 20;
    final static int TYPE_DATACATEGORYGROUPREFERENCE = 21;
    final static int TYPE_UNKNOWN = 22;
    final static int TYPE_LOCATION = 23;
    /**
     * Despite its TYPE_ prefix, this sizes every array indexed by an SF_ code, so it must stay one
     * more than the highest SF_ code (26). A new SF_ code needs this value raised, or its table
     * stores go out of bounds while the class loads.
     */
    final static int TYPE_COUNT = 27;

    /**
     * SF_ codes are array indexes into every per-type table, so they must stay contiguous from 0.
     * SF_UNKNOWN at 0 is the fallback returned by indexOfSforceType.
     */
    final static int SF_UNKNOWN = 0;
    final static int SF_ANYTYPE = 1;
    final static int SF_AUTONUMBER = 2;
    final static int SF_BINARY = 3;
    final static int SF_CHECKBOX = 4;
    final static int SF_COMBOBOX = 5;
    final static int SF_CURRENCY = 6;
    final static int SF_DATE = 7;
    final static int SF_DATETIME = 8;
    final static int SF_EMAIL = 9;
    final static int SF_ENCRYPTEDTEXT = 10;
    final static int SF_HTML = 11;
    final static int SF_ID = 12;
    final static int SF_INT = 13;
    final static int SF_LONGTEXTAREA = 14;
    final static int SF_MULTISELECTPICKLIST = 15;
    final static int SF_NUMBER = 16;
    final static int SF_PERCENT = 17;
    final static int SF_PHONE = 18;
    final static int SF_PICKLIST = 19;
    final static int SF_REFERENCE = 20;
    final static int SF_TEXT = 21;
    final static int SF_TEXTAREA = 22;
    final static int SF_TIME = 23;
    final static int SF_URL = 24;
    final static int SF_DATACATEGORYGROUPREFERENCE = 25;
    final static int SF_LOCATION = 26;
    
    /**
     * These upper-case strings are the keys of sforceTypeIndex. Matching is exact and
     * case-sensitive, so "text" does not find SF_TEXT.
     */
    static final String SF_NAME_ANYTYPE = "ANYTYPE"; //$NON-NLS-1$
	static final String SF_NAME_AUTONUMBER = "AUTONUMBER"; //$NON-NLS-1$
	static final String SF_NAME_BIGINT = "BIGINT"; //$NON-NLS-1$
	static final String SF_NAME_BINARY = "BINARY"; //$NON-NLS-1$
	static final String SF_NAME_CHECKBOX = "CHECKBOX"; //$NON-NLS-1$
	static final String SF_NAME_COMBOBOX = "COMBOBOX"; //$NON-NLS-1$
	static final String SF_NAME_CURRENCY = "CURRENCY"; //$NON-NLS-1$
	static final String SF_NAME_DATE = "DATE"; //$NON-NLS-1$
	static final String SF_NAME_DATETIME = "DATETIME"; //$NON-NLS-1$
	static final String SF_NAME_EMAIL = "EMAIL"; //$NON-NLS-1$
	static final String SF_NAME_ENCRYPTEDTEXT = "ENCRYPTEDTEXT"; //$NON-NLS-1$
	static final String SF_NAME_HTML = "HTML"; //$NON-NLS-1$
	static final String SF_NAME_ID = "ID"; //$NON-NLS-1$
	static final String SF_NAME_INT = "INT"; //$NON-NLS-1$
	static final String SF_NAME_LONGTEXTAREA = "LONGTEXTAREA"; //$NON-NLS-1$
	static final String SF_NAME_MULTISELECTPICKLIST = "MULTISELECTPICKLIST"; //$NON-NLS-1$
	static final String SF_NAME_NUMBER = "NUMBER"; //$NON-NLS-1$
	static final String SF_NAME_PERCENT = "PERCENT"; //$NON-NLS-1$
	static final String SF_NAME_PHONE = "PHONE"; //$NON-NLS-1$
	static final String SF_NAME_PICKLIST = "PICKLIST"; //$NON-NLS-1$
	static final String SF_NAME_REFERENCE = "REFERENCE"; //$NON-NLS-1$
	static final String SF_NAME_TEXT = "TEXT"; //$NON-NLS-1$
	static final String SF_NAME_TEXTAREA = "TEXTAREA"; //$NON-NLS-1$
	static final String SF_NAME_TIME = "TIME"; //$NON-NLS-1$
	static final String SF_NAME_URL = "URL"; //$NON-NLS-1$
	static final String SF_NAME_DATACATEGORYGROUPREFERENCE = "DATACATEGORYGROUPREFERENCE"; //$NON-NLS-1$
	static final String SF_NAME_LOCATION = "LOCATION"; //$NON-NLS-1$
    
	/**
	 * These strings are the keys of typeIndexByName, matched case-sensitively. Note the mixed case
	 * in "anyType".
	 */
	static final String TYPE_NAME_STRING = "string"; //$NON-NLS-1$
    static final String TYPE_NAME_PICKLIST = "picklist"; //$NON-NLS-1$
    static final String TYPE_NAME_MULTIPICKLIST = "multipicklist"; //$NON-NLS-1$
    static final String TYPE_NAME_COMBOBOX = "combobox"; //$NON-NLS-1$
    static final String TYPE_NAME_REFERENCE = "reference"; //$NON-NLS-1$
    static final String TYPE_NAME_BASE64 = "base64"; //$NON-NLS-1$
    static final String TYPE_NAME_BOOLEAN = "boolean"; //$NON-NLS-1$
    static final String TYPE_NAME_CURRENCY = "currency"; //$NON-NLS-1$
    static final String TYPE_NAME_TEXTAREA = "textarea"; //$NON-NLS-1$
    static final String TYPE_NAME_INT = "int"; //$NON-NLS-1$
    static final String TYPE_NAME_DOUBLE = "double"; //$NON-NLS-1$
    static final String TYPE_NAME_PERCENT = "percent"; //$NON-NLS-1$
    static final String TYPE_NAME_PHONE = "phone"; //$NON-NLS-1$
    static final String TYPE_NAME_ID = "id"; //$NON-NLS-1$
    static final String TYPE_NAME_DATE = "date"; //$NON-NLS-1$
    static final String TYPE_NAME_TIME = "time"; //$NON-NLS-1$
    static final String TYPE_NAME_DATETIME = "datetime"; //$NON-NLS-1$
    static final String TYPE_NAME_URL = "url"; //$NON-NLS-1$
    static final String TYPE_NAME_EMAIL = "email"; //$NON-NLS-1$
    static final String TYPE_NAME_ANYTYPE = "anyType"; //$NON-NLS-1$
    static final String TYPE_NAME_ENCRYPTEDSTRING = "encryptedstring"; //$NON-NLS-1$
    static final String TYPE_NAME_DATACATEGORYGROUPREFERENCE = "datacategorygroupreference"; //$NON-NLS-1$
    static final String TYPE_NAME_UNKNOWN = "unknown"; //$NON-NLS-1$
    static final String TYPE_NAME_LOCATION = "location"; //$NON-NLS-1$

    static final String LENGTH_ATTRIBUTE = "LENGTH"; //$NON-NLS-1$
    /**
     * Stored as one comma-separated string; nothing here splits it into its two names.
     */
    static final String PRECISION_SCALE_ATTRIBUTE = "PRECISION,SCALE"; //$NON-NLS-1$
    
    /**
     * Indexed by TYPE_ code. typeIndexByName is its reverse map from name back to code.
     */
    private static String[] typeNames;
    private static Hashtable<String, Integer> typeIndexByName;
    private static String[] sforceTypeNames;
    /**
     * Reverse map of sforceTypeNames. It is package-visible, so a direct get on it returns null
     * for an unmatched name rather than the SF_UNKNOWN fallback that indexOfSforceType gives.
     */
    static Hashtable<String, Integer> sforceTypeIndex;
    
    /**
     * Maps each SF_ code to a java.sql.Types constant. Every entry is set, and SF_UNKNOWN maps to
     * Types.NULL.
     */
    private static int[] sqlTypeByType;
    
    /**
     * Maps each SF_ code to a metadata FieldType, or to null where no FieldType is assigned.
     */
    private static FieldType[] fieldTypeByType;

    /** Boolean flag per Salesforce type; null where the flag does not apply. */
    final static Boolean[] boolFlagByType;

    /**
     * Maximum length per SF_ code. Every code has an explicit value.
     */
    final static int [] maxLengthByType;

    /**
     * Holds 1 for every SF_ code except UNKNOWN, AUTONUMBER, CHECKBOX and ID, which hold 0.
     */
    static final int[] binaryFlagByType;

    /**
     * Several SF_ codes share the same value (nine of them hold 1), so this table cannot be read
     * backwards to find an SF_ code.
     */
    static final int[] typeCodeByType;

    /**
     * Only seven SF_ codes have an entry; the rest stay null, so readers must check for null.
     */
    static final String[] typeAttributesByType;
    
    /**
     * Every entry holds 1, 2 or 3, the same values as KIND_ONE to KIND_THREE.
     */
    static final int[] decimalDigitsByType;

    static final int KIND_ONE   = 1;
    static final int KIND_TWO   = 2;
    static final int KIND_THREE = 3;

    /**
     * The lookups in this class never return this value; unmatched names yield TYPE_UNKNOWN or
     * SF_UNKNOWN instead.
     */
    final static int NOT_FOUND = -1;

    /**
     * Runs once when the class is loaded. The name arrays must be completely filled before the
     * loops that build the hash tables from them run. Any exception thrown here makes the class
     * unusable.
     */
    static
    {
        typeAttributesByType = new String[ TYPE_COUNT ];
        typeAttributesByType[ SF_CURRENCY ] = PRECISION_SCALE_ATTRIBUTE;
        typeAttributesByType[ SF_ENCRYPTEDTEXT ] = LENGTH_ATTRIBUTE;
        typeAttributesByType[ SF_HTML ] = LENGTH_ATTRIBUTE;
        typeAttributesByType[ SF_LONGTEXTAREA ] = LENGTH_ATTRIBUTE;
        typeAttributesByType[ SF_NUMBER ] = PRECISION_SCALE_ATTRIBUTE;
        typeAttributesByType[ SF_PERCENT ] = PRECISION_SCALE_ATTRIBUTE;
        typeAttributesByType[ SF_TEXT ] = LENGTH_ATTRIBUTE;

        boolFlagByType = new Boolean[ TYPE_COUNT ];
        // Only five codes get a flag: TRUE for AUTONUMBER and FALSE for the four numeric codes.
        // All others stay null.
        boolFlagByType[ SF_AUTONUMBER ] = Boolean.TRUE;
        boolFlagByType[ SF_NUMBER ] = Boolean.FALSE;
        boolFlagByType[ SF_INT ] = Boolean.FALSE;
        boolFlagByType[ SF_PERCENT ] = Boolean.FALSE;
        boolFlagByType[ SF_CURRENCY ] = Boolean.FALSE;

        maxLengthByType = new int[ TYPE_COUNT ];
        // Redundant with the array default of 0, but it keeps every SF_ code listed explicitly.
        maxLengthByType[ SF_UNKNOWN ] = 0;
        maxLengthByType[ SF_ANYTYPE ] = 255;
        maxLengthByType[ SF_AUTONUMBER ] = 30;
        // 5 * 1024 * 1024 = 5,242,880.
        maxLengthByType[ SF_BINARY ] = 5*1024*1024;
        maxLengthByType[ SF_CHECKBOX ] = 1;
        maxLengthByType[ SF_COMBOBOX ] = 255;
        maxLengthByType[ SF_CURRENCY ] = 18;
        maxLengthByType[ SF_DATE ] = 10;
        maxLengthByType[ SF_DATETIME ] = 19;
        maxLengthByType[ SF_EMAIL ] = 80;
        maxLengthByType[ SF_ENCRYPTEDTEXT ] = 175;
        // 32 * 1024 = 32,768, the same as SF_LONGTEXTAREA.
        maxLengthByType[ SF_HTML ] = 32 * 1024;
        maxLengthByType[ SF_ID ] = 18;
        maxLengthByType[ SF_INT ] = 9;
        maxLengthByType[ SF_LONGTEXTAREA ] = 32 * 1024;
        maxLengthByType[ SF_MULTISELECTPICKLIST ] = 4099;
        maxLengthByType[ SF_NUMBER ] = 18;
        maxLengthByType[ SF_PERCENT ] = 18;
        maxLengthByType[ SF_PHONE ] = 40;
        maxLengthByType[ SF_PICKLIST ] = 255;
        maxLengthByType[ SF_REFERENCE ] = 18;
        maxLengthByType[ SF_TEXT ] = 255;
        maxLengthByType[ SF_TEXTAREA ] = 255;
        maxLengthByType[ SF_TIME ] = 8;
        maxLengthByType[ SF_URL ] = 255;
        maxLengthByType[ SF_DATACATEGORYGROUPREFERENCE ] = 255;
        maxLengthByType[ SF_LOCATION ] = 255;

        decimalDigitsByType = new int[ TYPE_COUNT ];
        decimalDigitsByType[ SF_UNKNOWN ] = 3;
        decimalDigitsByType[ SF_ANYTYPE ] = 2;
        decimalDigitsByType[ SF_AUTONUMBER ] = 2;
        decimalDigitsByType[ SF_BINARY ] = 3;
        decimalDigitsByType[ SF_CHECKBOX ] = 3;
        decimalDigitsByType[ SF_COMBOBOX ] = 2;
        decimalDigitsByType[ SF_CURRENCY ] = 1;
        decimalDigitsByType[ SF_DATE ] = 3;
        decimalDigitsByType[ SF_DATETIME ] = 3;
        decimalDigitsByType[ SF_EMAIL ] = 2;
        decimalDigitsByType[ SF_ENCRYPTEDTEXT ] = 2;
        decimalDigitsByType[ SF_HTML ] = 2;
        decimalDigitsByType[ SF_ID ] = 3;
        decimalDigitsByType[ SF_INT ] = 1;
        decimalDigitsByType[ SF_LONGTEXTAREA ] = 2;
        decimalDigitsByType[ SF_MULTISELECTPICKLIST ] = 2;
        decimalDigitsByType[ SF_NUMBER ] = 1;
        decimalDigitsByType[ SF_PERCENT ] = 1;
        decimalDigitsByType[ SF_PHONE ] = 2;
        decimalDigitsByType[ SF_PICKLIST ] = 2;
        decimalDigitsByType[ SF_REFERENCE ] = 3;
        decimalDigitsByType[ SF_TEXT ] = 2;
        decimalDigitsByType[ SF_TEXTAREA ] = 2;
        decimalDigitsByType[ SF_TIME ] = 3;
        decimalDigitsByType[ SF_URL ] = 2;
        decimalDigitsByType[ SF_DATACATEGORYGROUPREFERENCE ] = 2;
        decimalDigitsByType[ SF_LOCATION ] = 2;

        binaryFlagByType = new int[ TYPE_COUNT ];
        binaryFlagByType[ SF_UNKNOWN ] = 0;
        binaryFlagByType[ SF_ANYTYPE ] = 1;
        binaryFlagByType[ SF_AUTONUMBER ] = 0;
        binaryFlagByType[ SF_BINARY ] = 1;
        binaryFlagByType[ SF_CHECKBOX ] = 0;
        binaryFlagByType[ SF_COMBOBOX ] = 1;
        binaryFlagByType[ SF_CURRENCY ] = 1;
        binaryFlagByType[ SF_DATE ] = 1;
        binaryFlagByType[ SF_DATETIME ] = 1;
        binaryFlagByType[ SF_EMAIL ] = 1;
        binaryFlagByType[ SF_ENCRYPTEDTEXT ] = 1;
        binaryFlagByType[ SF_HTML ] = 1;
        binaryFlagByType[ SF_ID ] = 0;
        binaryFlagByType[ SF_INT ] = 1;
        binaryFlagByType[ SF_LONGTEXTAREA ] = 1;
        binaryFlagByType[ SF_MULTISELECTPICKLIST ] = 1;
        binaryFlagByType[ SF_NUMBER ] = 1;
        binaryFlagByType[ SF_PERCENT ] = 1;
        binaryFlagByType[ SF_PHONE ] = 1;
        binaryFlagByType[ SF_PICKLIST ] = 1;
        binaryFlagByType[ SF_REFERENCE ] = 1;
        binaryFlagByType[ SF_TEXT ] = 1;
        binaryFlagByType[ SF_TEXTAREA ] = 1;
        binaryFlagByType[ SF_TIME ] = 1;
        binaryFlagByType[ SF_URL ] = 1;
        binaryFlagByType[ SF_DATACATEGORYGROUPREFERENCE ] = 1;
        binaryFlagByType[ SF_LOCATION ] = 1;

        typeCodeByType = new int[ TYPE_COUNT ];
        typeCodeByType[ SF_UNKNOWN ] = 0;
        // Values range from 0 to 15. Several codes share 1, 2 or 3, while codes 4 to 15 each
        // appear once.
        typeCodeByType[ SF_ANYTYPE ] = 12;
        typeCodeByType[ SF_AUTONUMBER ] = 5;
        typeCodeByType[ SF_BINARY ] = 1;
        typeCodeByType[ SF_CHECKBOX ] = 1;
        typeCodeByType[ SF_COMBOBOX ] = 13;
        typeCodeByType[ SF_CURRENCY ] = 2;
        typeCodeByType[ SF_DATE ] = 1;
        typeCodeByType[ SF_DATETIME ] = 1;
        typeCodeByType[ SF_EMAIL ] = 7;
        typeCodeByType[ SF_ENCRYPTEDTEXT ] = 9;
        typeCodeByType[ SF_HTML ] = 2;
        typeCodeByType[ SF_ID ] = 3;
        typeCodeByType[ SF_INT ] = 1;
        typeCodeByType[ SF_LONGTEXTAREA ] = 1;
        typeCodeByType[ SF_MULTISELECTPICKLIST ] = 11;
        typeCodeByType[ SF_NUMBER ] = 1;
        typeCodeByType[ SF_PERCENT ] = 3;
        typeCodeByType[ SF_PHONE ] = 8;
        typeCodeByType[ SF_PICKLIST ] = 10;
        typeCodeByType[ SF_REFERENCE ] = 4;
        typeCodeByType[ SF_TEXT ] = 1;
        typeCodeByType[ SF_TEXTAREA ] = 2;
        typeCodeByType[ SF_TIME ] = 1;
        typeCodeByType[ SF_URL ] = 6;
        typeCodeByType[ SF_DATACATEGORYGROUPREFERENCE ] = 14;
        typeCodeByType[ SF_LOCATION ] = 15;

        // type names indexed by TYPE_ code
        typeNames = new String[ TYPE_NAME_COUNT ];
        typeNames[ TYPE_STRING ] = TYPE_NAME_STRING;
        typeNames[ TYPE_PICKLIST ] = TYPE_NAME_PICKLIST;
        typeNames[ TYPE_MULTIPICKLIST ] = TYPE_NAME_MULTIPICKLIST;
        typeNames[ TYPE_COMBOBOX ] = TYPE_NAME_COMBOBOX;
        typeNames[ TYPE_REFERENCE ] = TYPE_NAME_REFERENCE;
        typeNames[ TYPE_BASE64 ] = TYPE_NAME_BASE64;
        typeNames[ TYPE_BOOLEAN ] = TYPE_NAME_BOOLEAN;
        typeNames[ TYPE_CURRENCY ] = TYPE_NAME_CURRENCY;
        typeNames[ TYPE_TEXTAREA ] = TYPE_NAME_TEXTAREA;
        typeNames[ TYPE_INT ] = TYPE_NAME_INT;
        typeNames[ TYPE_DOUBLE ] = TYPE_NAME_DOUBLE;
        typeNames[ TYPE_PERCENT ] = TYPE_NAME_PERCENT;
        typeNames[ TYPE_PHONE ] = TYPE_NAME_PHONE;
        typeNames[ TYPE_ID ] = TYPE_NAME_ID;
        typeNames[ TYPE_DATE ] = TYPE_NAME_DATE;
        typeNames[ TYPE_TIME ] = TYPE_NAME_TIME;
        typeNames[ TYPE_DATETIME ] = TYPE_NAME_DATETIME;
        typeNames[ TYPE_URL ] = TYPE_NAME_URL;
        typeNames[ TYPE_EMAIL ] = TYPE_NAME_EMAIL;
        typeNames[ TYPE_ANYTYPE ] = TYPE_NAME_ANYTYPE;
        typeNames[ TYPE_ENCRYPTEDSTRING ] = TYPE_NAME_ENCRYPTEDSTRING;
        typeNames[ TYPE_DATACATEGORYGROUPREFERENCE ] = TYPE_NAME_DATACATEGORYGROUPREFERENCE;
        typeNames[ TYPE_UNKNOWN ] = TYPE_NAME_UNKNOWN;
        typeNames[ TYPE_LOCATION ] = TYPE_NAME_LOCATION;

        // hash table of type string names
        typeIndexByName = new Hashtable<String, Integer>( );
        // Hashtable rejects null keys, so all 24 slots of typeNames must be set before this loop
        // runs. With distinct names, each name maps to its own index; for example, "currency" maps
        // to 7. A duplicated name would keep only the later index.
        for ( int item = 0; item < typeNames.length; item++ )
        {
            typeIndexByName.put( typeNames[ item ], item );
        }

        // Sforce field type names and their index
        sforceTypeNames = new String[ TYPE_COUNT ];
        // This slot reuses the lower-case TYPE_NAME_UNKNOWN. So "unknown" maps to 0 directly,
        // while "UNKNOWN" matches no key and still yields 0 through the fallback in
        // indexOfSforceType.
        sforceTypeNames[ SF_UNKNOWN ] = TYPE_NAME_UNKNOWN;
        sforceTypeNames[ SF_ANYTYPE ] = SF_NAME_ANYTYPE;
        sforceTypeNames[ SF_AUTONUMBER ] = SF_NAME_AUTONUMBER;
        sforceTypeNames[ SF_BINARY ] = SF_NAME_BINARY;
        sforceTypeNames[ SF_CHECKBOX ] = SF_NAME_CHECKBOX;
        sforceTypeNames[ SF_COMBOBOX ] = SF_NAME_COMBOBOX;
        sforceTypeNames[ SF_CURRENCY ] = SF_NAME_CURRENCY;
        sforceTypeNames[ SF_DATE ] = SF_NAME_DATE;
        sforceTypeNames[ SF_DATETIME ] = SF_NAME_DATETIME;
        sforceTypeNames[ SF_EMAIL ] = SF_NAME_EMAIL;
        sforceTypeNames[ SF_ENCRYPTEDTEXT ] = SF_NAME_ENCRYPTEDTEXT;
        sforceTypeNames[ SF_HTML ] = SF_NAME_HTML;
        sforceTypeNames[ SF_ID ] = SF_NAME_ID;
        sforceTypeNames[ SF_INT ] = SF_NAME_INT;
        sforceTypeNames[ SF_LONGTEXTAREA ] = SF_NAME_LONGTEXTAREA;
        sforceTypeNames[ SF_MULTISELECTPICKLIST ] = SF_NAME_MULTISELECTPICKLIST;
        sforceTypeNames[ SF_NUMBER ] = SF_NAME_NUMBER;
        sforceTypeNames[ SF_PERCENT ] = SF_NAME_PERCENT;
        sforceTypeNames[ SF_PHONE ] = SF_NAME_PHONE;
        sforceTypeNames[ SF_PICKLIST ] = SF_NAME_PICKLIST;
        sforceTypeNames[ SF_REFERENCE ] = SF_NAME_REFERENCE;
        sforceTypeNames[ SF_TEXT ] = SF_NAME_TEXT;
        sforceTypeNames[ SF_TEXTAREA ] = SF_NAME_TEXTAREA;
        sforceTypeNames[ SF_TIME ] = SF_NAME_TIME;
        sforceTypeNames[ SF_URL ] = SF_NAME_URL;
        sforceTypeNames[ SF_DATACATEGORYGROUPREFERENCE ] = SF_NAME_DATACATEGORYGROUPREFERENCE;
        sforceTypeNames[ SF_LOCATION ] = SF_NAME_LOCATION;

        sforceTypeIndex = new Hashtable<String, Integer>( );
        // As with the loop above, every one of the 27 slots must be non-null here. The loop makes
        // getSforceTypeName and indexOfSforceType exact inverses for every SF_ code.
        for ( int item = 0; item < sforceTypeNames.length; item++ )
        {
            sforceTypeIndex.put( sforceTypeNames[ item ], item );
        }

        sqlTypeByType = new int[ TYPE_COUNT ];
        // Types.NULL has no case in getSqlTypeHandler, so SF_UNKNOWN reaches that method's default
        // branch.
        sqlTypeByType[ SF_UNKNOWN ] = Types.NULL;
        sqlTypeByType[ SF_ANYTYPE ] = Types.VARCHAR;
        sqlTypeByType[ SF_AUTONUMBER ] = Types.VARCHAR;
        sqlTypeByType[ SF_BINARY ] = Types.LONGVARBINARY;
        sqlTypeByType[ SF_CHECKBOX ] = Types.BOOLEAN;
        sqlTypeByType[ SF_COMBOBOX ] = Types.VARCHAR;
        sqlTypeByType[ SF_CURRENCY ] = Types.DOUBLE;
        sqlTypeByType[ SF_DATE ] = Types.DATE;
        sqlTypeByType[ SF_DATETIME ] = Types.TIMESTAMP;
        sqlTypeByType[ SF_EMAIL ] = Types.VARCHAR;
        sqlTypeByType[ SF_ENCRYPTEDTEXT ] = Types.VARCHAR;
        sqlTypeByType[ SF_HTML ] = Types.LONGVARCHAR;
        sqlTypeByType[ SF_ID ] = Types.VARCHAR;
        sqlTypeByType[ SF_INT ] = Types.INTEGER;
        sqlTypeByType[ SF_LONGTEXTAREA ] = Types.LONGVARCHAR;
        sqlTypeByType[ SF_MULTISELECTPICKLIST ] = Types.VARCHAR;
        sqlTypeByType[ SF_NUMBER ] = Types.DOUBLE;
        sqlTypeByType[ SF_PERCENT ] = Types.DOUBLE;
        sqlTypeByType[ SF_PHONE ] = Types.VARCHAR;
        sqlTypeByType[ SF_PICKLIST ] = Types.VARCHAR;
        sqlTypeByType[ SF_REFERENCE ] = Types.VARCHAR;
        sqlTypeByType[ SF_TEXT ] = Types.VARCHAR;
        sqlTypeByType[ SF_TEXTAREA ] = Types.VARCHAR;
        sqlTypeByType[ SF_TIME ] = Types.TIME;
        sqlTypeByType[ SF_URL ] = Types.VARCHAR;
        sqlTypeByType[ SF_DATACATEGORYGROUPREFERENCE ] = Types.VARCHAR;
        sqlTypeByType[ SF_LOCATION ] = Types.VARCHAR;

        // SF_UNKNOWN is never assigned and stays null by array default. SF_INT and SF_NUMBER both
        // map to FieldType.NUMBER, so a FieldType does not identify a single SF_ code.
        fieldTypeByType =  new FieldType[ TYPE_COUNT ];
        fieldTypeByType[ SF_ANYTYPE ] = null;
        fieldTypeByType[ SF_AUTONUMBER ] = FieldType.AUTO_NUMBER;
        fieldTypeByType[ SF_BINARY ] = null;
        fieldTypeByType[ SF_CHECKBOX ] = FieldType.CHECKBOX;
        fieldTypeByType[ SF_COMBOBOX ] = null;
        fieldTypeByType[ SF_CURRENCY ] = FieldType.CURRENCY;
        fieldTypeByType[ SF_DATE ] = FieldType.DATE;
        fieldTypeByType[ SF_DATETIME ] = FieldType.DATE_TIME;
        fieldTypeByType[ SF_EMAIL ] = FieldType.EMAIL;
        fieldTypeByType[ SF_ENCRYPTEDTEXT ] = null;
        fieldTypeByType[ SF_HTML ] = FieldType.HTML;
        fieldTypeByType[ SF_ID ] = null;
        fieldTypeByType[ SF_INT ] = FieldType.NUMBER;
        fieldTypeByType[ SF_LONGTEXTAREA ] = FieldType.LONG_TEXT_AREA;
        fieldTypeByType[ SF_MULTISELECTPICKLIST ] = null;
        fieldTypeByType[ SF_NUMBER ] = FieldType.NUMBER;
        fieldTypeByType[ SF_PERCENT ] = FieldType.PERCENT;
        fieldTypeByType[ SF_PHONE ] = FieldType.PHONE;
        fieldTypeByType[ SF_PICKLIST ] = null;
        fieldTypeByType[ SF_REFERENCE ] = null;
        fieldTypeByType[ SF_TEXT ] = FieldType.TEXT;
        fieldTypeByType[ SF_TEXTAREA ] = FieldType.TEXT_AREA;
        fieldTypeByType[ SF_TIME ] = null;
        fieldTypeByType[ SF_URL ] = FieldType.URL;
        fieldTypeByType[ SF_DATACATEGORYGROUPREFERENCE ] = null;
        fieldTypeByType[ SF_LOCATION ] = null;
    }

    // returns the metadata FieldType for a given Salesforce type code
    static FieldType getFieldType(int typeId )
    {
        // Returns null for twelve of the 27 codes, SF_UNKNOWN included, so callers must handle
        // null. A typeId outside 0 to 26 throws ArrayIndexOutOfBoundsException.
        return fieldTypeByType[ typeId ];
    }

    /**
     * Expects one of the lower-case TYPE_NAME_ strings: "double" gives 10, but "Double" gives
     * TYPE_UNKNOWN (22). Passing null throws NullPointerException, because Hashtable.get rejects
     * null keys.
     */
    static int indexOfTypeName( String type )
    {
        // Names that are not found map to TYPE_UNKNOWN.

        int result;

        Integer index =  typeIndexByName.get( type );
        if ( index != null )
            result = index.intValue( );
        else
            result = TYPE_UNKNOWN;

        return result;
    }

    static String getTypeName( int typeId )
    {
        // typeId must be a TYPE_ code from 0 to 23. The SF_ codes 24 to 26 are past the end of
        // typeNames and throw.
        return typeNames[ typeId ];
    }

    static int indexOfSforceType( String sforceType )
    {
        int result;

        // Case-sensitive, like indexOfTypeName: "TEXT" gives SF_TEXT (21), while "text" falls back
        // to SF_UNKNOWN (0). A null name throws NullPointerException from Hashtable.get.
        Integer index = sforceTypeIndex.get( sforceType );
        if ( index != null )
            result = index.intValue( );
        else
            result = SF_UNKNOWN;

        return result;
    }


    /**
     * Takes a java.sql.Types code, not an SF_ or TYPE_ code. Every value stored in sqlTypeByType
     * has its own case except Types.NULL, the value for SF_UNKNOWN. BIGINT and DECIMAL have cases
     * here even though no table entry produces them.
     */
    static ValueCodec getSqlTypeHandler( int sqlTypeCode )
    {
        ValueCodec result;

        switch ( sqlTypeCode )
        {
        case java.sql.Types.BIGINT :
            result = LongHandler.instance;
            break;

        case Types.DATE :
            result = DateHandler.instance;
            break;

        case Types.BOOLEAN :
            result = BooleanConverter.instance;
            break;

        case Types.TIMESTAMP :
            result = TimestampHandler.instance;
            break;

        case Types.DECIMAL :
            result = DecimalConverter.instance;

            break;
        case Types.INTEGER :
            result = IntegerHandler.instance;
            break;

        case java.sql.Types.TIME :
            result = TimeHandler.instance;
            break;

        case java.sql.Types.LONGVARBINARY :
            result = Base64Converter.instance;
            break;

        case Types.VARCHAR :
        case Types.LONGVARCHAR :
        case 100 :
            result = StringHandler.instance;
            break;

        case Types.DOUBLE :
            result = DoubleHandler.instance;
            break;

        default :

            // If ErrorCodes.check returns instead of throwing, execution continues to the string
            // handler as the fallback.
            ErrorCodes.check( false, "unexpected sql type" ); //$NON-NLS-1$
            result = StringHandler.instance;
            break;

        }

        return result;
    }

    /**
        Gets the SQL type code for a given type ID.
    */
    static int getSqlType( int typeId )
    {
        // For example, SF_CURRENCY (6) gives Types.DOUBLE, which getSqlTypeHandler maps to
        // DoubleHandler. typeId must be from 0 to 26.
        return sqlTypeByType[ typeId ];
    }

    static boolean isStringSqlType( int sqlType )
    {
        boolean result;

        // Returns the same result as isVarcharSqlType for every input.
        switch ( sqlType )
        {
        case java.sql.Types.VARCHAR :
        case java.sql.Types.LONGVARCHAR :
            result = true;
            break;

        default :
            result = false;
            break;
        }

        return result;
    }

    /**
     * Expects a TYPE_ code. Passing SF_DATE (7) would be read as TYPE_CURRENCY and return true.
     */
    static boolean hasPrecision( int type )
    {
        switch( type )
        {
        case TYPE_CURRENCY :
        case TYPE_DOUBLE :
        case TYPE_PERCENT :
        case TYPE_DATETIME :
            return true;
        default :
            return false;
        }
    }

    static boolean isVarcharSqlType( int sqlType )
    {
        return ( sqlType == java.sql.Types.VARCHAR
                 || sqlType == java.sql.Types.LONGVARCHAR );
    }

    /**
     * Checks whether a field is one of the standard system fields.
     */
    static boolean isSystemField( Field field )
    {
        String fieldName = field.getName( );

        // compareTo returning 0 means an exact, case-sensitive match, so "createddate" is not
        // treated as a system field. A field whose name is null throws NullPointerException at the
        // first comparison.
        return fieldName.compareTo( "IsDeleted" ) == 0 //$NON-NLS-1$
                || fieldName.compareTo( "CreatedById" ) == 0 //$NON-NLS-1$
                || fieldName.compareTo( "CreatedDate" ) == 0 //$NON-NLS-1$
                || fieldName.compareTo( "LastModifiedById" ) == 0 //$NON-NLS-1$
                || fieldName.compareTo( "LastModifiedDate" ) == 0 //$NON-NLS-1$
                || fieldName.compareTo( "LastActivityDate" ) == 0 //$NON-NLS-1$
                || fieldName.compareTo( "SystemModstamp" ) == 0; //$NON-NLS-1$
    }

    public static String getSforceTypeName( int typeId )
    {
        // The result is upper case for every code except SF_UNKNOWN, which gives "unknown". typeId
        // must be from 0 to 26.
        return sforceTypeNames[ typeId ];
    }
}
