/*
 * Wraps the bytes of one serialized Java object, built either from raw bytes or by serializing an
 * object through ObjectSerializer, and turns them back into an object on demand. Serialization
 * failures in either direction surface as AdapterException.
 */
package com.obvivio.sforcecloud.sql.types;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.lib.ObjectSerializer;

import java.io.Serializable;

public class SerializedValue
{
	static String revision = "$Revision: #1 $";

	private byte[] data;

	/**
	 * Keeps the caller's array itself, with no copy, so later changes to it show through getData
	 * and deserialize; a null array makes getSize throw NullPointerException.
	 */
	public SerializedValue(byte[] data)
	{
		this.data = data;
	}	// SerializedValue(byte[] data)

	public SerializedValue(Serializable obj)
	throws AdapterException
	{
		try
		{
			data = ObjectSerializer.serialize(obj);
		}	// try
		catch (Exception e)
		{
			// Any failure, checked or runtime, is rethrown as an AdapterException that keeps only
			// the cause's message text.
			throw(ErrorCodes.create(18,e.getMessage()));
		}	// catch (Exception e)
	}	// SerializedValue(Serializable obj)

	public byte[] getData()
	{
		return(data);
	}	// getData()

	public int getSize()
	{
		return(data.length);
	}	// getSize()

	public Serializable deserialize()
	throws AdapterException
	{
		try
		{
			return(ObjectSerializer.deserialize(data));
		}	// try
		catch (Exception e)
		{
			throw(ErrorCodes.create(18,e.getMessage()));
		}	// catch (Exception e)
	}	// deserialize()

	/**
	 * Delegates to Object, so the result is the class name and hash code, not the bytes.
	 */
	public String toString()
	{
		return(super.toString());
	}	// toString()
}	// public class SerializedValue
