package com.obvivio.sforceutil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Checked exception of the utility layer.  The message is the catalogue
 * text of the error code (bundle UtilLocal), with {0} replaced by the
 * additional information, if any.
 */
public class SforceException
extends Exception
{
	private static final long serialVersionUID = 1L;
	private static final String BUNDLE_NAME = "com.obvivio.sforceutil.UtilLocal";

	// codes that mean the connection to the server is unusable
	private static final int[] COMMUNICATION_CODES = { 1002, 1003, 1004, 1005, 1006, 1007, 1039, 1040, 1046 };

	private static UtilLocalMessages messages;

	private final int errorCode;
	private final String info;

	public SforceException(int errorCode)
	{
		this(errorCode, null);
	}	// SforceException(int errorCode)

	public SforceException(int errorCode, String info)
	{
		super(info);
		this.errorCode = errorCode;
		this.info = info;
	}	// SforceException(int errorCode, String info)

	public int getErrorCode()
	{
		return(errorCode);
	}	// getErrorCode()

	public boolean isCommunicationError()
	{
		for (int q=0; q<COMMUNICATION_CODES.length; q++)
			if (COMMUNICATION_CODES[q] == errorCode)
				return(true);
		return(false);
	}	// isCommunicationError()

	public IOException toIOException()
	{
		IOException e = new IOException(getMessage());
		e.initCause(this);
		return(e);
	}	// toIOException()

	@Override
	public String getMessage()
	{
		return(MessageFormat.format(catalogueText(errorCode), (info == null) ? "" : info));
	}	// getMessage()

	private static synchronized String catalogueText(int code)
	{
		try
		{
			if (messages == null)
			{
				UtilLocalMessages m = new UtilLocalMessages();
				m.setBundle(ResourceBundle.getBundle(BUNDLE_NAME));
				messages = m;
			}	// if (messages == null)
			return(messages.getMessage(code, null));
		}	// try
		catch (MissingResourceException e)
		{
			return("(Internal Error) Message " + code + " not found.");
		}	// catch (MissingResourceException e)
	}	// catalogueText(int code)
}	// public class SforceException
