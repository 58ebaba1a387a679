/*
 * Declares writing a String into a UtilDataConsumer, throwing any Exception.
 */
package com.obvivio.sforceutil;

public interface UtilStringStream
{
	static String footprint = "$Revision: #1 $";
	void streamTo(String s, UtilDataConsumer dataConsumer) throws Exception;
}
