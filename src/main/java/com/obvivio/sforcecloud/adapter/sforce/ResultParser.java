/*
 * Base for parsers of report responses. Subclasses supply decoding, the format name and stream
 * parsing, and set the complete flag that isComplete reads. parseReport decodes the stream as
 * UTF-8 and hands a CSV body to CsvReader. If the body is not CSV, it scans the body for the login
 * URL to report a login redirect, and raises a CSV error if the URL is not found. buildError
 * closes the response stream and maps an HTTP status code to an adapter error.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.error.ErrorCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Base class for parsers of a report response stream.
 */
abstract class ResultParser {
    static String revision = "$Revision: #1 $";
    protected final SforceErrorMapper context;
    protected boolean complete;

    ResultParser(SforceErrorMapper context) {
        this.context = context;
    }

    abstract String decode(String text) throws com.obvivio.sforcecloud.error.AdapterException;

    final boolean isComplete() {
        return this.complete;
    }

    abstract String getFormat();

    abstract void parseStream(InputStream stream) throws com.obvivio.sforcecloud.error.AdapterException;

    /**
     * Closing is best-effort; the error is built from the code whether or not the close succeeds.
     */
    com.obvivio.sforcecloud.error.AdapterException buildError(int code, InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            }
            catch (IOException e) {
                // close failure is ignored
            }
        }
        return this.context.httpRequestError(code);
    }

    final ArrayRowSet parseReport(InputStream stream) throws com.obvivio.sforcecloud.error.AdapterException {
        ArrayRowSet rows;
        InputStreamReader streamReader;
        Object unused = null;
        BufferedReader reader = null;
        CsvReader csvReader = new CsvReader(this.context);
        try {
            String line;
            streamReader = new InputStreamReader(stream, "UTF-8");
            reader = new BufferedReader(streamReader);
            // This first character is consumed and not given to CsvReader, so CsvReader starts
            // just after the opening quote.
            int first = reader.read();
            // a CSV report starts with a double quote
            if (first != 34) {
                line = reader.readLine();
                // Reads the rest of a non-CSV body looking for the login URL and reports it as a
                // login redirect; otherwise it logs the first character and raises the CSV error.
                while (line != null) {
                    if (line.indexOf("https://login.salesforce.com") != -1) {
                        throw this.context.loginRedirectError();
                    }
                    line = reader.readLine();
                }
                this.context.logger.config("Report did not return a CSV response.  First character is: " + (char)first);
                throw ErrorCodes.csvError(55);
            }
            rows = csvReader.readRow(reader);
            // Closed and nulled on success so the finally block does not close it again; after an
            // exception the finally block closes it and ignores any failure.
            reader.close();
            reader = null;
        }
        catch (IOException e) {
            // IOExceptions from decoding, reading or closing are mapped through the context.
            throw this.context.ioError(e);
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                }
            }
        }
        return rows;
    }
}
