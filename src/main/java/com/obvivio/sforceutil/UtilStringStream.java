package com.obvivio.sforceutil;

public interface UtilStringStream
{
	static String footprint = "$Revision: #1 $";
	void streamTo(String s, StreamTarget dataConsumer) throws Exception;
}
