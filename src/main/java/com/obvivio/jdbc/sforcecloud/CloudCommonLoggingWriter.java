package com.obvivio.jdbc.sforcecloud;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * A PrintWriter that sends logging messages to java.util.logging.
 *
 */

public class CloudCommonLoggingWriter extends PrintWriter
{
    static String revision = "$Revision: #1 $";
    Logger logger = null;
    StringBuilder buffer = new StringBuilder();
    
    /**
     * Construct a PrintWriter that sends logging messages to
     * java.util.logging.
     * 
     * @param loggerName the java.util.logging logger to use
     */
    public CloudCommonLoggingWriter(String loggerName)
    {
        // super() requires a Writer object, but we maintain totally
        // separate state, so we pass an empty Writer that should never
        // be used
        super(new CharArrayWriter());
        logger = Logger.getLogger(loggerName);
    }

    /**
     * Append boolean to the pending logging message
     * 
     * @param b boolean to append
     */
    @Override
    public void print(boolean b)
    {
        buffer.append(b);
    }
    
    /**
     * Append char to the pending logging message
     * 
     * @param c char to append
     */
    @Override
    public void print(char c)
    {
        buffer.append(c);
    }
    
    /**
     * Append char[] to the pending logging message
     * 
     * @param c char[] to append
     */
    @Override
    public void print(char[] c)
    {
        buffer.append(c);
    }
    
    /**
     * Append double to the pending logging message
     * 
     * @param d double to append
     */
    @Override
    public void print(double d)
    {
        buffer.append(d);
    }
    
    /**
     * Append float to the pending logging message
     * 
     * @param f float to append
     */
    @Override
    public void print(float f)
    {
        buffer.append(f);
    }
    
    /**
     * Append int to the pending logging message
     * 
     * @param i int to append
     */
    @Override
    public void print(int i)
    {
        buffer.append(i);
    }
    
    /**
     * Append long to the pending logging message
     * 
     * @param l long to append
     */
    @Override
    public void print(long l)
    {
        buffer.append(l);
    }
    
    /**
     * Append Object to the pending logging message
     * 
     * @param o Object to append
     */
    @Override
    public void print(Object o)
    {
        buffer.append(o);
    }
    
    /**
     * Append String to the pending logging message
     * 
     * @param s String to append
     */
    @Override
    public void print(String s)
    {
        buffer.append(s);
    }
    
    /**
     * Send current line as a logging message.
     */
    @Override
    public void println()
    {
        if (buffer.length() > 0 && buffer.charAt(0) == '\n')
        {
            buffer.deleteCharAt(0);
            logger.finer("");
        }
        logger.finer(buffer.toString());
        buffer.setLength(0);
    }

    /**
     * Send boolean as a logging message, followed by newline
     * 
     * @param b boolean to send
     */
    @Override
    public void println(boolean b)
    {
        print(b);
        println();
    }
    
    /**
     * Send char as a logging message, followed by newline
     * 
     * @param c char to send
     */
    @Override
    public void println(char c)
    {
        print(c);
        println();
    }
    
    /**
     * Send char[] as a logging message, followed by newline
     * 
     * @param c char[] to send
     */
    @Override
    public void println(char[] c)
    {
        print(c);
        println();
    }
    
    /**
     * Send double as a logging message, followed by newline
     * 
     * @param d double to send
     */
    @Override
    public void println(double d)
    {
        print(d);
        println();
    }
    
    /**
     * Send float as a logging message, followed by newline
     * 
     * @param f float to send
     */
    @Override
    public void println(float f)
    {
        print(f);
        println();
    }
    
    /**
     * Send int as a logging message, followed by newline
     * 
     * @param i int to send
     */
    @Override
    public void println(int i)
    {
        print(i);
        println();
    }
    
    /**
     * Send long as a logging message, followed by newline
     * 
     * @param l long to send
     */
    @Override
    public void println(long l)
    {
        print(l);
        println();
    }
    
    /**
     * Send Object as a logging message, followed by newline
     * 
     * @param o Object to send
     */
    @Override
    public void println(Object o)
    {
        print(o);
        println();
    }
    
    /**
     * Send String as a logging message, followed by newline
     * 
     * @param s String to send
     */
    @Override
    public void println(String s)
    {
        print(s);
        println();
    }

    /**
     * Send subset of char[] as a logging message
     * 
     * @param c char[] to send
     * @param off offset within char[]
     * @param len length to send, starting at offset
     */
    @Override
    public void write(char[] c, int off, int len)
    {
        String message = new String(c, off, len);
        logger.finer(message);
    }
    
    /**
     * Send int as a logging message
     * 
     * @param i int to send
     */
    @Override
    public void write(int i)
    {
        int[] c = new int[1];
        c[0] = i;
        String message = new String(c, 0, 1);
        logger.finer(message);
    }
    
    /**
     * Send subset of String as a logging message
     * 
     * @param s String to send
     * @param off offset within String
     * @param len length to send, starting at offset
     */
    @Override
    public void write(String s, int off, int len)
    {
        logger.finer(s.subSequence(off, off + len).toString());
    }
    
    /**
     * Unsupported operation
     */
    @Override
    public PrintWriter printf(Locale l, String format, Object... args)
    {
        throw new UnsupportedOperationException("printf functionality not currently supported in SpyLog4JWriter");
    }

    /**
     * Unsupported operation
     */
    @Override
    public PrintWriter printf(String format, Object... args)
    {
        throw new UnsupportedOperationException("printf functionality not currently supported in SpyLog4JWriter");
    }    
}
