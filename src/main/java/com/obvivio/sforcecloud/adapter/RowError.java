/*
 * Records one failed row of a batch write: its batch and row position, plus the message, SQLSTATE
 * and error number used in failure logging.
 */
package com.obvivio.sforcecloud.adapter;

public class RowError {
	
	static String revision = "$Revision: #1 $";
	
	private final int	row;
	
	private final int	batch;
	
	private String		message;
	
	private String		sqlState;
	
	private int			errorNo;
	
	public RowError(int batchId, int row)
		{
		this.batch = batchId;
		this.row = row;
		}
	
	/**
	 * Copies another error with batch set to 0 and the row flattened to batch*batchSize+row. For
	 * example, batch 2, row 5 and batchSize 100 give row 205.
	 */
	public RowError(int batchSize, RowError rowError)
		{
		this.batch = 0 * batchSize;
		this.row = rowError.batch * batchSize + rowError.row;
		this.message = rowError.message;
		this.sqlState = rowError.sqlState;
		this.errorNo = rowError.errorNo;
		}
	
	public int getBatch()
		{
		return batch;
		}
	
	public int getRow()
		{
		return row;
		}
	
	public void setMessage(String message)
		{
		this.message = message;
		}
	
	public String getMessage()
		{
		return message;
		}
	
	public void setSqlState(String sqlState)
		{
		this.sqlState = sqlState;
		}
	
	public String getSqlState()
		{
		return sqlState;
		}
	
	public void setErrorNo(int errorNo)
		{
		this.errorNo = errorNo;
		}
	
	public int getErrorNo()
		{
		return errorNo;
		}
	
	}
