package com.obvivio.sforcecloud.resources;

import com.obvivio.sforcecloud.sql.lib.ObjectCache;
import com.obvivio.sforcecloud.sql.lib.ObjectList;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

	/**
	 * This implements a static cache of resource bundles used by the driver.
	 * Bundles are cached per locale and base name.
	 */

public final class BundleRegistry
{
	static String revision = "$Revision: #1 $";

	// Internal synchronization lock.
	
	private static final Object lock = new Object();

	/**
	 * Default locale to be used when loading resource bundles.
	 */
	
	private static Locale locale = Locale.getDefault();

	// This map goes from <locale><bundle-name> to an integer used to index
	// into bundleList. 

	private static ObjectCache bundleCache = new ObjectCache();

	private static ObjectList bundleList = new ObjectList();

	// This specifies the directory or 'package' for the jdbc server bundles.  

	private static final String resourcePath = "com/obvivio/sforcecloud/resources/";

	// This is the optionally retrieved getBundle method that accepts a
	// class loader.

	private static final Method getBundleMethod = lookupGetBundle();

	/**
	 * We don't allow instances of this class.
	 */
	
	private BundleRegistry()
	{
	}
	
	/**
	 * Return the current default locale.
	 */
	
	public static Locale getLocale()
	{
		synchronized (lock) {
			return locale;
		}
	}

	/**
	 * Change the locale used to load bundles. Its initial value
	 * is the VM default locale.
	 */
	
	public static void setLocale(Locale p_locale) throws IllegalArgumentException
	{
		synchronized (lock) {
			if (p_locale == null)
				throw new IllegalArgumentException("null locale");
			locale = p_locale;
		}
	}
	
	/**
	 * Return the integer index of the resource bundle whose
	 * name matches the specified base name. This may be used
	 * with the getString() method to fetch messages
	 * from the bundle.
	 * 
	 * @param p_baseName the bundle base name, relative to the
	 * resource path of this package
	 * 
	 * @param p_loader a class loader to use in finding
	 * the named bundle, or <code>null</code> for the
	 * default lookup
	 * 
	 * @return the integer index of the bundle, or -1
	 * if the bundle is not found
	 */
	
	public static int getBundleIndex(String p_baseName, ClassLoader p_loader)
	{
		String baseName = resourcePath + p_baseName;
		Integer bundleIndex;
		synchronized (lock) {
			String key = locale.toString() + baseName;
			
			bundleIndex = (Integer) bundleCache.get(key);
			if (bundleIndex == null) {
				try {
					ResourceBundle bundle = loadBundle(baseName, locale, p_loader);
					
					bundleList.add(bundle);
					
					bundleIndex = new Integer(bundleList.size() -1);
					bundleCache.put(key, bundleIndex);
				}
				catch (Exception ex) {
				}
			}
		}
		return bundleIndex == null ? -1 : bundleIndex.intValue(); 
	}
	
	/**
	 * Return the resource message for a specified bundle index.
	 * The bundle index is a value that one retrieved earlier
	 * from the bundle registry.
	 * 
	 * @param p_bundleIndex the bundle index
	 * @param p_messageName the message name
	 * 
	 * @return the resource string, or null if it is not found
	 */
	
	public static String getString(int p_bundleIndex, String p_messageName)
	{
		ResourceBundle bundle;
		synchronized (lock) {
			if (p_bundleIndex < 0 || p_bundleIndex >= bundleList.size() || p_messageName == null) 
				bundle = null;
			else
				bundle = (ResourceBundle) bundleList.get(p_bundleIndex);
		}
		
		if (bundle == null)
			return null;
		
		try {
			return bundle.getString(p_messageName);
		}
		catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Determine if the current JVM supports the getBundle(name,
	 * locale, loader) method on the ResourceBundle class.
	 * 
	 * @return a reflection method to load a bundle file, or null
	 */

	private static Method lookupGetBundle()
	{
		Class type = ResourceBundle.class;
		
		Class[] paramTypes = {
				String.class,
				Locale.class,
				ClassLoader.class
				};
		
		try {
			return type.getMethod("getBundle", paramTypes);
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Load a resource bundle.
	 * @param p_name the bundle base name
	 * @param p_locale the locale
	 * @param p_loader the class loader, or null
	 * @return a resource bundle
	 * @throws NullPointerException
	 * @throws MissingResourceException
	 */

	public static ResourceBundle loadBundle(String p_name, Locale p_locale, ClassLoader p_loader)
	throws NullPointerException, MissingResourceException
	{
		if (p_loader == null)
			return ResourceBundle.getBundle(p_name, p_locale);
		
		if (getBundleMethod == null)
			return ResourceBundle.getBundle(p_name, p_locale);

		try {
			return (ResourceBundle) getBundleMethod.invoke(null, p_name, p_locale, p_loader);
		}
		catch (Exception ex) {
			return ResourceBundle.getBundle(p_name, p_locale);
		}
	}

}
