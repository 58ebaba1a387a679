package com.obvivio.jdbc.sforcebase;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;

import com.obvivio.sforceutil.ByteStore;
import com.obvivio.sforceutil.ByteStreamReader;
import com.obvivio.sforceutil.CharacterDecoder;
import com.obvivio.sforceutil.CharacterEncoder;
import com.obvivio.sforceutil.SforceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A java class implementing the java.sql.SQLXML interface.
 * 
 * @see java.sql.SQLXML
 */
public class SqlXmlValue implements SQLXML {
    public static String footprint = "$Revision: #1 $";

    /**
     * The actual data specified in the set dataType method.
     */
    Object value;
    
    /**
     * Code to designate the type of object represented by "value" 
     */
    int type;

    /**
     * Generator for the exceptions thrown by this object
     */
    SqlExceptionGenerator errors;
    
    /**
     * Scratch ByteStore
     */
    ByteStore scratch = null;

    static final int BUFFER_SIZE = 65536; // 64KB

    /**
     * indicates that there is data represented by this SQLXML object that can
     * be read.
     */
    boolean readable;

    /**
     * indicates data represented by this SQLXML object can be modified / set.
     */
    boolean writable;
    
    /**
     * indicates that this object is bound to a value
     */
    boolean hasValue;

    /**
     * indicates that this Object has already been freed
     */
    boolean freed;

    // object types
    private static final int TYPE_EMPTY = 0;

    private static final int TYPE_CLOB = 1;

    private static final int TYPE_BLOB = 2;

    private static final int TYPE_BINARY_STREAM = 3;

    private static final int TYPE_STRING = 4;

    private static final int TYPE_OUTPUT_STREAM = 5;

    private static final int TYPE_WRITER = 6;

    private static final int TYPE_STREAM_RESULT = 7;

    private static final int TYPE_DOM_RESULT = 8;

    private static final int TYPE_SAX_RESULT = 9;

    private static final int TYPE_STAX_RESULT = 10;

    /**
     * Constructor
     */
    protected SqlXmlValue(SqlExceptionGenerator errors) {
        this.value = null;
        this.type = TYPE_EMPTY;
        this.errors = errors;
        readable = true;
        writable = true;
        freed = false;
        hasValue = false;
    }

    // class specific methods
    /**
     * internal method to set the value for this SQLXML object
     * 
     * @param value
     * @throws SQLException
     */
    protected void setValue(Object value) throws SQLException {
        // we need to determine the allowed types for this method
        if (value instanceof String) {
            type = TYPE_STRING;
        } else if (value instanceof Clob) {
            type = TYPE_CLOB;
        } else if (value instanceof Blob) {
            type = TYPE_BLOB;
        } else if (value instanceof InputStream) {
            type = TYPE_BINARY_STREAM;
        } else {
            throw errors.createException(6008);
        }

        this.value = value;
        this.hasValue = true;
        writable = false;
    }

    /**
     * internal method for the public methods to determine if this SQLXML object
     * is readable.
     * 
     * @throws SQLException
     */
    private final void checkReadable() throws SQLException {
        if (type == TYPE_EMPTY) {
            throw errors.createException(6147);
        }
        if (freed) {
            throw errors.createException(6149);
        }
        if (hasValue) {
            if (!readable)
                throw errors.createException(6148);
        } else {
            if (!(readable && writable))
                throw errors.createException(6148);
        }
    }

    /**
     * internal method for setXXXX public methods to determine if / when the
     * writable mode is set to true
     * 
     * @throws SQLException
     */
    private final void checkWritable() throws SQLException {
        if (hasValue) {
            throw errors.createException(6148);
        }
        if (!(readable && writable)) {
            throw errors.createException(6148);
        }

        if (freed) {
            throw errors.createException(6149);
        }
    }

    /**
     * closes this object and release resources
     */
    public void free() throws SQLException {
        if (freed) return;

        try {
            switch (type) {
                case TYPE_CLOB:
                    ((Clob) value).free();
                    break;
                case TYPE_BLOB:
                    ((Blob) value).free();
                    break;
                case TYPE_BINARY_STREAM:
                    ((InputStream) value).close();
                    break;
                case TYPE_OUTPUT_STREAM:
                    ((OutputStream) value).close();
                    break;
                case TYPE_WRITER:
                    ((Writer) value).close();
                    break;
                case TYPE_STREAM_RESULT:
                    ((StreamResult) value).getOutputStream().close();
                    break;
                default:
                    // other do not need special handling
                    break;
            }
            value = null;
            type = TYPE_EMPTY;
            this.freed = true;
            if (scratch != null) { 
                scratch.clear(); 
            }
        } catch (Exception e) {
            // ignore any errors
        }
    }

    /**
     * method to translate the data represented by this SQLXML object into a
     * suitable InputStream for JAXP to read it
     * 
     * @return InputStream to the data represented by this SQLXML object
     */
    final InputStream openInputStream() throws SQLException {
        if (freed) {
            throw errors.createException(6149);
        }
        InputStream is = null;

        switch (type) {
            case TYPE_EMPTY:
                break;
            case TYPE_CLOB:
                // open a character stream and encode it into bytes
                try {
                    CharacterEncoder udapt = new CharacterEncoder();
                    Reader clobR = ((Clob) value).getCharacterStream();
                    long clobLen = ((Clob) value).length();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    udapt.encode(clobR, clobLen, baos);
                    is = new ByteArrayInputStream(baos.toByteArray());
                } catch (SforceException se) {
                    throw errors.wrapException(se);
                }
                break;
            case TYPE_BLOB:
                // binary data is returned as is
                is = ((Blob) value).getBinaryStream();
                break;
            case TYPE_BINARY_STREAM:
                // InputStream passed in is returned as is
                is = (InputStream) value;
                break;
            case TYPE_STRING:
                // string is encoded with the platform default charset
                is = new ByteArrayInputStream(((String) value).getBytes());
                break;
            case TYPE_OUTPUT_STREAM:
                // contents of the ByteArrayOutputStream
                byte[] osContent = ((ByteArrayOutputStream) value).toByteArray();
                is = new ByteArrayInputStream(osContent);
                break;
            case TYPE_WRITER:
                // contents of the CharArrayWriter
                byte[] wContent = ((CharArrayWriter) value).toString()
                        .getBytes();
                is = new ByteArrayInputStream(wContent);
                break;
            case TYPE_STREAM_RESULT:
                // StreamResult is backed by a ByteArrayOutputStream
                byte[] srContent = ((ByteArrayOutputStream) ((StreamResult) value).getOutputStream()).toByteArray();
                is = new ByteArrayInputStream(srContent);
                break;    
            case TYPE_DOM_RESULT:
                try {
                    if (scratch == null) {
                        scratch = new ByteStore();
                    } else {
                        try {
                            scratch.clear();
                        } catch (SforceException se) {}
                    }
                    Source domSource = new DOMSource(((DOMResult) value).getNode());
                    TransformerFactory factory = TransformerFactory.newInstance();
                    Transformer transformer = factory.newTransformer();
                    transformer.transform(domSource, new javax.xml.transform.stream.StreamResult(
                            new OutputStreamWriter(scratch.getOutputStream())));
                    is = scratch.getInputStream();
                } catch (Exception e) {
                    throw new SQLException("DOM Transformation error: " + e.getMessage());
                }
                break;
            case TYPE_SAX_RESULT:
                // data collected by the BufferedSAXResult
                is = ((BufferedSAXResult) value).getInputStream();
                break;
            case TYPE_STAX_RESULT:
                // StAX is backed by the scratch ByteStore
                is = scratch.getInputStream();
                break;
            default:
                // this should not happen
                throw new SQLException("Invalid SQLXML object.  Data type is "
                        + type);
        }

        readable = false;
        return is;
    }

    /**
     * Public method to handle the {@link SQLXML#getBinaryStream()} call.
     * 
     * Applications will call this when they need the underlying data as a
     * binary stream
     * 
     * @see java.sql.SQLXML#getBinaryStream()
     */
    public InputStream getBinaryStream() throws SQLException {
        checkReadable();
        return openInputStream();
    }

    /**
     * method to translate the data represented by this SQLXML object into a
     * suitable Reader for JAXP to read it
     * 
     * @return Reader to the data represented by this SQLXML object
     */
    final Reader openReader() throws SQLException {
        if (freed)
            throw errors.createException(6149);

        Reader r = null;

        switch (type) {
            case TYPE_EMPTY:
                break;
            case TYPE_CLOB:
                // open a character stream
                r = ((Clob) value).getCharacterStream();
                break;
            case TYPE_BLOB:
                // wrap the binary data in a reader
                r = new ByteStreamReader(((Blob) value).getBinaryStream());
                break;
            case TYPE_BINARY_STREAM:
                // decode the InputStream passed in
                try {
                    CharacterDecoder udapt = new CharacterDecoder();
                    udapt.initialize();
                    r = udapt.createReader((InputStream) value);
                } catch (SforceException se) {
                    throw errors.wrapException(se);
                }
                break;
            case TYPE_STRING:
                r = new StringReader((String) value);
                break;
            case TYPE_OUTPUT_STREAM:
                // contents of the ByteArrayOutputStream
                r = new StringReader(((OutputStream) value).toString());
                break;
            case TYPE_WRITER:
                // contents of the CharArrayWriter
                r = new CharArrayReader(((CharArrayWriter) value).toCharArray());
                break;
            case TYPE_STREAM_RESULT:
                // StreamResult is based on a ByteArrayOutputStream
                ByteArrayOutputStream baos = (ByteArrayOutputStream) ((StreamResult) value)
                        .getOutputStream();
                r = new StringReader(baos.toString());
                break;
            case TYPE_DOM_RESULT:
                try {
                    if (scratch == null) {
                        scratch = new ByteStore();
                    } else {
                        try {
                            scratch.clear();
                        } catch (SforceException e) {
                        }
                    }
                    Source domSource = new DOMSource(((DOMResult) value).getNode());
                    TransformerFactory factory = TransformerFactory.newInstance();
                    Transformer transformer = factory.newTransformer();
                    transformer.transform(domSource, new javax.xml.transform.stream.StreamResult(
                            new OutputStreamWriter(scratch.getOutputStream())));
                    r = new ByteStreamReader(scratch.getInputStream());
                    break;
                } catch (Exception e) {
                    throw new SQLException("DOM Transformation error: " + e.getMessage());
                }
            case TYPE_SAX_RESULT:
                // data collected by the BufferedSAXResult
                r = new ByteStreamReader(((BufferedSAXResult) value).getInputStream());
                break;
            case TYPE_STAX_RESULT:
                // StAX is backed by the scratch ByteStore
                r = new ByteStreamReader(scratch.getInputStream());
                break;
            default:
                // this should not happen
                throw new SQLException("Invalid SQLXML object.  Data type is " + type);
        }

        readable = false;
        return r;
    }

    /**
     * Public method to handle the {@link SQLXML#getCharacterStream()} call.
     * 
     * Applications will call this when they need the underlying data as a
     * character stream
     * 
     * @return
     * @throws SQLException
     * @see java.sql.SQLXML#getCharacterStream()
     */
    public Reader getCharacterStream() throws SQLException {
        // check that the state is OK to read data
        checkReadable();

        return openReader();
    }

    /**
     * method to read all of the characters represented by this SQLXML data
     * object
     * 
     * @return String with all of the character represented by this SQLXML
     *  object.
     * @throws SQLException
     */
    final String readString() throws SQLException {
        String serializedValue = null;
        switch (type) {
            case TYPE_CLOB:
                // read all of the data
                Reader clobR = ((Clob) value).getCharacterStream();
                serializedValue = readAll(clobR);
                break;
            case TYPE_BLOB:
                // blob reads the binary data
            case TYPE_BINARY_STREAM:
                Reader r = openReader();
                serializedValue = readAll(r);
                break;
            case TYPE_STRING:
                serializedValue = (String) value;
                break;
            case TYPE_OUTPUT_STREAM:
                serializedValue = ((OutputStream) value).toString();
                break;
            case TYPE_WRITER:
                serializedValue = ((CharArrayWriter) value).toString();
                break;
            case TYPE_STREAM_RESULT:
                // read all of the data
                serializedValue = ((StreamResult) value)
                        .getOutputStream().toString();
                break;
            case TYPE_DOM_RESULT:
                Node dom = ((DOMResult) value).getNode(); 
                if (dom instanceof Document) {
                    DOMImplementation domImpl = ((Document)dom).getImplementation();
                    if (domImpl instanceof DOMImplementationLS) {
                        DOMImplementationLS domImplLS = (DOMImplementationLS)domImpl;
                        LSSerializer serializer = domImplLS.createLSSerializer();
                        serializedValue = serializer.writeToString(dom);
                    }
                }
                break; 
            case TYPE_SAX_RESULT:
                // read all of the data
                Reader saxR = new ByteStreamReader(((BufferedSAXResult) value).getInputStream());
                serializedValue = readAll(saxR);
                break;
            case TYPE_STAX_RESULT:
                // read all of the data
                Reader sr = new ByteStreamReader(scratch.getInputStream());
                serializedValue = readAll(sr);
                break;
            default:
                // this should not happen, it is a bug in the code
                throw new SQLException("Invalid SQLXML object.  Data type is "
                        + type);
        }

        // don't allow a second time through
        readable = false;

        return serializedValue;
    }

    /**
     * Public method to handle the {@link SQLXML#getString()} call.
     * 
     * Applications will call this when they need the underlying data as a 
     * String
     * 
     * @see java.sql.SQLXML#getString()
     */
    public String getString() throws SQLException {
        checkReadable();

        return readString();
    }

    /**
     * method to read all the characters of the Reader
     * 
     * @return String containing all the characters read from
     * @throws SQLException
     */
    private final String readAll(Reader r) throws SQLException {
        // time to read the stream until it hits EOF
        char[] buffer = new char[BUFFER_SIZE];
        StringBuilder sb = new StringBuilder();
        int read = 0;
        try {
            while ((read = r.read(buffer)) >= 0) {
                sb.append(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new SQLException("Error getting string value: " + e);
        }

        return sb.toString();
    }

    /**
     * Public method to handle the {@link SQLXML#getSource(Class)} call.
     * Applications will call this when they need to use JAXP to read the
     * underlying data
     * 
     * @param sourceClass - Class of the required Source (or more precisely a
     *  subclass of Source)
     * @return The source created for the given class
     * @throws SQLException if the source class being asked for is not supported
     *  or other SQL errors.
     * @see java.sql.SQLXML#getSource(Class)
     */
    public <T extends Source> T getSource(Class<T> sourceClass)
            throws SQLException {
        checkReadable();
        T s = null;
        if (sourceClass == StreamSource.class) {
            s = sourceClass.cast(createStreamSource());
        } else if (sourceClass == DOMSource.class) {
            s = sourceClass.cast(createDOMSource());
        } else if (sourceClass == SAXSource.class) {
            s = sourceClass.cast(createSAXSource());
        } else if (sourceClass == StAXSource.class) {
            s = sourceClass.cast(createStAXSource());
        } else {
            throw new SQLException("Specified source (" + sourceClass
                    + ") is not supported");
        }
        readable = false;
        return s;
    }

    /**
     * method to create a {@link javax.xml.transform.stream.StreamSource} object
     * based on this object's data.
     * 
     * @return StreamSource suitable to JAXP to process
     */
    private final StreamSource createStreamSource() throws SQLException {
        Source s = null;

        switch (type) {
            case TYPE_CLOB:
                // open as a character stream
                s = new StreamSource(((Clob) value).getCharacterStream());
                break;
            case TYPE_BLOB:
            case TYPE_BINARY_STREAM:
                Reader r = openReader();
                s = new StreamSource(r);
                break;
            case TYPE_STRING:
                StringReader sr = new StringReader((String) value);
                s = new StreamSource(sr);
                break;
            case TYPE_OUTPUT_STREAM:
            case TYPE_WRITER:
                s = new StreamSource(openReader());
                break;
            default:
                // this should not happen, it is a bug in the code
                throw new SQLException("Invalid SQLXML object.  Data type is " + type);
        }

        return (StreamSource) s;
    }

    /**
     * method to create a {@link javax.xml.transform.dom.DOMSource} object based
     * on this object's data.
     * 
     * @return DOMSource suitable to JAXP to process
     */
    private final DOMSource createDOMSource() throws SQLException {
        DocumentBuilderFactory dFactory = null;
        DocumentBuilder dBuilder = null;
        Document document = null;

        // it is easier to create a SAXSource and then use a DOMBuilder to fill
        // in the DOM Document
        try {
            // now that we have the SAXSource, create the DOM Document, then
            // DOMSource
            dFactory = DocumentBuilderFactory.newInstance();
            // external entities are not resolved
            dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dBuilder = dFactory.newDocumentBuilder();
            document = (Document) dBuilder
                    .parse(createSAXSource().getInputSource());
            return new DOMSource(document);
        } catch (Exception e) {
            throw new SQLException("Error creating DOM Source: " + e);
        }
    }

    /**
     * method to create a {@link javax.xml.transform.sax.SAXSource} object based
     * on this object's data suitable for reading into JAXP.
     * 
     * @return SAXSource for this object
     */
    private final SAXSource createSAXSource() throws SQLException {
        SAXParserFactory saxFactory = null;
        SAXParser sParser = null;
        XMLReader xmlReader = null;
        InputSource s = null;

        try {
            // create the SAXSource
            saxFactory = SAXParserFactory.newInstance();
            // external entities are not resolved
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sParser = saxFactory.newSAXParser();
            xmlReader = sParser.getXMLReader();

            switch (type) {
                case TYPE_CLOB:
                    s = new InputSource(((Clob) value).getCharacterStream());
                    break;
                case TYPE_BLOB:
                case TYPE_BINARY_STREAM:
                    Reader r = openReader();
                    s = new InputSource(r);
                    break;
                case TYPE_STRING:
                    StringReader sr = new StringReader((String) value);
                    s = new InputSource(sr);
                    break;
                case TYPE_OUTPUT_STREAM:
                case TYPE_WRITER:
                    s = new InputSource(openReader());
                    break;
                default:
                    // this should not happen, it is a bug in the code
                    throw new SQLException("Invalid SQLXML object.  Data type is " + type);
            }
            return new SAXSource(xmlReader, s);
        } catch (Exception e) {
            throw new SQLException("Error creating DOM Source: " + e);
        }
    }

    /**
     * method to create a {@link javax.xml.transform.stax.StAXSource} object
     * based on this object's data suitable for reading into JAXP
     * 
     * @return StAXSource for this object
     */
    private final StAXSource createStAXSource() throws SQLException {
        XMLStreamReader r = null;
        XMLInputFactory factory = null;

        try {
            factory = XMLInputFactory.newInstance();
            // external entities are not resolved
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

            switch (type) {
                case TYPE_CLOB:
                    r = factory.createXMLStreamReader(((Clob) value)
                            .getCharacterStream());
                    break;
                case TYPE_BLOB:
                case TYPE_BINARY_STREAM:
                    r = factory.createXMLStreamReader(openReader());
                    break;
                case TYPE_STRING:
                    StringReader sr = new StringReader((String) value);
                    r = factory.createXMLStreamReader(sr);
                    break;
                case TYPE_OUTPUT_STREAM:
                case TYPE_WRITER:
                    r = factory.createXMLStreamReader(openReader());
                    break;
                case TYPE_STREAM_RESULT:
                case TYPE_DOM_RESULT:
                case TYPE_SAX_RESULT:
                case TYPE_STAX_RESULT:
                    // no reader is created for result-backed data
                    break;
                default:
                    // this should not happen, it is a bug in the code
                    throw new SQLException("Invalid SQLXML object.  Data type is "
                                    + type);
            }
            return new StAXSource(r);
        } catch (Exception e) {
            throw new SQLException("Error creating DOM Source: " + e);
        }
    }

    /**
     * Method to create an OutputStream object to set the data for this SQLXML
     * object.
     * 
     * @return OutputStream for this data object
     */
    public OutputStream setBinaryStream() throws SQLException {
        checkWritable();
        // set the value and type
        value = new ByteArrayOutputStream();
        type = TYPE_OUTPUT_STREAM;

        writable = false;

        return (OutputStream) value;
    }

    /**
     * Method to create a Writer for this object to manipulate the data.
     * 
     * @return Writer initialized to this
     */
    public Writer setCharacterStream() throws SQLException {
        checkWritable();

        value = new CharArrayWriter();
        type = TYPE_WRITER;

        writable = false;

        return (Writer) value;
    }

    /**
     * Method to set the data for this object to be the String passed in.
     * 
     * @param string - xml String that will be used to set the value of this
     *  object.
     */
    public void setString(String string) throws SQLException {
        checkWritable();

        value = string;
        type = TYPE_STRING;

        writable = false;
    }

    /**
     * Set the result type to one of the defined SQLXML values
     * @param resultClass The JAXP result class to be used for this object
     * @return Result subclass object that is used to fill in the data
     */
    public <T extends Result> T setResult(Class<T> resultClass) throws SQLException {
        checkWritable();

        // create the specified type
        T r = null;
        if (resultClass == StreamResult.class) {
            r = resultClass.cast(createStreamResult());
        } else if (resultClass == DOMResult.class) {
            r = resultClass.cast(createDOMResult());
        } else if (resultClass == SAXResult.class) {
            r = resultClass.cast(createSAXResult());
        } else if (resultClass == StAXResult.class) {
            r = resultClass.cast(createStAXResult());
        } else {
            throw new SQLException("Specified result (" + resultClass
                    + ") is not supported");
        }

        writable = false;
        return r;
    }

    /**
     * method to create a StreamResult object that can be passed in to a SQLXML
     * object to fill in the data
     * 
     * @return StreamResult to be used to fill in the data from a transformation
     */
    private final StreamResult createStreamResult() {
        value = new StreamResult(new ByteArrayOutputStream());
        type = TYPE_STREAM_RESULT;
        return (StreamResult) this.value;
    }

    /**
     * method to create a DOM Result object to be passed in to a SQLXML object
     * to fill in the data
     * 
     * @return DOMResult node that is referenced by the DOMResult returned will
     *  be the document node of an empty document.
     */
    private final DOMResult createDOMResult() {
        value = new DOMResult();
        type = TYPE_DOM_RESULT;
        return (DOMResult) value;
    }

    /**
     * method to create a SAXResult object to be passed in to a SQLXML object to
     * fill in the data
     * 
     * @return SAXResult object that can be filled in the populated XML content
     */
    private final SAXResult createSAXResult() {
        value = new BufferedSAXResult();
        type = TYPE_SAX_RESULT;
        return (SAXResult) value;
    }

    /**
     * method to create a StAXResult to be used to fill in the data for the
     * SQLXML object.
     * 
     * @return StAXResult writing into the scratch ByteStore
     * @throws SQLException if there is a problem creation the StAXResult object
     */
    private final StAXResult createStAXResult() throws SQLException {
        if (scratch == null) {
            scratch = new ByteStore();
        } else {
            try {
                scratch.clear();
            } catch (SforceException e) {}
        }

        OutputStream os = scratch.getOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(os);
        try {
            value = new StAXResult(XMLOutputFactory.newInstance()
                    .createXMLStreamWriter(writer));
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
        type = TYPE_STAX_RESULT;
        return (StAXResult) value;
    }
}
