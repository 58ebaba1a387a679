/*
 * Fetches a report's parameter information with an HTTP POST and stores it on the report. The URL
 * is the base URL followed by the report's category. The body carries format=t plus one
 * key/default-value pair per parameter the report currently holds. The reply is parsed as HTML
 * with TagSoup's SAX parser into a FormHandler, whose form inputs and form-level parameters are
 * then handed back to the report.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import org.apache.commons.httpclient.methods.PostMethod;
import org.ccil.cowan.tagsoup.jaxp.SAXFactoryImpl;
import com.obvivio.sforcecloud.error.AdapterException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class ReportParameterRequest extends PostRequest
{
    static String revision = "$Revision: #1 $";

    /**
     * The report whose parameters are fetched. It hides the superclass's context field, so the
     * error factories are reached as super.context.
     */
    private final SforceReport context;

    ReportParameterRequest(SforceReport r, SforceErrorMapper err)
    {
        super(err);
        context = r;
        complete = true;
    }
    @Override
    final String getFormat()
    {
        return "GET PARAMETER INFO2";
    }
    @Override
    final String decode(String urlBase)
        throws AdapterException
    {
        // The URL is the base and the category joined as they are, so base B/ and category C give
        // B/C. A report with no category fails with the superclass context's lookup error before
        // any request is sent.
        StringBuilder buf = new StringBuilder();
        buf.append(urlBase);
        String category = context.getCategory();
        if (category == null)
            throw super.context.badLookupError();
        buf.append(category);
        return buf.toString();
    }
    @Override
    final void parseStream(InputStream stream)
        throws AdapterException
    {
        SforceReportParameter[] params = null;
        SforceReportParameter[] stuff = null;
        FormHandler FH = new FormHandler();
        // TagSoup's factory yields a SAX parser that accepts HTML that is not well-formed XML.
        SAXParserFactory factory = new SAXFactoryImpl();
        try
        {
            SAXParser parser = factory.newSAXParser();
            parser.parse(stream, FH);
            // Parameters read from the form inputs
            params = FH.getInputs();
            // Parameters of the form itself
            SforceReportParameter[] formInput = FH.getFormParams();
            // The input parameters go to initParameters first, and the form's own parameters go to
            // setParameters after them.
            context.initParameters(params);
            context.setParameters(formInput);
        }
        catch (SAXException se)
        {
            // Parse, parser-setup and read failures are all wrapped by the superclass context, so
            // callers only ever see AdapterException.
            throw super.context.wrapException(se);
        }
        catch (ParserConfigurationException se)
        {
            throw super.context.wrapException(se);
        }
        catch (IOException ioe)
        {
            throw super.context.wrapException(ioe);
        }
        
    }

    @Override
    final void configurePost(PostMethod post)
        throws AdapterException
    {
        post.setParameter("format", "t");
        // A null parameter array posts only the format field.
        SforceReportParameter[] params = context.getParameters(false);
        if (params != null)
        {
            for (int t = 0; t < params.length; t++)
            {
                SforceReportParameter rp = params[t];
                post.addParameter(rp.getKey(), rp.getDefaultValue());
            }
        }
    }
    
}
