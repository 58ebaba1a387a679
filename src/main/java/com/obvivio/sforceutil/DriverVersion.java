package com.obvivio.sforceutil;

/**
 * Facts about the Java runtime the driver runs in.
 */
public final class DriverVersion
{
	private DriverVersion()
	{
	}	// DriverVersion()

	/**
	 * Returns the Java specification version as a number: "1.8" gives 1.8,
	 * "17" gives 17.0.  Only the leading "major[.minor]" part is read.
	 */
	public static float getJavaVersion()
	{
		String spec;
		try
		{
			spec = System.getProperty("java.specification.version");
		}	// try
		catch (SecurityException e)
		{
			spec = null;
		}	// catch (SecurityException e)

		if (spec == null)
			return(0.0f);

		int end = 0;
		boolean dot = false;
		while (end < spec.length() && (Character.isDigit(spec.charAt(end)) || (spec.charAt(end) == '.' && !dot)))
		{
			if (spec.charAt(end) == '.')
				dot = true;
			end++;
		}	// while
		try
		{
			return(Float.parseFloat(spec.substring(0, end)));
		}	// try
		catch (NumberFormatException e)
		{
			return(0.0f);
		}	// catch (NumberFormatException e)
	}	// getJavaVersion()

	/**
	 * File.createTempFile exists from Java 1.2 on.
	 */
	public static boolean supportsSystemTempFiles()
	{
		return(getJavaVersion() >= 1.2f);
	}	// supportsSystemTempFiles()
}	// public final class DriverVersion
