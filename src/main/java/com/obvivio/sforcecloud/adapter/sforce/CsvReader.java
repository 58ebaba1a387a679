/*
 * Parses comma-separated text in which every field is double-quoted into an ArrayRowSet, one
 * character at a time, through a small state machine. readRow feeds each character to the current
 * ParserState. The states share the reader's buffer, field list, position counters and current
 * row, and they switch the state field themselves. A field is completed only when the next field's
 * opening quote or the character after a row's newline arrives, so readRow feeds synthetic
 * newlines at end of input to flush the last row. The first completed row creates the ArrayRowSet,
 * and later rows are added to it.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.store.ValueFactory;

class CsvReader
{
    static String revision = "$Revision: #1 $";
    /**
     * One instance of each state is made per reader and reused; a transition only reassigns state,
     * so no state object holds data of its own.
     */
    private ParserState unquotedState     = new UnquotedState();
    private ParserState fieldStartState   = new FieldStartState();
    private ParserState quotedState       = new QuotedState();
    private ParserState afterQuoteState   = new AfterQuoteState();
    private ParserState afterDelimiterState = new AfterDelimiterState();
    private ParserState rowEndState       = new RowEndState();
    private ParserState state;

    /**
     * column and line serve only to locate syntax errors; column counts from 1 at the opening
     * quote of a row's first field.
     */
    private int column;
    private int line;
    /**
     * buffer holds the characters of the field being read; fields holds the completed fields of
     * the row in progress.
     */
    private StringBuilder buffer = new StringBuilder();
    private ArrayList<String> fields = new ArrayList<String>();
    private SforceErrorMapper context;
    /**
     * Null until the first row is completed; readRow hands it to the caller and clears the
     * reference.
     */
    private ArrayRowSet currentRow;
    
    CsvReader( SforceErrorMapper context )
    {
        this.context = context;
    }
    
    /**
     * Consumes the reader to its end and returns every completed row as one ArrayRowSet, throwing
     * if none was completed; I/O failures are mapped through the error mapper.
     */
    final ArrayRowSet readRow( BufferedReader reader )
        throws AdapterException
    {
        // fieldStartState expects the character after a field's opening quote, so the reader must
        // already be past the first field's opening quote; column 2 reflects that quote sitting at
        // column 1.
        column = 2;
        line = 1;
        state = fieldStartState;
        buffer.setLength( 0 );
        fields.clear();
        currentRow = null;
        
        try
        {
            /*
             * Feed every character to the current parser state
             */
            for ( int ch = reader.read(); ch != -1; ch = reader.read() )
            {
                state.accept( (char)ch );
                ++column;
            }
            
            // A closed last field with no trailing newline leaves afterQuoteState, and the first
            // newline moves it to rowEndState; the second newline completes the row. Example,
            // after the opening quote: a","b" ends in afterQuoteState and yields the row [a, b].
            if ( state == afterQuoteState )
                state.accept( '\n' );
            if ( state == rowEndState )
                state.accept( '\n' );
        }
        catch ( IOException e )
        {
            throw context.ioError( e );
        }
        
        if ( context.logger.isLoggable( Level.FINEST ) )
        {
            // Text still in the buffer belongs to an unfinished field or follows a blank line,
            // because unquotedState keeps everything; it is dropped.
            if ( buffer.length () > 0 )
                context.logger.finest( "Discarding:\n" + buffer.toString() );
        }
        
        if ( currentRow == null )
            throw ErrorCodes.create( 55 );
            
        // Widths are computed once, after every row has been added.
        currentRow.computeColumnWidths();
        ArrayRowSet result = currentRow;
        currentRow = null;
        return result;
    }
    
    private AdapterException syntaxError()
    {
        return context.indexRangeError( line, column );
    }

    private void addField ()
    {
        String field;
        // An empty buffer, as from an empty quoted field "", becomes null rather than an empty
        // string.
        if ( buffer.length() == 0 )
            field = null;
        else
            field = ValueFactory.fromString( buffer.toString() ); 
        fields.add( field );
        buffer.setLength( 0 );
    }
    
    abstract class ParserState
    {
        abstract void accept( char ch )
            throws AdapterException;
    }

    class UnquotedState
        extends ParserState
    {
        final void accept( char ch )
            throws AdapterException
        {
            buffer.append( ch );
        }
    }

    class FieldStartState
        extends ParserState
    {
        final void accept( char ch )
            throws AdapterException
        {
            // A quote right after the opening quote either closes an empty field or, if another
            // quote follows, begins the field with a literal quote; afterQuoteState decides which.
            if ( ch == '"' )
                state = afterQuoteState;
            else
            {
                state = quotedState;
                buffer.append( ch );
            }
        }
    }

    class QuotedState
        extends ParserState
    {
        final void accept( char ch )
            throws AdapterException
        {
            if ( ch != '"' )
                buffer.append( ch );
            else
                state = afterQuoteState;
        }
    }

    class AfterQuoteState
        extends ParserState
    {
        final void accept( char ch )
            throws AdapterException
        {
            // A doubled quote inside a quoted field is a literal quote: "b""c" yields b"c.
            if ( ch == '"' )
            {
                buffer.append( ch );
                state = quotedState;
            }
            else if ( ch == ',' )
                state = afterDelimiterState;
            else if ( ch == '\n' )
                state = rowEndState;
            else
                throw syntaxError();
        }
    }

    class AfterDelimiterState
        extends ParserState
    {
        final void accept( char ch )
            throws AdapterException
        {
            // The previous field is stored only now. Unquoted fields are not accepted, so the next
            // character must be an opening quote.
            addField();
            if ( ch == '"' )
                state = fieldStartState;
            else
                throw syntaxError();
        }
    }

    class RowEndState
        extends ParserState
    {
        final void accept( char ch )
            throws AdapterException
        {
            // The character after the newline arrives here, so the last field and the row are
            // completed first.
            addField();
            String[] row = new String[fields.size()];
            fields.toArray( row );
            fields.clear();
            if ( currentRow == null )
                currentRow = new ArrayRowSet( row, context );
            else
                currentRow.addRow( row );
            // A quote opens the next row's first field. A second newline, from a blank line or the
            // synthetic one at end of input, switches to unquotedState, which swallows the rest
            // into the buffer.
            if ( ch == '"' )
                state = fieldStartState;
            else if ( ch == '\n' )
                state = unquotedState;
            ++line;
            // Reset to 1 because readRow increments column after this call, which puts the next
            // character at column 2, as at the start.
            column = 1;
        }
    }
}
