package com.obvivio.sforceutil;

/**
 * Description of a LOB column handed to the LOB values of a result set:
 * its SQL type, its maximum length and whether the LOB data is buffered.
 */
public final class LobMetadata
{
	private final int sqlType;
	private final long maxLength;
	private final boolean buffered;

	public LobMetadata(int sqlType, long maxLength, boolean buffered)
	{
		this.sqlType = sqlType;
		this.maxLength = maxLength;
		this.buffered = buffered;
	}	// LobMetadata(int sqlType, long maxLength, boolean buffered)

	public int getSqlType()
	{
		return(sqlType);
	}	// getSqlType()

	public long getMaxLength()
	{
		return(maxLength);
	}	// getMaxLength()

	public boolean isBuffered()
	{
		return(buffered);
	}	// isBuffered()
}	// public final class LobMetadata
