package com.obvivio.sforcecloud.adapter.sforce;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

import com.obvivio.sforcecloud.error.AdapterException;

import java.io.InputStream;
import java.util.logging.Level;

/**
 * Request to create a new Bulk API batch within a job. The batch content is posted
 * to the job's batch URL and the response describes the created batch.
 */

class BulkBatchCreateRequest extends PostRequest {

	/**
	 * Revision identifier.
	 */
	
	static String revision = "$Revision: #1 $";
	
	/**
	 * Bulk job information.
	 */
	
	private final BulkJob jobInfo;
	
	/**
	 * Batch content itself.
	 */
	
	private final BulkDataBuffer requestBody;
	
	/**
	 * Batch that was created.
	 */
	
	BatchInfo batch;
	
	/**
	 * Request constructor.
	 */
	
	BulkBatchCreateRequest(BulkJob jobInfo, BulkDataBuffer requestBuffer, SforceErrorMapper handler) {
		
		super(handler);
		this.jobInfo = jobInfo;
		this.requestBody = requestBuffer;
		complete = false;
	}

	/**
	 * Configure the post method prior to submission to salesforce. This sets up the post
	 * data and allows the subclass to configure any necessary headers.
	 *
	 * @param post post method to configure
	 * @throws AdapterException if the configuration fails.
	 */
	
	@Override
	final void configurePost(PostMethod post) throws AdapterException {
		
		if (context.logger.isLoggable(Level.FINEST))
			context.logger.finest("CREATE BATCH REQUEST CONTENT: \n" + requestBody.getLocation());
		post.setContentChunked(false);
		RequestEntity re = requestBody.createRequestEntity();
		post.setRequestEntity(re);
	}
	
	/**
	 * Get the meaning description of the command.
	 *
	 * @return the meaning description
	 */
	
	@Override
	final String getFormat() {
		
		return "BULK BATCH";
	}
	
	/**
	 * Build the request URL.
	 *
	 * @param base base URL for the request
	 * @return the URL
	 * @throws AdapterException URL formation problem.
	 */
	
	@Override
	final String decode(String base) throws AdapterException {
		
		StringBuilder b = new StringBuilder();
		b.append(base);
		b.append("services/async/");
		b.append(SforceAdapter2.lastPathName);
		b.append("/job");
		b.append("/");
		b.append(jobInfo.getCursorName());
		b.append("/batch");
		return b.toString();
	}
	
	/**
	 * Parse the created batch information.
	 *
	 * @param s stream containing the server response
	 * @throws AdapterException if an error occurs parsing the stream
	 */
	
	@Override
	final void parseStream(InputStream s) throws AdapterException {
		
		batch = new BatchInfo(jobInfo);
		batch.parse(s);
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
		
		return jobInfo.parseError(code, stream);
	}
}
