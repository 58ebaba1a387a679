package com.obvivio.sforcecloud.adapter.sforce;

import org.apache.commons.httpclient.methods.PostMethod;

import com.obvivio.sforcecloud.error.AdapterException;

/**
 * This class is an abstraction for all request methods that make a POST request. POST
 * operations provide for request data. Any specialized attributes for POST needs to be
 * filled in for the request.
 */

abstract class PostRequest extends ResultParser {

	/**
	 * Revision identifier.
	 */
	
	static String revision = "$Revision: #1 $";
	
	/**
	 * Constructor initializes the chain to the error mapper for connection operations.
	 */

	PostRequest (SforceErrorMapper mapper) {
		
		super(mapper);
	}
	
	/**
	 * Configure the post method prior to submission to salesforce. This sets up the post
	 * data and allows the subclass to configure any necessary headers.
	 *
	 * @param post post method to configure
	 * @throws AdapterException if the configuration fails.
	 */

	abstract void configurePost(PostMethod post) throws AdapterException;
}
