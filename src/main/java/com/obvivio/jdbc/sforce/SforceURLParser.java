package com.obvivio.jdbc.sforce;

import com.obvivio.jdbc.sforcebase.BaseURLParser;
import com.obvivio.jdbc.sforcebase.DriverProperties;

import java.sql.SQLException;

/**
 * The URL of the Salesforce driver: jdbc:obvivio:sforce://&lt;loginhost&gt;[;Name=Value]...
 * The host is the login host (property loginhost); each pair sets the property it names.
 */
public class SforceURLParser implements BaseURLParser
{
	public static final String urlPrefix = "jdbc:obvivio:sforce:";

	public SforceURLParser()
	{
	}

	/**
	 * @param properties receives the URL's properties; null only to ask whether the URL is for this driver
	 * @return whether the URL is for this driver and, with properties, well formed
	 */
	public boolean matchesUrl(String driverName, String url, DriverProperties properties) throws SQLException
	{
		if(url == null || !url.regionMatches(true, 0, urlPrefix, 0, urlPrefix.length()))
		{
			return false;
		}
		if(properties == null)
		{
			return true;
		}
		String rest = url.substring(urlPrefix.length());
		if(!rest.startsWith("//"))
		{
			return false;
		}
		String[] parts = split(rest.substring(2));
		String host = parts[0].trim();
		if(host.indexOf('/') >= 0 || host.indexOf('=') >= 0)
		{
			return false;
		}
		if(host.length() > 0)
		{
			properties.put("loginhost", host);
		}
		for(int i = 1; i < parts.length; i++)
		{
			if(parts[i].trim().length() == 0)
			{
				continue;
			}
			int eq = parts[i].indexOf('=');
			if(eq <= 0 || parts[i].substring(0, eq).trim().length() == 0)
			{
				return false;
			}
			properties.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
		}
		return true;
	}

	/** The URL's parts between semicolons; a value in parentheses, such as SpyAttributes=(log=...;logIS=yes), stays whole. */
	private static String[] split(String text)
	{
		java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
		int depth = 0;
		int start = 0;
		for(int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			if(ch == '(')
			{
				depth++;
			}
			else if(ch == ')' && depth > 0)
			{
				depth--;
			}
			else if(ch == ';' && depth == 0)
			{
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts.toArray(new String[parts.size()]);
	}
}
