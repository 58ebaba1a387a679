package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.error.AdapterException;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Request to obtain the list of reports from Salesforce.
 */

public class GetReportListRequest extends ResultParser {

	/**
	 * Revision identifier.
	 */
	
	static String revision = "$Revision: #1 $";

	/**
	 * Report descriptors for this list.
	 */
	
	ArrayList<SforceReport> reports;
	
	/**
	 * Constructor for report query.
	 */
	
	GetReportListRequest(SforceErrorMapper mapper) {
		super(mapper);
		complete = true;
	}
	
	/**
	 * Get the description of the request.
	 *
	 * @return the request description
	 */
	
	@Override
	final String getFormat() {
		
		return "GET REPORT LIST";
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
		
		return base + "servlet/servlet.ReportList";
	}
	
	/**
	 * Parse the list of report descriptors.
	 *
	 * @param s stream containing the server response
	 * @throws AdapterException if an error occurs parsing the stream
	 */
	
	@Override
	final void parseStream(InputStream s) throws AdapterException {
		
		reports = SforceReport.parseReports(s, context);
	}
}
