/*
 * Reads a named password entry with an optional mode attribute from XML and returns the password
 * text, handing it back as stored when the mode is clear.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;

public class PasswordElement extends MetadataElement
{
	static String revision = "$Revision: #1 $";

	static final String MODE_CLEAR = "clear";
	static final String MODE_ENCRYPT = "ecrypt";
	
	private String mode;
	private String password;
	
	final void readXml(XMLStreamReader reader) throws XMLStreamException
	{
		super.name = reader.getAttributeValue(null,NAME_ATTR);
		mode = reader.getAttributeValue(null, MODE_ATTR);
		
		if (mode == null)
		{
			mode = MODE_CLEAR;
		}
		
		// Each child start tag must be a Password element; readText consumes it through its end
		// tag, so this loop ends only at this element's own end tag.
		int event = reader.next();

		while (event != XMLStreamConstants.END_ELEMENT)
		{
			if (event == XMLStreamConstants.START_ELEMENT)
			{
				requireStartElement(reader,PASSWORD_ELEMENT);
				password = readText(reader);
			}

			event = reader.next();			
		}		
	}
	
	public String getPassword(String decryptKey) throws AdapterException
	{
		// A null or empty password is returned unchanged in every mode.
		if ((password == null) || (password.length() == 0))
		{
			return password;
		}
		
		if (mode.equals(MODE_CLEAR))
		{
			return password;
		}
		
		ErrorCodes.check(false,"need encryption");
		
		return password;
	}
}
