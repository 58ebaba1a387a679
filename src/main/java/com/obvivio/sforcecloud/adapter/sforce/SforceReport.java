/*
 * Turns an XML report listing into SforceReport table definitions and prepares their parameters.
 * parseReports walks the document and hands each result element to readReports. readReports reads
 * each report element through readReport, drops excluded reports and makes the remaining names
 * unique within that result. A report's name is built from its folder and name attributes via
 * appendIdentifier, while its id, URL, description and public flag come from child elements.
 * Later, initParameters names and types the parameters, builds a choices hint for each and stores
 * them as the table's columns; getParameters can return these together with the separately set
 * parameter array.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;

/**
 * Specialized object for saving report metadata for userdefined reports from SalesForce.
 */

class SforceReport extends com.obvivio.sforcecloud.adapter.metadata.TableDefinition
{
    static String revision = "$Revision: #2 $";
    /*
     * Element Names
     */
    private static final String RESULT_TAG = "result";
    private static final String REPORT_TAG = "report";
    private static final String ID_TAG = "id";
    private static final String URL_TAG = "url";
    private static final String IS_PUBLIC_TAG = "isPublic";
    private static final String DESCRIPTION_TAG = "description";
    /**
     * Append ellipsis if list of choices gets too long. 
     */
    private static final String ELLIPSIS = ", ...";
    /**
     * Maximum length of constructed choices string.
     */
    private static final int MAX_CHOICES_LENGTH = 255-ELLIPSIS.length();
    /**
     * Read from the id, url and isPublic child elements in readReport; reportUrl also decides
     * isExcluded and needsParameters.
     */
    private String reportId;
    private String reportUrl;
    private boolean publicReport;
    /**
     * Kept apart from the columns set by initParameters; getParameters places this array first and
     * the columns after it.
     */
    private SforceReportParameter[] parameters;
    private String category;

    /**
     * Parses document returned by asynchronous query into report descriptions.
     *
     * @param stream the stream containing the XML document
     *
     * @param error the SalesForce error mapper
     *
     * @return list of reports
     *
     * @throws AdapterException if error encountered parsing list
     */

    static ArrayList<SforceReport> parseReports(
        InputStream stream,
        SforceErrorMapper error) throws com.obvivio.sforcecloud.error.AdapterException
    {
        ArrayList<SforceReport> reports = new ArrayList<SforceReport>();
        XMLInputFactory factory = com.obvivio.sforcecloud.adapter.Statement2.newXmlInputFactory();
        try
        {
            // The stream is decoded as UTF-8.
            XMLStreamReader reader = factory.createXMLStreamReader(stream, "UTF-8");
            int event = reader.next();
            for (; event != XMLStreamConstants.END_DOCUMENT; event = reader.next())
            {
                // Every element seen at this level is checked with requireStartElement to be a
                // result element. readReports then consumes it up to its end tag, so nested report
                // elements never reach this loop.
                if (event == XMLStreamConstants.START_ELEMENT)
                {
                    requireStartElement(reader, RESULT_TAG);
                    readReports(reader, reports, error);
                }
            }
            reader.close();
        }
        catch (XMLStreamException exc)
        {
            throw com.obvivio.sforcecloud.adapter.ErrorBuilder.wrapXmlException(exc);
        }
        return reports;
    }

    static void readReports(
        XMLStreamReader reader,
        ArrayList<SforceReport> reports,
        SforceErrorMapper error) throws XMLStreamException, com.obvivio.sforcecloud.error.AdapterException
    {
        // The loop ends at the first END_ELEMENT seen at this level, which is the closing result
        // tag, because readReport consumes each report's own end tag.
        int event = reader.next();
        HashSet<String> names = new HashSet<String>();

        for (; event != XMLStreamConstants.END_ELEMENT; event = reader.next())
        {
            if (event == XMLStreamConstants.START_ELEMENT)
            {
                requireStartElement(reader, REPORT_TAG);
                SforceReport ss = new SforceReport();
                ss.readReport(reader);
                if (ss.isExcluded())
                {
                    if (error.logger.isLoggable(Level.FINEST))
                    {
                        error.logger.finest("Discarding: " + ss);
                    }
                }
                else
                {
                    String name = ss.getName();
                    int suffix  = 0;
                    // Duplicates are renamed from the original name plus a counter. Example: a
                    // third report named SALES_PIPELINE tries SALES_PIPELINE1, finds it taken by
                    // the second, and becomes SALES_PIPELINE2. Excluded reports never enter names,
                    // so they cannot force a rename.
                    for (; names.contains(name); name = ss.getName() + ++suffix);
                    if (suffix != 0)
                    {
                        ss.setName(name);
                    }
                    names.add(name);
                    reports.add(ss);
                }
            }
            else if (event == XMLStreamConstants.CHARACTERS)
            {
                // Whitespace between report elements is ignored; any other text inside result is
                // raised as a report-list error carrying that text.
                String value = reader.getText().trim();
                if (value.length() > 0)
                {
                    throw error.reportListError(value);
                }
            }
        }
    }

    final void readReport(XMLStreamReader reader) throws XMLStreamException
    {
        int event;
        String name;
        StringBuilder id = new StringBuilder();
        // Example: foldername "Campaign Reports" and name "Campaign Leads" give
        // CAMPAIGN_REPORTS_CAMPAIGN_LEADS, one of the names isExcluded drops. With no folder the
        // name alone is used, and with neither attribute the name is empty.
        String folder = reader.getAttributeValue(null, "foldername");

        if (folder != null)
        {
            appendIdentifier(id, folder);
            id.append('_');
        }

        name = reader.getAttributeValue(null, "name");

        if (name != null)
        {
            appendIdentifier(id, name);
        }

        this.name = id.toString();

        event = reader.next();

        // getElementText leaves the reader on each recognised child's end tag, which the next call
        // to next moves past, so those end tags do not stop this loop.
        for(; event != XMLStreamConstants.END_ELEMENT; event = reader.next())
        {
            if(event == XMLStreamConstants.START_ELEMENT)
            {
                String tag = reader.getLocalName();
                if (tag.compareTo(ID_TAG) == 0)
                {
                    this.reportId = reader.getElementText();
                }
                else if (tag.compareTo(URL_TAG) == 0)
                {
                    this.reportUrl = reader.getElementText();
                }
                else if (tag.compareTo(DESCRIPTION_TAG) == 0)
                {
                    super.description = reader.getElementText();
                }
                else if (tag.compareTo(IS_PUBLIC_TAG) == 0)
                {
                    this.publicReport = Boolean.parseBoolean(reader.getElementText());
                }
            }
        }
    }

    final void setName(String name)
    {
        this.name = name;
    }

    final String getReportId()
        {
            return this.reportId;
        }

    final String getReportUrl()
        {
            return this.reportUrl;
        }

    final boolean isPublicReport()
        {
            return this.publicReport;
        }

    /**
     * A report is excluded when its built name is one of the listed campaign report names or its
     * URL contains edit=yes.
     */
    final boolean isExcluded()
        {
            if(this.name.equals("CAMPAIGN_REPORTS_CAMPAIGN_CALL_DOWN_REPORT") ||
               this.name.equals("CAMPAIGN_REPORTS_CAMPAIGN_CONTACTS") ||
               this.name.equals("CAMPAIGN_REPORTS_CAMPAIGN_LEADS") ||
               this.name.equals("CAMPAIGN_REPORTS_CAMPAIGN_MEMBER_ANALYSIS_REPORT") ||
               this.name.equals("CAMPAIGN_REPORTS_CAMPAIGN_ROI_ANALYSIS_REPORT") ||
               this.name.equals("CAMPAIGN_REPORTS_CAMPAIGN_MEMBER_REPORT") ||
               this.name.equals("CAMPAIGN_REPORTS_CAMPAIGNS_WITH_INFLUENCED_OPPORTUNITIES"))
            {
                return true;
            }

            if(this.reportUrl != null && this.reportUrl.indexOf("edit=yes") != -1)
            {
                return true;
            }

            return false;
        }

    /**
     * Since isExcluded already drops URLs containing edit=yes, a report kept by readReports can
     * need parameters here only through paramform=yes.
     */
    final boolean needsParameters()
        {
            if(this.reportUrl != null)
            {
                if(this.reportUrl.indexOf("edit=yes") != -1 || this.reportUrl.indexOf("paramform=yes") != -1)
                {
                    return true;
                }
            }

            return false;
        }

    /**
     * Uppercases name and appends only characters valid in a Java identifier, turning whitespace
     * into underscores. While the builder is still empty, a character is kept only if it can start
     * an identifier, so "1st Quarter" gives ST_QUARTER. The empty check covers the whole builder,
     * so a folder prefix already present lets the name start with any identifier part.
     */
    private static void appendIdentifier( StringBuilder id, String name )
    {
        name = name.toUpperCase();
        int size = name.length();
        for( int i=0; i < size; i++ )
            {
                char c = name.charAt( i );
                if( id.length() == 0 )
                    {
                        if( Character.isJavaIdentifierStart(c) )
                            id.append(c);
                    }
                else
                    {
                        if( Character.isJavaIdentifierPart(c) )
                            id.append(c);
                        else if( Character.isWhitespace(c) )
                            id.append('_');
                    }
            }
    }

    /**
     * Multi-line dump used in the FINEST log message when a report is discarded; fields that are
     * null print as null.
     */
    @Override
    public String toString()
        {
            StringBuilder buffer = new StringBuilder(200);
            buffer.append("\n");
            buffer.append("Name:        ");
            buffer.append(this.name);
            buffer.append("\n");
            buffer.append("Id:          ");
            buffer.append(this.reportId);
            buffer.append("\n");
            buffer.append("URL:         ");
            buffer.append(this.reportUrl);
            buffer.append("\n");
            buffer.append("Description: ");
            buffer.append(super.description);
            buffer.append("\n");
            buffer.append("Public:      ");
            buffer.append(this.publicReport);
            buffer.append("\n");

            return buffer.toString();
        }

    /**
     * Each parameter's name is derived from its value via appendIdentifier and made unique with
     * incrementSuffix. temp is cleared after each use because appendIdentifier treats an empty
     * builder as the start of an identifier.
     */
    final void initParameters(SforceReportParameter[] parameters)
    {
        StringBuilder temp = new StringBuilder(50);
        HashSet<String> names = new HashSet<String>();

        for (int i = 0; i < parameters.length; i++)
        {
            SforceReportParameter param = parameters[i];
            appendIdentifier(temp, param.getValue());
            String name = temp.toString();
            for (; names.contains(name); name = SforceReportParameter.incrementSuffix(name));
            names.add(name);
            param.setName(name);
            temp.setLength(0);
            // Type codes passed to setType: date parameters differ from the rest
            int type = 21;
            if (name.equals("START_DATE") || name.equals("END_DATE") || name.equals("CREATED_SINCE"))
            {
                type = 7;
            }
            param.setType(type);

            // getJdbcType is used here as the number of choices, and each choice is read with
            // toSqlTypeName. A count of 0 or less leaves the hint unset.
            int count = param.getJdbcType();
            if (count > 0)
            {
                temp.append("Choices: ");
                for (int j = 0; j < count; j++)
                {
                    String nam = param.toSqlTypeName(j);
                    // MAX_CHOICES_LENGTH is 255 - 5 = 250, and the check counts the text so far
                    // plus the next choice but not its ", " separator. Example: choices A and B
                    // give "Choices: A, B". Once the next choice would pass 250 characters, ",
                    // ..." is appended and the remaining choices are dropped.
                    if (nam.length() + temp.length() > MAX_CHOICES_LENGTH)
                    {
                        temp.append(ELLIPSIS);
                        break;
                    }
                    if (j != 0)
                    {
                        temp.append(", ");
                    }
                    temp.append(nam);
                }
                param.setHint(temp.toString());
                temp.setLength(0);
            }
        }

        // The renamed and typed parameters become the table's columns, which getParameters appends
        // after the parameters array.
        super.setColumns(parameters);
    }

    final void setParameters(SforceReportParameter[] parameters)
        {
            this.parameters = parameters;
        }

    /**
     * With fullList false, the stored array itself is returned. With fullList true, a new array
     * holds the stored parameters followed by every column, each cast to SforceReportParameter.
     * That path therefore needs setParameters to have been called first and the columns to be
     * parameters, such as those passed to initParameters.
     */
    final SforceReportParameter[] getParameters(boolean fullList)
    {
        SforceReportParameter[] _parameters = this.parameters;

        if (fullList)
        {
            _parameters = new SforceReportParameter[this.parameters.length + getColumnCount()];

            for (int i = 0; i < this.parameters.length; i++)
            {
                _parameters[i] = this.parameters[i];
            }
            for (int i = 0; i < getColumnCount(); i++)
            {
                _parameters[i + this.parameters.length] = (SforceReportParameter) getColumn(i);
            }
        }
        return _parameters;
    }

    final void setCategory(String category)
        {
            this.category = category;
        }

    final String getCategory()
        {
            return this.category;
        }
}
