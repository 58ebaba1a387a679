package com.obvivio.sforcecloud.sql.types;

import com.obvivio.sforcecloud.sql.lib.ByteArrays;
import com.obvivio.sforcecloud.sql.lib.ByteStrings;

/**
 * This class wraps a byte array so that it can be used as a key in a HashMap or similar.
 */
public class BinaryValue
{
	static String revision = "$Revision: #1 $";



	//---------------------------------------------------------------------------------------
	// Members
	//---------------------------------------------------------------------------------------
	private byte[] bytes;
	int cachedHash;



	//---------------------------------------------------------------------------------------
	// Constructor
	//---------------------------------------------------------------------------------------
	/**
	 * Binds the byte array to the class.	If copy is true, the contents of the array are
	 * copied.
	 */
	public BinaryValue(byte[] data, boolean copy)
	{
		if (copy)
			data = (byte[])ByteArrays.copy(data);

		bytes = data;
	}	// BinaryValue(byte[] data, boolean copy)



	//---------------------------------------------------------------------------------------
	// Public Methods
	//---------------------------------------------------------------------------------------
	/**
	 * Gets the byte array managed by the instance.
	 * @return Managed data.
	 */
	public byte[] getBytes()
	{
		return bytes;
	}	// getBytes()

	/**
	 * Gets a copy of the data.
	 * @return Copy of data.
	 */
	public byte[] copyBytes()
	{
		return (byte[])bytes.clone();	
	}	// copyBytes()

	public int getLength()
	{
		return(bytes.length);
	}	// getLength()

	public boolean equals(Object obj)
	{
		if (obj == this)
			return(true);
		else if (obj instanceof BinaryValue)
		{
			if (((BinaryValue)this).bytes.length != ((BinaryValue)obj).bytes.length)
				return(false);
			else
				return(ByteArrays.regionEquals(((BinaryValue)this).bytes,0,((BinaryValue)obj).bytes));
		}	// else if (obj instanceof BinaryValue)
		else
			return(false);
	}	// equals(Object obj)

	public int hashCode()
	{
		if (cachedHash == 0)
		{
			int result = 0;
			for (int q=0; q<bytes.length; q++)
				result = (31 * result + bytes[q]);
			cachedHash = result;
		}	// if (cachedHash == 0)

		return(cachedHash);
	}	// hashCode()

	public String toString()
	{
		return(ByteStrings.toDisplayString(bytes));
	}	// toString()
}	// public class BinaryValue
