/*
 * Parses partner API query and retrieve responses from the SOAP body with a StAX reader, building
 * QueryResult and SObject objects. It runs in the unmarshal phase, after URI mapping and before
 * the doc-literal interceptor. handleMessage picks the parse from the first message part's name
 * and stores the result as the message's List content. Field values are decoded through each
 * column's codec, looked up in the metadata set by setTypeRegistry, and fall back to plain
 * strings. Text is gathered in a char buffer and, when it overflows, a string builder; both are
 * instance state shared by every parse made through this interceptor.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import org.apache.cxf.interceptor.AbstractInDatabindingInterceptor;
import org.apache.cxf.interceptor.DocLiteralInInterceptor;
import org.apache.cxf.interceptor.URIMappingInterceptor;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageContentsList;
import org.apache.cxf.service.model.MessageInfo;
import org.apache.cxf.service.model.MessagePartInfo;
import org.apache.cxf.staxutils.DepthXMLStreamReader;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class QueryResultInterceptor extends AbstractInDatabindingInterceptor {
    static final String xsiNamespace = "http://www.w3.org/2001/XMLSchema-instance";
    static final String sobjectNamespace = "urn:sobject.partner.soap.sforce.com";
    static final String partnerNamespace = "urn:partner.soap.sforce.com";
    static final String resultElement = "result";
    static final String doneElement = "done";
    static final String queryLocatorElement = "queryLocator";
    static final String recordsElement = "records";
    static final String idElement = "Id";
    static final String typeAttribute = "type";
    static final String sizeElement = "size";
    static final String typeElement = "type";
    static final String nilAttribute = "nil";
    static final String queryResultType = "QueryResult";
    static final String sObjectType = "sf:sObject";
    static final String xsdPrefix = "xsd:";
    static final String dateTimeType = "dateTime";
    /**
     * Holds text that outgrew charBuffer; readString takes its content and then empties and trims
     * it.
     */
    private StringBuilder textBuffer = new StringBuilder();
    /**
     * readTextInto replaces it with a larger array when a single text chunk is longer than it, and
     * field codecs read their text into it too.
     */
    private char[] charBuffer = new char[32768];
    /**
     * Must be set before any records are read, because readSObject calls findTable on it.
     */
    SforceMetaSchema typeMapper;

    public QueryResultInterceptor() {
        super("unmarshal");
        this.addAfter(URIMappingInterceptor.class.getName());
        this.addBefore(DocLiteralInInterceptor.class.getName());
    }

    final void setTypeRegistry(SforceMetaSchema typeMapper) {
        this.typeMapper = typeMapper;
    }

    /**
     * Only query, queryMore, queryAll and retrieve responses are handled; any other operation
     * passes through unchanged.
     */
    public void handleMessage(Message message) {
        DepthXMLStreamReader reader;
        MessageInfo messageInfo = this.getMessageInfo(message, message.getExchange().getBindingOperationInfo(), true);
        MessagePartInfo part = (MessagePartInfo)messageInfo.getMessageParts().get(0);
        String name = part.getConcreteName().getLocalPart();
        if (name.equals("queryResponse") || name.equals("queryMoreResponse") || name.equals("queryAllResponse")) {
            reader = this.getXMLStreamReader(message);
            this.getDataReader(message);
            MessageContentsList contents = new MessageContentsList();
            QueryResult result = this.readQueryResult(reader);
            contents.put(part, result);
            message.setContent(List.class, contents);
        } else if (name.equals("retrieveResponse")) {
            reader = this.getXMLStreamReader(message);
            this.getDataReader(message);
            MessageContentsList contents = new MessageContentsList();
            List<SObject> records = this.readRetrieveResult(reader);
            contents.put((MessagePartInfo)messageInfo.getMessageParts().get(0), records);
            message.setContent(List.class, contents);
        }
    }

    /**
     * Reads each result child of the response wrapper until the wrapper's end tag; it returns the
     * last result read, or null when there is none.
     */
    private final QueryResult readQueryResult(DepthXMLStreamReader reader) {
        QueryResult result = null;
        try {
            int event = reader.next();
            while (event != 2) {
                reader.require(1, "urn:partner.soap.sforce.com", "result");
                result = this.readResult(reader);
                event = reader.next();
            }
        }
        catch (XMLStreamException e) {
            throw new RuntimeException("Couldn't parse stream.", e);
        }
        return result;
    }

    /**
     * Adds one SObject for each non-nil result. A nil result is passed over by stepping once more
     * to its end tag, so it adds no entry, not even a null.
     */
    private final List<SObject> readRetrieveResult(DepthXMLStreamReader reader) {
        ArrayList<SObject> records = new ArrayList<SObject>();
        try {
            int event = reader.next();
            while (event != 2) {
                reader.require(1, "urn:partner.soap.sforce.com", "result");
                String nil = reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
                boolean isNil = nil != null && nil.equals("true");
                if (!isNil) {
                    records.add(this.readSObject(reader));
                } else {
                    reader.next();
                }
                event = reader.next();
            }
        }
        catch (XMLStreamException e) {
            throw new RuntimeException("Couldn't parse stream.", e);
        }
        return records;
    }

    /**
     * Expects done and then queryLocator as the first two children, then records and size
     * elements. done is true unless its text starts with 'f', so empty or nil text counts as done.
     * A nil queryLocator yields null.
     */
    private final QueryResult readResult(DepthXMLStreamReader reader) throws XMLStreamException {
        QueryResult result = new QueryResult();
        int event = reader.next();
        reader.require(1, "urn:partner.soap.sforce.com", "done");
        int length = this.readTextInto(reader);
        result.setDone(length <= 0 || this.charBuffer[0] != 'f');
        event = reader.next();
        reader.require(1, "urn:partner.soap.sforce.com", "queryLocator");
        String text = this.readString(reader);
        result.setQueryLocator(text);
        List<SObject> records = result.getRecords();
        event = reader.next();
        while (event != 2) {
            String localName = reader.getLocalName();
            if (localName.equals("records")) {
                records.add(this.readSObject(reader));
            } else if (localName.equals("size")) {
                text = this.readString(reader);
                result.setSize(Integer.parseInt(text));
            }
            event = reader.next();
        }
        return result;
    }

    /**
     * Expects type and Id as the first two children in the sobject namespace, then one element per
     * field. Each field becomes a value appended to getAny in document order.
     */
    private final SObject readSObject(DepthXMLStreamReader reader) throws XMLStreamException {
        SObject object = new SObject();
        reader.next();
        reader.require(1, "urn:sobject.partner.soap.sforce.com", "type");
        String typeName = this.readString(reader);
        object.setType(typeName);
        // Metadata may be missing for a type name, and then every scalar field is read with the
        // string codec.
        SforceObjectMetadata metadata = (SforceObjectMetadata)this.typeMapper.findTable(typeName);
        reader.next();
        reader.require(1, "urn:sobject.partner.soap.sforce.com", "Id");
        String id = this.readString(reader);
        // A nil Id leaves the object's id unset.
        if (id != null) {
            object.setId(id);
        }
        int event = reader.next();
        List fields = object.getAny();
        while (event != 2) {
            SforceColumn field;
            if (event != 1) throw new XMLStreamException("Unexpected parser state processing SObject: " + typeName + ":" + id);
            String xsiType = reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type");
            // Fields with no xsi:type or an xsd: type are scalars and use the column's codec when
            // the field is known, otherwise the string codec. dateTime values go through the
            // timestamp codec and are stored as the Timestamp's string form.
            if (xsiType == null || xsiType.startsWith("xsd:")) {
                field = null;
                if (metadata != null) {
                    field = (SforceColumn)metadata.getColumnByName(reader.getLocalName());
                }
                if (xsiType == null || !xsiType.endsWith("dateTime")) {
                    ValueCodec codec;
                    if (field != null) {
                        codec = field.formatter;
                    } else {
                        codec = StringHandler.instance;
                    }
                    fields.add(codec.readValue(reader, this.charBuffer, field));
                } else {
                    Timestamp timestamp = (Timestamp)TimestampHandler.instance.readValue(reader, this.charBuffer, field);
                    fields.add(timestamp.toString());
                }
            } else if (xsiType.equals("QueryResult")) {
                fields.add(this.readResult(reader));
            } else {
                if (xsiType.equals("sf:sObject")) {
                    fields.add(this.readSObject(reader));
                    event = reader.next();
                    continue;
                }
                throw new XMLStreamException("Unexpected XSI type:" + xsiType + " processing SObject: " + typeName + ":" + id);
            }
            event = reader.next();
        }
        return object;
    }

    /**
     * Returns null for a nil element. For spilled text it takes the builder's content and then
     * empties the builder and trims its capacity, so the next element starts with an empty
     * builder.
     */
    final String readString(DepthXMLStreamReader reader) throws XMLStreamException {
        String text;
        int length = this.readTextInto(reader);
        if (length < 0) {
            if (length == -2) {
                text = this.textBuffer.toString();
                this.textBuffer.setLength(0);
                this.textBuffer.trimToSize();
                return text;
            }
            return null;
        }
        text = new String(this.charBuffer, 0, length);
        return text;
    }

    /**
     * Reads the element text into charBuffer and returns its length;
     * returns -1 for a nil element and -2 when the text was collected in textBuffer.
     */
    final int readTextInto(DepthXMLStreamReader reader) throws XMLStreamException {
        String nil = reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
        boolean isNil = nil != null && nil.equals("true");
        boolean spilled = false;
        int length = 0;
        int event = reader.next();
        // Gathers every CHARACTERS event (type 4) until the element's END_ELEMENT, since a parser
        // may split one text value into several chunks.
        while (event != 2) {
            if (event == 4) {
                int textLength = reader.getTextLength();
                int remaining = this.charBuffer.length - length;
                // When a chunk does not fit after the text so far, the text moves to textBuffer.
                // What charBuffer already held is copied there once; then each chunk is read into
                // charBuffer from index 0 and appended, with charBuffer first growing to the
                // chunk's length if needed. Because length keeps growing past the remaining space,
                // every later chunk also takes this path. With 30000 chars held and a 5000-char
                // chunk, 5000 exceeds the 2768 left, so the builder ends with 35000 chars.
                if (textLength > remaining) {
                    if (textLength > this.charBuffer.length) {
                        char[] larger = new char[textLength];
                        System.arraycopy(this.charBuffer, 0, larger, 0, this.charBuffer.length);
                        this.charBuffer = larger;
                    }
                    if (!spilled) {
                        this.textBuffer.setLength(0);
                        this.textBuffer.append(this.charBuffer, 0, length);
                        spilled = true;
                    }
                    int copied = reader.getTextCharacters(0, this.charBuffer, 0, this.charBuffer.length);
                    // This path depends on one getTextCharacters call returning the whole chunk,
                    // which ensure checks.
                    ErrorCodes.ensure(copied == textLength, "Expecting STAX parser to return entire chunk");
                    this.textBuffer.append(this.charBuffer, 0, copied);
                    length += copied;
                } else {
                    length += reader.getTextCharacters(0, this.charBuffer, length, remaining);
                }
            }
            event = reader.next();
        }
        // Nil takes precedence, so a nil element reports -1 even if text was read.
        if (isNil) {
            length = -1;
        } else if (spilled) {
            length = -2;
        }
        return length;
    }
}
