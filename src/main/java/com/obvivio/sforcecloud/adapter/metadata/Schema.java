/*
 * Reads a schema element from an XML stream and keeps its name, an optional defaultSchema
 * attribute, and each nested UseSchema child as a PasswordElement. parseXml fills this state once,
 * and the getters then read it. getDefaultSchema falls back to the first UseSchema name when no
 * explicit default was given.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.util.ArrayList;

public class Schema extends MetadataElement
	{
	static String	revision							= "$Revision: #2 $";

	/**
	 * Null until parseXml or setUseSchemas runs, so getUseSchemaCount, getUseSchema and the
	 * fallback in getDefaultSchema need one of those to run first.
	 */
	private PasswordElement[]	useSchemas;

	private String				defaultSchema;

	final
	void parseXml( XMLStreamReader reader ) throws XMLStreamException
		{
		name = reader.getAttributeValue( null, "name" );
		defaultSchema = reader.getAttributeValue( null, "defaultSchema" );

		ArrayList<PasswordElement> list = new ArrayList<PasswordElement>();

		// Starts reading after the current start element and stops at the first END_ELEMENT that
		// next() returns; text and other non-start events are skipped.
		for ( int event = reader.next( ); event != XMLStreamReader.END_ELEMENT; event = reader.next( ) )
			{
			if ( event != XMLStreamReader.START_ELEMENT )
				{
				continue;
				}

			requireStartElement( reader, "UseSchema" );

			PasswordElement use = new PasswordElement( );
			use.readXml( reader );
			list.add( use );
			}

		// Three UseSchema children give a three-element array in document order, and an element
		// with no children gives a zero-length array rather than null.
		useSchemas = new PasswordElement[list.size( )];

		list.toArray( useSchemas );
		} // parse

	public PasswordElement[] getUseSchemas( )
		{
		return useSchemas;
		}
	
	public void setUseSchemas( PasswordElement[] useSchemas )
		{
		this.useSchemas = useSchemas;
		}

	public int getUseSchemaCount( )
		{
		return useSchemas.length;
		}

	public PasswordElement getUseSchema( int useIndex )
		{
		return useSchemas[useIndex];
		}

	public void setDefaultSchema( String defaultSchema ) {
		this.defaultSchema = defaultSchema;
	}
	
	/**
	 * The explicit attribute wins; otherwise the first UseSchema name is used, and null is
	 * returned when there is neither.
	 */
	public String getDefaultSchema( )
		{
		if ( defaultSchema != null )
			return defaultSchema;

		if ( useSchemas.length > 0 )
			return useSchemas[0].getName( );

		return null;
		}
	} // class Schema
