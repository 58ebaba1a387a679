/*
 * Writes an indented XML document through a StAX XMLStreamWriter and tracks the nesting depth, so
 * each start tag begins on a new line with one tab per level. Calls must begin with beginDocument,
 * which creates the writer, and end with endDocument, which flushes and closes it. In between,
 * attributes and namespace declarations go directly after the start tag they belong to.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.adapter.Statement2;

import java.io.OutputStream;

public abstract class XmlDocumentWriter
{
	static String revision = "$Revision: #3 $";

	/**
	 * Indexed by depth, so depth must stay between 0 and 7; a deeper startElement would index past
	 * the table.
	 */
	private static final String[] INDENTS = 
	{
		"\n",
		"\n\t",
		"\n\t\t",
		"\n\t\t\t",
		"\n\t\t\t\t",
		"\n\t\t\t\t\t",
		"\n\t\t\t\t\t\t",
		"\n\t\t\t\t\t\t\t"
	};
	
	private XMLStreamWriter writer;
	private int depth;
	
	protected final ErrorBuilder errorFactory;
	
	public XmlDocumentWriter(ErrorBuilder errorFactory)
	{
		this.errorFactory = errorFactory;
	}
	
	public void beginDocument(OutputStream os) throws XMLStreamException
	{
		XMLOutputFactory outputFactory = Statement2.newXmlOutputFactory();
		
		writer = outputFactory.createXMLStreamWriter(os,"UTF-8");
		
		writer.writeStartDocument();
	}
	
	public void setDefaultNamespace(String namespace) throws XMLStreamException
	{
		writer.setDefaultNamespace(namespace);
	}
	
	public void writeNamespace(String prefix, String uri) throws XMLStreamException
	{
		writer.writeNamespace(prefix,uri);
	}
	
	public void startElement(String localName) throws XMLStreamException
	{
		writer.writeCharacters(INDENTS[depth]);
		writer.writeStartElement(localName);
		// Depth is raised after writing, so children indent one tab further: A at depth 0 writes
		// "\n<A", and a child B then writes "\n\t<B".
		depth += 1;
	}
	
	public void endElement() throws XMLStreamException
	{
		// The end tag follows the content directly on the same line, as suits elements holding
		// only text.
		depth -= 1;
		
		writer.writeEndElement();
	}
	
	public void endIndentedElement() throws XMLStreamException
	{
		depth -= 1;
		
		// The end tag is indented to the depth of its start tag, so after children it lines up,
		// with A's end tag written as "\n</A>".
		writer.writeCharacters(INDENTS[depth]);
		writer.writeEndElement();
	}
	
	public void writeEmptyElement(String localName) throws XMLStreamException
	{
		writer.writeCharacters(INDENTS[depth]);
		// An empty element has no end tag, so depth stays unchanged.
		writer.writeEmptyElement(localName);
	}
	
	public void writeAttribute(String name, String value) throws XMLStreamException
	{
		writer.writeAttribute(name,value);
	}
	
	public void writeQualifiedAttribute(String prefix, String namespace, String name, String value) throws XMLStreamException
	{
		writer.writeAttribute(prefix, namespace, name, value);
	}

	public void writeQualifiedBooleanAttribute(String prefix, String namespace, String name, boolean value) throws XMLStreamException
	{
		String v = value ? "true" : "false";
		writer.writeAttribute(prefix,namespace,name,v);
	}
	
	public void writeQualifiedIntAttribute(String prefix, String namespace, String name, int value) throws XMLStreamException
	{
		writer.writeAttribute(prefix, namespace, name, Integer.toString(value));
	}

	public void writeIntAttribute(String name, int value) throws XMLStreamException
	{
		writer.writeAttribute(name,Integer.toString(value));
	}
	
	public void writeBooleanAttribute(String name, boolean value) throws XMLStreamException
	{
		String v = value ? "true" : "false";
		writer.writeAttribute(name,v);
	}
	
	public void writeCharacters(String text) throws XMLStreamException
	{
		writer.writeCharacters(text);
	}
	
	public void endDocument() throws XMLStreamException
	{
		writer.writeEndDocument();
		writer.flush();
		writer.close();
	}
}
