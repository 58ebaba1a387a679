/*
 * Sends an XML document by POST to a bulk job endpoint and hands the reply to the BulkJob it was
 * built with. That one BulkJob supplies the job id used in the URL, parses a successful reply and
 * builds the error for a failed one, so its state decides both the endpoint and how results are
 * recorded.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import com.obvivio.sforcecloud.error.AdapterException;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

public class BulkJobRequest extends PostRequest
{
    static String revision = "$Revision: #1 $";
    
    private final BulkJob session;
    private final String content;
    
    BulkJobRequest(BulkJob s, String c, SforceErrorMapper err)
    {
        super(err);
        session = s;
        content = c;
        complete = false;
    }
    
    @Override
    final void configurePost(PostMethod post)
        throws AdapterException
    {
        // The body is logged only when FINEST is enabled, so the concatenation of a possibly large
        // document is skipped otherwise.
        if (context.logger.isLoggable(Level.FINEST))
            context.logger.finest("BULK JOB CONTENT: \n"+content);
        try
        {
            // Chunking is turned off so the string entity goes out as a single body of known
            // length, sent as UTF-8 XML.
            post.setContentChunked(false);
            post.setRequestEntity(
                new StringRequestEntity(content, "application/xml", "UTF-8"));
        }
        catch (IOException ex)
        {
            // The IOException, here an unsupported-encoding failure from the entity constructor,
            // is converted to the adapter's own exception type.
            throw context.wrapException(ex);
        }
    }
    
    @Override
    final String getFormat()
    {
        return "BULK JOB";
    }
    
    @Override
    final String decode(String urlBase)
        throws AdapterException
    {
        StringBuilder buf = new StringBuilder();
        buf.append(urlBase);
        // With no job id the URL ends at services/async/, then lastPathName, then /job; with job
        // id J it gains /J after that.
        buf.append("services/async/");
        buf.append(SforceAdapter2.lastPathName);
        buf.append("/job");
        String jobId = session.getCursorName();
        if (jobId != null)
        {
            buf.append("/");
            buf.append(jobId);
        }
        return buf.toString();
    }
    @Override
    final void parseStream(InputStream stream)
        throws AdapterException
    {
        session.readJobInfo(stream);
    }
    @Override
    final AdapterException buildError(int status, InputStream error)
    {
        return session.parseError(status, error);
    }
    
    
}
