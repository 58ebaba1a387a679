package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.error.AdapterException;

import java.io.InputStream;

/**
 * Request to obtain report information.
 */

public class GetReportRequest extends ResultParser {

	/**
	 * Revision identifier.
	 */
	
	static String revision = "$Revision: #1 $";

	/**
	 * Report being retrieved.
	 */
	
	private final SforceReport report;
	
	/**
	 * Rows of the retrieved report.
	 */
	
	ArrayRowSet results;
	
	/**
	 * Constructor for report retrieval.
	 */
	
	GetReportRequest(SforceReport report, SforceErrorMapper mapper) {
		super(mapper);
		super.complete = true;
		this.report = report;
	}
	
	/**
	 * Get the description of the request.
	 *
	 * @return the request description
	 */
	
	@Override
	final String getFormat() {
		
		return "GET REPORT";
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
		
		StringBuilder b = new StringBuilder();
		b.append(base);
		String id = report.getReportId();
		if (id == null) {
			b.append(report.getReportUrl());
			b.append('&');
		}
		else {
			b.append(id);
			b.append('?');
		}
		b.append("export=1&enc=UTF-8&xf=csv");
		return b.toString();
	}
	
	/**
	 * Parse the exported report data.
	 *
	 * @param s stream containing the server response
	 * @throws AdapterException if an error occurs parsing the stream
	 */
	
	@Override
	final void parseStream(InputStream s) throws AdapterException {
		
		results = parseReport(s);
	}
}
