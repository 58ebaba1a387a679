/*
 * Holds the status of one bulk-job batch, read from an XML status document. parse walks the stream
 * with StAX, checks that the root element is batchInfo and hands the reader to parseBatchInfo.
 * parseBatchInfo copies the text of each child element into the matching field. The getters then
 * expose those values. Any field whose element was absent or whose date failed to parse keeps its
 * default of null or zero, so callers should read values only after parse has returned.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.error.AdapterException;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class BatchInfo
{
    static String revision = "$Revision: #2 $";

    /**
     * Job this batch belongs to, set once at construction; parse never changes it.
     */
    private final BulkJob owner;

    private String batchId;
    private String jobId;
    private Date createdDate;
    private Date systemModstamp;
    private JobState state;
    private String stateMessage;
    private int numberRecordsProcessed;
    private int numberRecordsFailed;
    /**
     * The three processing-time values are kept as the raw element text, without any parsing.
     */
    private String totalProcessingTime;
    private String apiActiveProcessingTime;
    private String apexProcessingTime;

    BatchInfo(BulkJob job)
    {
        owner = job;
    }

    final String getBatchId()
    {
        return batchId;
    }

    final Date getCreatedDate()
    {
        return createdDate;
    }

    final Date getSystemModstamp()
    {
        return systemModstamp;
    }

    final int getNumberRecordsProcessed()
    {
        return numberRecordsProcessed;
    }

    final BulkJob getOwner()
    {
        return owner;
    }

    final String getJobId()
    {
        return jobId;
    }

    final JobState getState()
    {
        return state;
    }

    final String getStateMessage()
    {
        return stateMessage;
    }

    final int getNumberRecordsFailed()
    {
        return numberRecordsFailed;
    }

    final void parse(InputStream stream) throws AdapterException
    {
        // Creating the reader and every read can throw XMLStreamException, which the catch below
        // wraps as an AdapterException through ErrorBuilder.
        XMLInputFactory xmlInputFactory = Statement2.newXmlInputFactory();
        try
        {
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(
                    stream, "UTF-8");
            int event = reader.next();
            while (event != END_DOCUMENT)
            {
                switch (event)
                {
                // Only the root element can reach this case, because parseBatchInfo consumes
                // everything through the root's matching end tag. Any events left before
                // END_DOCUMENT are therefore not start elements. require throws if the root is not
                // named batchInfo; any namespace is accepted.
                case START_ELEMENT:
                {
                    // When this routine is called, the wrapper
                    // outer element has just been read
                    reader.require(START_ELEMENT, null, "batchInfo");
                    parseBatchInfo(reader);
                    break;
                }
                }
                event = reader.next();
            }
            reader.close();
        }
        catch (XMLStreamException e)
        {
            throw ErrorBuilder.wrapXmlException(e);
        }
    }

    private final void parseBatchInfo(XMLStreamReader reader)
            throws XMLStreamException
    {
        // A new SimpleDateFormat is made on each call, so concurrent parses share no formatter.
        // The pattern expects milliseconds and a literal Z. Text in any other shape throws
        // ParseException, which the empty catches below ignore, leaving that date field unchanged.
        DateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        // The loop stops at the first END_ELEMENT seen here, which is the close of batchInfo. Each
        // child is read with getElementText, which consumes through the child's own end tag, so
        // the loop never sees a child's END_ELEMENT. A child that contains nested elements makes
        // getElementText throw.
        int event = reader.next();
        while (event != END_ELEMENT)
        {
            switch (event)
            {
            case START_ELEMENT:
                String localName = reader.getLocalName();
                if (localName.compareTo("id") == 0)
                {
                    batchId = reader.getElementText();
                }
                else if (localName.compareTo("jobId") == 0)
                {
                    jobId = reader.getElementText();
                }
                else if (localName.compareTo("state") == 0)
                {
                    state = JobState.fromLabel(reader.getElementText());
                }
                else if (localName.compareTo("stateMessage") == 0)
                {
                    stateMessage = reader.getElementText();
                }
                else if (localName.compareTo("createdDate") == 0)
                {
                    try
                    {
                        createdDate = dateFormat.parse(reader.getElementText());
                    }
                    catch (ParseException e)
                    {
                    }
                }
                else if (localName.compareTo("systemModstamp") == 0)
                {
                    try
                    {
                        systemModstamp = dateFormat.parse(reader
                                .getElementText());
                    }
                    catch (ParseException e)
                    {
                    }
                }
                else if (localName.compareTo("numberRecordsProcessed") == 0)
                {
                    // Integer.parseInt throws an unchecked NumberFormatException on empty or
                    // non-numeric text. It is not caught here, and parse does not wrap it.
                    numberRecordsProcessed = Integer.parseInt(reader
                            .getElementText());
                }
                else if (localName.compareTo("numberRecordsFailed") == 0)
                {
                    numberRecordsFailed = Integer.parseInt(reader
                            .getElementText());
                }
                else if (localName.compareTo("totalProcessingTime") == 0)
                {
                    totalProcessingTime = reader.getElementText();
                }
                else if (localName.compareTo("apiActiveProcessingTime") == 0)
                {
                    apiActiveProcessingTime = reader.getElementText();
                }
                else if (localName.compareTo("apexProcessingTime") == 0)
                {
                    apexProcessingTime = reader.getElementText();
                }
                else
                {
                    // Unrecognised children are still read, so that their text and end tag are
                    // consumed and the loop stays in step with the element structure.
                    reader.getElementText();
                }
                break;
            }
            event = reader.next();
        }
    }
}
