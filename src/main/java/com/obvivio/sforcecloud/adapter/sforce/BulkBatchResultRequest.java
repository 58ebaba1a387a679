package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Request for batch results.
 */

public class BulkBatchResultRequest extends ResultParser {

	/**
	 * Revision identifier.
	 */
	
	static String revision = "$Revision: #1 $";

	/**
	 * Pointer back to the batch information.
	 */
	
	private final BatchInfo job;
	
	/**
	 * Rows for the returned results.
	 */
	
	ArrayRowSet results;
	
	/**
	 * Request constructor.
	 */
	
	BulkBatchResultRequest(BatchInfo job, SforceErrorMapper handler) {
		
		super(handler);
		this.job = job;
		complete = false;
	}
	
	/**
	 * Get the meaning description of the command.
	 *
	 * @return the meaning description
	 */
	
	@Override
	final String getFormat() {
		
		return "BULK BATCH RESULT";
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
		b.append("/result");
		return b.toString();
	}
	
	/**
	 * Parse the CSV batch results into a row set.
	 *
	 * @param stream document stream to parse
	 * @throws AdapterException if an error occurs parsing the document
	 */
	
	@Override
	final void parseStream(InputStream stream) throws AdapterException {
		
		// Read the response as UTF-8.
		
		BufferedReader reader = null;
		CsvReader csv = new CsvReader(context);
		try {
			InputStreamReader stream1 = new InputStreamReader(stream, "UTF-8");
			reader = new BufferedReader(stream1);
			
			// Batch results must be a CSV response, which starts with a quote.
			
			int ch = reader.read();
			if (ch != '"') {
				context.logger.config("Batch results did not return a CSV response.  First character is: " + (char)ch);
				throw ErrorCodes.createError(55);
			}
			
			// Read the CSV data.
			
			results = csv.readRow(reader);
			
			// Close the reader.
			
			reader.close();
			reader = null;
		}
		catch (IOException e) {
			throw context.ioError(e);
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {
				}
			}
		}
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
