/*
 * Collects CSV text for a bulk request, holding it in a StringBuilder until it passes 262144
 * characters and then moving it into a UTF-8 temporary file. Callers append repeatedly, call
 * finish once, then use createRequestEntity or getLocation, and call close last to release the
 * streams and delete the file. A non-null writer marks file mode while data is being written,
 * tempFile marks it afterwards, and content is set only when the data stayed in memory.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import com.obvivio.sforcecloud.error.AdapterException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.logging.Level;

/**
 * Storage for CSV data to be sent to the BULK API.
 */
public class BulkDataBuffer
{
    static String revision = "$Revision: #1 $"; //$NON-NLS-1$
    
    /**
     * Compared with buffer.length(), which counts characters rather than encoded bytes.
     */
    private static final int MAX_MEMORY_BYTES = 256 * 1024;
    private static final String CONTENT_TYPE = "text/csv";
    
    private StringBuilder buffer;
    private File tempFile;
    private Writer writer;
    /**
     * Opened by createRequestEntity and kept here so that close can release it.
     */
    private FileInputStream inputStream;
    private SforceErrorMapper errorFactory;
    private String content;
    
    BulkDataBuffer( SforceErrorMapper errorFactory )
    {
        buffer = new StringBuilder( );
        this.errorFactory = errorFactory;
    }
    
    final void append( StringBuilder data ) throws AdapterException
    {
        if ( writer != null )
        {
            try
            {
                writer.append( data );
            }
            catch ( IOException e )
            {
                throw errorFactory.wrapException( e );
            }
        }
        else
        {
            // The size is checked before the new data is added, so the buffer can exceed the limit
            // by one chunk and the spill happens on the following call. For example, at 262000
            // characters, appending 1000 gives 263000 with no spill; the next append then moves
            // all 263000 characters plus its own data to the file.
            int length = buffer.length( );
            if ( length > MAX_MEMORY_BYTES )
            {
                // The buffer has grown too large.  Transition to using a temporary file
                // instead.
                openTempFile( );
                try
                {
                    // The existing content is written first to keep the rows in order. Once writer
                    // is set, later calls take the first branch and never read buffer again.
                    writer.append( buffer );
                    // Free up the memory for the original buffer.
                    buffer = null;
                    writer.append( data );
                }
                catch ( IOException e )
                {
                    throw errorFactory.wrapException( e );
                }
            }
            else
            {
                buffer.append( data );
            }
        }
    }
    
    /**
     * Must run before createRequestEntity or getLocation. In file mode it flushes and closes the
     * writer so the file length is final; in memory mode it copies the buffer into content, which
     * stays null otherwise. Once the data has spilled, append must not follow finish, because
     * writer and buffer are both null then.
     */
    final void finish( ) throws AdapterException
    {
        if ( writer != null )
        {
            try
            {
                writer.flush( );
                writer.close( );
                // Cleared so that close does not close the writer a second time.
                writer = null;
            }
            catch ( IOException e )
            {
                throw errorFactory.wrapException( e );
            }
        }
        else
        {
            content = buffer.toString( );
        }
    }
    
    /**
     * Streams are closed before the file is deleted, since some platforms refuse to delete an open
     * file. A failed delete is only logged at FINE. An IOException from a close is wrapped and
     * skips the remaining steps.
     */
    final void close( ) throws AdapterException
    {
        try
        {
            if ( writer != null )
            {
                writer.close( );
                writer = null;
            }
            if ( inputStream != null )
            {
                inputStream.close( );
                inputStream = null;
            }
            if ( tempFile != null )
            {
                if ( !tempFile.delete( ) && errorFactory.logger.isLoggable( Level.FINE ) )
                {
                    errorFactory.logger.fine( "Bulk temp file could not be deleted: "
                                           + tempFile.getCanonicalPath( ) );
                }
                tempFile = null;
            }
        }
        catch ( IOException e )
        {
            throw errorFactory.wrapException( e );
        }
    }
    
    /**
     * Returns the temp file's canonical path in file mode, otherwise the CSV text itself, so
     * callers get either a path or the data. In memory mode the result is null until finish runs.
     */
    final String getLocation( ) throws AdapterException
    {
        if ( tempFile != null )
        {
            try
            {
                return tempFile.getCanonicalPath( );
            }
            catch ( IOException e )
            {
                throw errorFactory.wrapException( e );
            }
        }
        
        return content;
    }
    
    private final void openTempFile( ) throws AdapterException
    {
        FileOutputStream fos = null;
        OutputStreamWriter oswriter = null;
        try
        {
            // A null suffix makes createTempFile use ".tmp" in the default temporary directory.
            tempFile = File.createTempFile( "BULK", null );
            if ( errorFactory.logger.isLoggable( Level.FINER ) )
            {
                errorFactory.logger.finer( "Bulk temp file created: "
                                        + tempFile.getCanonicalPath( ) );
            }
            fos = new FileOutputStream( tempFile );
            // Set the encoding of the writer to utf-8.
            oswriter = new OutputStreamWriter( fos, "utf-8" ); //$NON-NLS-1$
            writer = new BufferedWriter( oswriter );
        }
        catch ( IOException e )
        {
            // If anything goes wrong creating the Writer, then close the previous streams
            // and delete the temp file.
            try
            {
                // Only the outermost stream built so far is closed, because closing a wrapper
                // closes the stream it wraps. If createTempFile itself failed, nothing is open
                // yet.
                if ( writer != null )
                 {
                    writer.close( );
                    writer = null;
                }
                else if ( oswriter != null )
                {
                     oswriter.close( );
                }
                else if ( fos != null )
                {
                    fos.close( );
                }
                if ( tempFile != null )
                {
                    tempFile.delete( );
                }
                tempFile = null;
            }
            catch ( IOException ignore )
            {
            }
            // Errors raised during cleanup are ignored, so the IOException reported is the one
            // that caused the failure.
            throw errorFactory.wrapException( e );
        }
    }
    
    final RequestEntity createRequestEntity( ) throws AdapterException
    {
        RequestEntity requestEntity = null;
        try
        {
            // File mode streams the file with its exact length. Memory mode sends content encoded
            // as UTF-8, which matches the encoding the file writer uses.
            if ( tempFile != null )
            {
                inputStream = new FileInputStream( tempFile );
                long length = tempFile.length( );
                requestEntity = new InputStreamRequestEntity( inputStream, length, CONTENT_TYPE );
            }
            else
            {
                requestEntity = new StringRequestEntity( content, CONTENT_TYPE, "UTF-8" ); //$NON-NLS-1$
            }
        }
        catch ( IOException e )
        {
            throw errorFactory.wrapException( e );
        }
        return requestEntity;
    }
}
