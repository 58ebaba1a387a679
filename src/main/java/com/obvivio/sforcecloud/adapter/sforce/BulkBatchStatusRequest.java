package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.error.AdapterException;

import java.io.InputStream;

/**
 * Request for batch status.
 */

public class BulkBatchStatusRequest extends ResultParser {

	/**
	 * Revision identifier.
	 */
	
	static String revision = "$Revision: #1 $";

	/**
	 * Pointer back to the batch information.
	 */
	
	private final BatchInfo job;
	
	/**
	 * Request constructor.
	 */
	
	BulkBatchStatusRequest(BatchInfo job, SforceErrorMapper handler) {
		
		super(handler);
		this.job = job;
		super.complete = false;
	}
	
	/**
	 * Get the meaning description of the command.
	 *
	 * @return the meaning description
	 */
	
	@Override
	final String getFormat() {
		
		return "BULK BATCH STATUS";
	}
	
	/**
	 * Build the request URL.
	 *
	 * @param base base URL for the request
	 * @return the URL
	 * @throws AdapterException if an error occurs creating the URL
	 */
	
	@Override
	final String decode(String base) throws AdapterException {
		
		BulkJob parent = job.getOwner();
		StringBuilder b = new StringBuilder();
		b.append(base);
		b.append("services/async/");
		b.append(SforceAdapter2.lastPathName);
		b.append("/job/");
		b.append(parent.getCursorName());
		b.append("/batch/");
		b.append(job.getBatchId());
		return b.toString();
	}
	
	/**
	 * Parse the batch status into the batch information.
	 *
	 * @param s stream containing the server response
	 * @throws AdapterException if an error occurs parsing the stream
	 */
	
	@Override
	final void parseStream(InputStream s) throws AdapterException {
		job.parse(s);
	}
	
	/**
	 * Called from <code>ResultParser</code> to handle an error coming back from the 
	 * WWW server.
	 * 
	 * @param code the HTTP error code
	 * @param stream input stream that contains the service error
	 * @return an adapter error containing the original error
	 */
	
	@Override
	final AdapterException buildError(int code, InputStream stream) {
		
		return job.getOwner().parseError(code, stream);
	}
}
