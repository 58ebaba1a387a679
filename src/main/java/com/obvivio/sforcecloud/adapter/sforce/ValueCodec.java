/*
 * Base for per-type field codecs. Subclasses implement readValue to turn an element's text into a
 * Java value. They may override the append and toElement methods, which render a value as text or
 * as a DOM element named after the column. The default renderings all use the value's toString.
 * readTextLength is a shared helper that reads an element's text into a buffer the caller
 * supplies.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Reads field values from XML and formats them as text or DOM elements.
 */
abstract class ValueCodec {
    static String revision = "$Revision: #1 $";

    /**
     * This is the only method here that accepts null, writing the <NULL> marker; the others call
     * toString and need a non-null value.
     */
    void appendValue(StringBuilder builder, Object value) {
        if (value == null) {
            builder.append("<NULL>");
        } else {
            builder.append(value.toString());
        }
    }

    void appendString(StringBuilder builder, Object value) throws com.obvivio.sforcecloud.error.AdapterException {
        builder.append(value.toString());
    }

    /**
     * appendDefault and the column form of appendTyped both route through appendString, so one
     * override of appendString changes all three.
     */
    void appendDefault(StringBuilder builder, Object value) throws com.obvivio.sforcecloud.error.AdapterException {
        this.appendString(builder, value);
    }

    void appendTyped(SforceAdapter adapter, SforceColumn field, StringBuilder builder, Object value) throws com.obvivio.sforcecloud.error.AdapterException {
        this.appendString(builder, value);
    }

    /**
     * Appends directly instead of going through appendString, so an override of appendString does
     * not affect this form.
     */
    void appendTyped(SforceAdapter adapter, StringBuilder builder, Object value) throws com.obvivio.sforcecloud.error.AdapterException {
        builder.append(value.toString());
    }

    Element toElement(SforceAdapter adapter, SforceColumn field, Object value, Document document) throws com.obvivio.sforcecloud.error.AdapterException {
        return this.createElement(field, value.toString(), document);
    }

    /**
     * The element's tag is the column's name, and its only child is a text node holding msg.
     */
    final Element createElement(SforceColumn elt, String msg, Document doc) throws com.obvivio.sforcecloud.error.AdapterException {
        Element element = doc.createElement(elt.getName());
        Text textNode = doc.createTextNode(msg);
        element.appendChild(textNode);
        return element;
    }

    /**
     * Reads the element text into the buffer; returns its length, or -1 when the element is nil.
     */
    final int readTextLength(XMLStreamReader xsr, char[] buffer) throws XMLStreamException {
        int remaining;
        String nil = xsr.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
        boolean isNil = nil != null && nil.equals("true");
        int length = 0;
        int event = xsr.next();
        // Copies each chunk into the space left after earlier ones, capped at the buffer's length;
        // unlike the interceptor's readTextInto it never grows the buffer.
        while (event != 2) {
            if (event == 4) {
                remaining = buffer.length - length;
                length += xsr.getTextCharacters(0, buffer, length, remaining);
            }
            event = xsr.next();
        }
        // Nil is reported as -1 whatever text was read; an empty element that is not nil gives 0.
        if (isNil) {
            return -1;
        }
        return length;
    }

    abstract Object readValue(XMLStreamReader reader, char[] buffer, SforceColumn field) throws XMLStreamException;
}
