/*
 * Turns SAX events from a transformation into XML bytes held in memory. The constructor wires one
 * identity TransformerHandler as both content and lexical handler, so comments and CDATA reach the
 * buffer too. getInputStream then returns whatever has been written so far.
 */
package com.obvivio.jdbc.sforcebase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

/**
 * A SAXResult whose events are serialized into a buffer, read back as XML text in the
 * platform charset.
 */
class BufferedSAXResult extends SAXResult {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    BufferedSAXResult() {
        try {
            TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
            // Both the encoding in the XML declaration and the bytes written follow this setting.
            handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, Charset.defaultCharset().name());
            handler.setResult(new StreamResult(buffer));
            setHandler(handler);
            setLexicalHandler(handler);
        } catch (TransformerConfigurationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    InputStream getInputStream() {
        // Each call copies the buffer, so a stream taken before the document ends lacks later
        // events.
        return new ByteArrayInputStream(buffer.toByteArray());
    }
}
