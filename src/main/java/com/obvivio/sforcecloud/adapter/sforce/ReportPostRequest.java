/*
 * Runs a report through a POST whose URL asks for a CSV export carrying the caller's parameter
 * values, and parses the reply into an ArrayRowSet kept in result. decode builds the query string
 * from the parallel columns and values arrays, configurePost adds each of the report's parameters
 * with its default value as form fields, and parseStream fills result. Callers read result only
 * after the request has run.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import org.apache.commons.httpclient.methods.PostMethod;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.adapter.metadata.ColumnDefinition;

import java.io.InputStream;

public class ReportPostRequest extends PostRequest
{
    static String revision = "$Revision: #1 $";
    
    /**
     * The report this request runs; it hides the inherited context field, so the error helpers are
     * reached through super.context.
     */
    private final SforceReport context;
    
    private final ColumnDefinition[] columns;
    private final Object[] values;
    
    private final SforceAdapter connection;
    
    /**
     * Parsed report rows; stays null until parseStream has run.
     */
    ArrayRowSet result;
    
    ReportPostRequest(SforceReport r, 
                      ColumnDefinition[] c,
                      Object[] v,
                      SforceAdapter ds)
    {
        super(ds.errors);
        complete = true;
        context = r;
        columns = c;
        values = v;
        connection = ds;
    }
    
    @Override
    final String getFormat()
    {
        return "POST REPORT";
    }
    @Override
    final String decode(String urlBase)
        throws AdapterException
    {
        StringBuilder buf = new StringBuilder();
        buf.append(urlBase);
        // A report id takes precedence; without one the category is used, and with neither the URL
        // cannot be built and a lookup error is thrown.
        String reportId = context.getReportId();
        if (reportId == null)
        {
            String category = context.getCategory();
            if (category == null)
                throw super.context.badLookupError();
            buf.append(category);
        }
        else
            buf.append(reportId);
        buf.append('?');
        buf.append("export=1&enc=UTF-8&xf=csv");
        // values is read at the same index as columns, so it must be at least as long; a null
        // value adds no parameter, and each column must be a SforceReportParameter or the cast
        // fails.
        if (columns != null && columns.length > 0)
        {
            for (int i=0; i<columns.length; i++)
            {
                Object val = values[i];
                if (val != null)
                {
                    SforceReportParameter p = (SforceReportParameter) columns[i];
                    buf.append('&');
                    buf.append(p.getKey());
                    buf.append('=');
                    // Parameters with a positive JDBC type take a String that must match one of
                    // their choices; the matched choice, not the raw input, is written, and no
                    // match raises a pair error naming the parameter.
                    if (p.getJdbcType() > 0)
                    {
                        String valString = (String) val;
                        String match = p.findChoice(valString);
                        if (match == null)
                            throw super.context.badObjectPairError(p.getName(), valString);
                        // Example: report id R and one non-null value V for key K give urlBase,
                        // then R?export=1&enc=UTF-8&xf=csv&K=, then V as appendTyped writes it.
                        p.dataType.appendTyped(connection, buf, match);
                    }
                    else
                        p.dataType.appendTyped(connection, buf, val);
                }
            }
        }
        return buf.toString();
    }
    @Override
    final void parseStream(InputStream stream)
        throws AdapterException
    {
        result = parseReport(stream);
    }
    
    @Override
    final void configurePost(PostMethod post)
        throws AdapterException
    {
        // Besides format=t, every parameter from getParameters(true) is posted with its default
        // value, independent of the values placed in the URL.
        post.setParameter("format", "t");
        SforceReportParameter[] params = context.getParameters(true);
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
