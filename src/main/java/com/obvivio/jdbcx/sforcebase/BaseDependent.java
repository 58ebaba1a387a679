package com.obvivio.jdbcx.sforcebase;

/**
* Implemented by objects that hold resources which are released explicitly
* through release() rather than in finalize.
*/
interface BaseDependent
{
	public static final String footprint = "$Revision: #1 $";


    /**
	*	Called to tell the object that it is going to be released.
	*/
	public void release();


	/**
		@return the delegate object
	*/
	public Object getDelegate();

}
