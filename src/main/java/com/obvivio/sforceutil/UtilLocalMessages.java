/*
 * Defines the numeric message codes and fetches message text for a code from a ResourceBundle,
 * using the decimal form of the code as the key. setBundle has to be called before getMessage,
 * because the bundle field starts null and getMessage dereferences it. The same code always maps
 * to the same key, so a bundle's keys must be the plain decimal numbers with no padding or prefix.
 */
package com.obvivio.sforceutil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class UtilLocalMessages 
{
	@SuppressWarnings("unused")
	private static String footprint = "$Revision: #2 $";
	
	/**
	 * Range of the message codes.
	 */
	protected static final int BASE_CODE				= 1000;
	/**
	 * Only 1000 through 1070 get named constants below; getMessage does not compare a code against
	 * these bounds.
	 */
	protected static final int MAX_CODE				= 5999;	
	
	/**
	 * Message codes
	 */	
	public static final int CODE_1000 = BASE_CODE;
	/**
	 * Each constant is BASE_CODE plus its offset, so its name equals its value: CODE_1042 is 1000
	 * + 42 = 1042 and is looked up under the key "1042".
	 */
	public static final int CODE_1001 = BASE_CODE + 1;
	public static final int CODE_1002 = BASE_CODE + 2;
	public static final int CODE_1003 = BASE_CODE + 3;
	public static final int CODE_1004 = BASE_CODE + 4;
	public static final int CODE_1005 = BASE_CODE + 5;
	public static final int CODE_1006 = BASE_CODE + 6;
	public static final int CODE_1007 = BASE_CODE + 7;
	public static final int CODE_1008 = BASE_CODE + 8;
	public static final int CODE_1009 = BASE_CODE + 9;
	public static final int CODE_1010 = BASE_CODE + 10;;
	public static final int CODE_1011 = BASE_CODE + 11;
	public static final int CODE_1012 = BASE_CODE + 12;
	public static final int CODE_1013 = BASE_CODE + 13;
	public static final int CODE_1014 = BASE_CODE + 14;
	public static final int CODE_1015 = BASE_CODE + 15;
	public static final int CODE_1016 = BASE_CODE + 16;
	/**
	 * TempBufferOutputStream passes the literal 1017 to SforceException, the same value as this
	 * constant.
	 */
	public static final int CODE_1017 = BASE_CODE + 17;
	public static final int CODE_1018 = BASE_CODE + 18;
	public static final int CODE_1019 = BASE_CODE + 19;
	public static final int CODE_1020 = BASE_CODE + 20;
	public static final int CODE_1021 = BASE_CODE + 21;
	public static final int CODE_1022 = BASE_CODE + 22;
	/**
	 * TempBufferOutputStream passes the literal 1023 to SforceException, the same value as this
	 * constant.
	 */
	public static final int CODE_1023 = BASE_CODE + 23;
	public static final int CODE_1024 = BASE_CODE + 24;
	public static final int CODE_1025 = BASE_CODE + 25;
	public static final int CODE_1026 = BASE_CODE + 26;
	public static final int CODE_1027 = BASE_CODE + 27;
	public static final int CODE_1028 = BASE_CODE + 28;
	public static final int CODE_1029 = BASE_CODE + 29;
	public static final int CODE_1030 = BASE_CODE + 30;
	public static final int CODE_1031 = BASE_CODE + 31;
	public static final int CODE_1032 = BASE_CODE + 32;
	public static final int CODE_1033 = BASE_CODE + 33;
	public static final int CODE_1034 = BASE_CODE + 34;
	public static final int CODE_1035 = BASE_CODE + 35;
	public static final int CODE_1036 = BASE_CODE + 36;
	public static final int CODE_1037 = BASE_CODE + 37;
	public static final int CODE_1038 = BASE_CODE + 38;
	public static final int CODE_1039 = BASE_CODE + 39;
	public static final int CODE_1040 = BASE_CODE + 40;
	public static final int CODE_1041 = BASE_CODE + 41;
	public static final int CODE_1042 = BASE_CODE + 42;
	public static final int CODE_1043 = BASE_CODE + 43;
	public static final int CODE_1044 = BASE_CODE + 44;
	public static final int CODE_1045 = BASE_CODE + 45;
	public static final int CODE_1046 = BASE_CODE + 46;
	public static final int CODE_1047 = BASE_CODE + 47;
	public static final int CODE_1048 = BASE_CODE + 48;
	public static final int CODE_1049 = BASE_CODE + 49;
	public static final int CODE_1050 = BASE_CODE + 50;
	public static final int CODE_1051 = BASE_CODE + 51;
	public static final int CODE_1052 = BASE_CODE + 52;
	public static final int CODE_1053 = BASE_CODE + 53;
	public static final int CODE_1054 = BASE_CODE + 54;
	public static final int CODE_1055 = BASE_CODE + 55;
	public static final int CODE_1056 = BASE_CODE + 56;
	public static final int CODE_1057 = BASE_CODE + 57;
	public static final int CODE_1058 = BASE_CODE + 58;
	public static final int CODE_1059 = BASE_CODE + 59;
	public static final int CODE_1060 = BASE_CODE + 60;
	public static final int CODE_1061 = BASE_CODE + 61;
	public static final int CODE_1062 = BASE_CODE + 62;
	public static final int CODE_1063 = BASE_CODE + 63;
	public static final int CODE_1064 = BASE_CODE + 64;
	public static final int CODE_1065 = BASE_CODE + 65;
	public static final int CODE_1066 = BASE_CODE + 66;
	public static final int CODE_1067 = BASE_CODE + 67;
	public static final int CODE_1068 = BASE_CODE + 68;
	public static final int CODE_1069 = BASE_CODE + 69;
	/**
	 * Highest named code, 1000 + 70 = 1070.
	 */
	public static final int CODE_1070 = BASE_CODE + 70;
	
	/**
	 * Null until setBundle runs; protected, so a subclass may also assign it directly.
	 */
	protected ResourceBundle bundle;

    /**
     * Replaces any earlier bundle with no null check, so passing null puts getMessage back into
     * its NullPointerException state.
     */
    public void setBundle(ResourceBundle bundle)
	{
		this.bundle = bundle;
	}

    /**
     * A code with no entry in the bundle throws MissingResourceException, a null bundle throws
     * NullPointerException, and a negative code is looked up under a key such as "-5".
     */
    public String getMessage( int nErrorCode, String[] args ) throws MissingResourceException
    {
		// args are not applied to the message
    	return bundle.getString( Integer.toString( nErrorCode ) );
    }
}
