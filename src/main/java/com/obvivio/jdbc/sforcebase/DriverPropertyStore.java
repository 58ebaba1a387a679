package com.obvivio.jdbc.sforcebase;

import java.sql.DriverPropertyInfo;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * The purpose of this class is to store driver properties, keyed by
 * their upper-cased names.
 *
 */
public class DriverPropertyStore
{
	private static String footprint = "$Revision: #3 $";

	private Hashtable infos = new Hashtable();

	public DriverPropertyStore()
		{
		}

    /**
     * Number of properties stored in this instance
     *
     * @return number of properties
     */
    public int size()
    	{
    	return infos.size();
    	}

    /**
     * Adds a new property.
     *
     * @param name name of the property
     * @param desc description of the property
     * @param defVal value of the property
     * @param choices an array of string, each an acceptable value for this property
     * @param required indicates if this property must be specified in the connect string
     */
    public void add(String name, String desc, String defVal, String [] choices, boolean required)
    	{
    	DriverPropertyInfo info = new DriverPropertyInfo(name, defVal);
        info.description = desc;
		info.choices = choices;
        info.required = required;

		String key=name.toUpperCase();
		try
			{
			infos.put(key, info);
			}
		catch (NullPointerException npe)
			{ //Do nothing
			}
    	}

    /**
     * Gets a property by name
     * @param name name of the property
     * @return the property, or null if it is not known
     */
    public DriverPropertyInfo getInfo(String name)
    	{
		String key=name.toUpperCase();
		return (DriverPropertyInfo) infos.get(key);
    	}

    /**
     * Gets a property from the internal store based on the property index
     * @param index index of the property
     * @return the property, or null if the index is out of range
     */
    public DriverPropertyInfo getInfoAt(int index)
    	{
    	DriverPropertyInfo ret = null;

    	String key = null;
		Enumeration e = infos.keys();
		try
			{
			for (int i=0; i<(index+1); i++)
				key = (String) e.nextElement();
			ret = getInfo(key);
			}
		catch (NoSuchElementException ne)
			{
			}
		return ret;
		}

    /**
     * Return all known properties.
     * @return all known properties
     */
    public DriverPropertyInfo[] getInfos()
    	{
    	int i;
    	int size = infos.size();
    	DriverPropertyInfo[] ret = new DriverPropertyInfo[size];

    	for (i=0; i<size; i++)
    		ret[i] = getInfoAt(i);
    	return ret;
    	}

    /**
     * Updates the property store with a passed in Properties object.
     * Known properties get the new non-empty value; unknown properties
     * with a non-empty value are added.
     * @param inProps values to be applied
     */
    public void applyProperties(Properties inProps)
    	{
    	if (inProps == null)
    		return;

    	DriverPropertyInfo dpi;
    	String name;
    	String key;
    	String val;
    	Enumeration e = inProps.keys();

    	for (int i=0; i<inProps.size(); i++)
    		{
	 		name = (String) e.nextElement();
    		val = inProps.getProperty(name);
	    	dpi = (DriverPropertyInfo) infos.get(name.toUpperCase());
            if (dpi != null)
                {
	            if ((val != null) && (val.length() > 0))
	                dpi.value=val;
                }
            else
                if ((val != null) && (val.length() > 0))
                    add(name, "", val, null, false);
    		}
    	}
}
