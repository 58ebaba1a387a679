package com.obvivio.sforcecloud.adapter.sforce;

import org.ccil.cowan.tagsoup.jaxp.SAXFactoryImpl;

import com.obvivio.sforcecloud.error.AdapterException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Request to obtain report parameter information. The response is an HTML page whose
 * form inputs and form action are read.
 */

public class GetParameterInfoRequest extends ResultParser {

	/**
	 * Revision identifier.
	 */
	
	static String revision = "$Revision: #1 $";

	/**
	 * Report whose parameters are retrieved.
	 */
	
	private final SforceReport report;
	
	/**
	 * Constructor for report retrieval.
	 */
	
	GetParameterInfoRequest(SforceReport report, SforceErrorMapper mapper) {
		
		super(mapper);
		this.report = report;
		complete = true;
	}
	
	/**
	 * Get the description of the request.
	 *
	 * @return the request description
	 */
	
	@Override
	final String getFormat() {
		
		return "GET PARAMETER INFO";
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
	
		// Start with the domain name and add on the report URL.
		
		StringBuilder b = new StringBuilder();
		b.append(base);
		String id = report.getReportId();
		if (id == null)
			b.append(report.getReportUrl());
		else
			b.append(id);
		return b.toString();
	}
	
	/**
	 * Parse the report's parameter form and store the parameters and the form action
	 * in the report.
	 *
	 * @param s stream containing the server response
	 * @throws AdapterException if an error occurs parsing the stream
	 */
	
	@Override
	final void parseStream(InputStream s) throws AdapterException {
		
		// Establish the parameter handler and parse.
		
		FormHandler handler = new FormHandler();
		SAXParserFactory factory = new SAXFactoryImpl();
		try {
			SAXParser parser = factory.newSAXParser();
			parser.parse(s, handler);
			
			// Insert the parameter descriptors and the form action into the associated report.
			
			SforceReportParameter[] params = handler.getInputs();
			report.initParameters(params);
			params = handler.getFormParams();
			report.setParameters(params);
			String category = handler.getAction();
			report.setCategory(category);
		}
		catch (SAXException e) {
			throw context.xmlError(e);
		}
		catch (ParserConfigurationException e) {
			throw context.parserConfigError(e);
		} 
		catch (IOException e) {
			throw context.ioError(e);
		}
	}
}
