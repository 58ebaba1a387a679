package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.rowio.RowBuffer;
import com.obvivio.sforcecloud.sql.rowio.RowReader;

import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This provides the interface to the driver proxy. It is responsible
 * for setting up and executing driver commands.
 */

public class JniCommunicator
{
	static String revision = "$Revision: #1 $";
	
	// Logger for driver connection.
	
	private final Logger logger;
	
	private final ErrorBuilder driverHandler;
	
	// Driver to be used for this connection.
	
	private final String driverName;
	
	// Reply buffer; it is reused across calls. 
	
	private byte[] buffer = new byte[4096]; 
	
	// This is returned if a message cannot be processed. 
	
	private static final byte[] errorReply = new byte[] {
		0,  0, 0,37, // Total message length.
		0,  0, 0, 2, // message ID. 
		0,  0, 0, 0, // No detail data. 
		0,  0, 0, 0, // Status.
		0,  0, 0, 5, // Driver error 5
		'A','B','O','R','T',
		0,  0, 0, 0,
		0,  0, 0, 0,
		0,  0, 0, 0,
	};
	
	// Length of request and reply buffer header.
	
	private static final int headerLength = 16;

	// Calendar for processing date and time values.
	
	private GregorianCalendar calendar = new GregorianCalendar();

	/**
	 * Our only constructor.
	 * @param p_driverName the driver name
	 * @param p_java checked together with the driver name
	 */
	
	public JniCommunicator(String p_driverName, String p_java)
	{
		Connection2.verify(p_java, p_driverName);
		
		driverName = p_driverName;
		
		String suffix = Connection2.loggerSuffix(p_driverName);
		logger = Logger.getLogger("com.obvivio.sforcecloud.drivercommunication." + suffix);
		driverHandler = new ErrorBuilder(logger);
	}
	
	/**
	 * This is our main entry point. The reply buffer is retained locally.
	 * This buffer can get larger if required, so it makes sense to retain it.
	 *  
	 * @param p_buf the request message 
	 * 
	 * @return a reply buffer; this may be the same as the previous reply
	 * buffer or it may have been reallocated if it was too small
	 */
	
	public byte[] execute(byte[] p_buf)
	{
		if (p_buf.length < headerLength)
			return abort("Invalid request buffer length");

		// Get the length of this packet

		int length = extractInt(p_buf, 0);
		if (length < headerLength || length > p_buf.length)
			return abort("Invalid request buffer length");
		
	    if (logger.isLoggable(Level.FINEST))
	        logBytes(p_buf, true);

		// There will always be a reply, even though if we hit an error
		// it may be of little consequence.
		
		try {
			try {
				// The 4 here is the length of the length field itself.
				
				RowReader reader = new RowReader(p_buf, 4, length -4, calendar);
				CloudSqlException req = new CloudSqlException(reader);
				CloudSqlException reply;

				if (req.type == 17) {
					reply = connect(req);
				}
				else {
					int cmdIndex = req.opcode;
					reply = CommandTable.lookup(req.group, cmdIndex).run(req);
				}
				// The reply will always consume some buffering,
				// so we set this so it will reuse it on future
				// calls.

				RowBuffer buffer = new RowBuffer(this.buffer, calendar);
				
				reply.write(buffer);
				
				this.buffer = buffer.toBytes();
			}
			catch (Throwable ex) {
				CloudSqlException reply = new CloudSqlException(ex, null);
				RowBuffer buffer = new RowBuffer(this.buffer, calendar);
				reply.write(buffer);
				this.buffer = buffer.toBytes();
			}
		}
		catch (Throwable error) {
			return abort(error.getMessage());
		}
		
	    if (logger.isLoggable(Level.FINEST))
	        logBytes(buffer, false);

	    return buffer;
	}
	
	/**
	 * Handle a fatal protocol error.
	 * 
	 * @param p_message a diagnostic message
	 */

	private final byte[] abort(String p_message)
	{
		logger.config("Communication error with driver: " + p_message);
		
	    if (logger.isLoggable(Level.FINEST))
	        logBytes(errorReply, false);
		
		return errorReply;
	}

	/**
	 * Open a new driver connection.
	 * 
	 * @param p_request the connect request
	 * 
	 * @return a reply message
	 * 
	 * @throws AdapterException
	 */
	
	private final CloudSqlException connect(CloudSqlException p_request)
	throws AdapterException
	{
		if (logger.isLoggable(Level.FINER)) {
			TimeZone timeZone = calendar.getTimeZone();
			logger.finer("TimeZone: " + timeZone);
		}
		
		return Connection2.open(logger, driverHandler, p_request); 
	}
	
    /**
     * Extract an integer from a byte array. This makes no side-effects
     * on the byte array contents.
     * @param p_array the byte array
     * @param p_offset offset of the first byte to be read
     * @return an int value
     */
    
    static int extractInt(byte[] p_array, int p_offset)
    {
        int value; 
        value  = (p_array[p_offset++] & 0xFF) << 24;
        value += (p_array[p_offset++] & 0xFF) << 16;
        value += (p_array[p_offset++] & 0xFF) << 8;
        value += (p_array[p_offset] & 0xFF);
        return value;
    }
    
    /**
     * For debugging, write this buffer to the logger in hex/ascii form.
     * For type 17 messages, the length-prefixed field at offset 20 is
     * written as zeros.
     * 
     * @param p_buf the byte array to log
     */
    
    final void logBytes(byte[] p_buf, boolean p_isRequest)
    {
    	StringBuilder tbuf = new StringBuilder();
        int count = extractInt(p_buf, 0);
        int type = extractInt(p_buf, 4);
        
        if (type < 0 || type >= CloudSqlException.TYPE_NAMES.length)
            type = 0;
    	
        int zstart = Integer.MAX_VALUE;
        int zlen = Integer.MAX_VALUE;
        
        if (type == 17) {
            zstart = 20;
            zlen = extractInt(p_buf, zstart);
            zlen += 4;
        }

        int index = 0;
        
        tbuf.append(CloudSqlException.TYPE_NAMES[type]);
        tbuf.append(" ");
        tbuf.append(p_isRequest ? " request: " : " reply: ");
        tbuf.append(count);
        tbuf.append(" bytes\r\n");
        
        do {
	        for (int i = index; i < index + 32; i++) {
	            char[] digits;
	            if (i < count) {
	                byte scanValue;
	                
	                if (i >= zstart && i < zstart + zlen)
	                    scanValue = 0;
	                else
	                    scanValue = p_buf[i];
	                    digits = byteToHex(scanValue);
	                    tbuf.append(digits);
	                }
                else
                	tbuf.append("  ");
                tbuf.append(' ');
            }
	        
	        tbuf.append("        ");
	        for (int i = index; i < index + 32; i++) {
	            char value;
	            if (i < count) {
	                byte scanValue;
	                
	                if (i >= zstart && i < zstart + zlen)
	                    scanValue = 0;
	                else
	                    scanValue = p_buf[i];
	                    value = byteToASCII(scanValue);
	                    tbuf.append(value);
	            }
	            else
	            	tbuf.append(' ');
            }
	        tbuf.append("\r\n");
	        
	        index += 32;
        }
        while (index <= count);
        
        tbuf.append("\r\n");
        
        logger.finest(tbuf.toString());
    }
    
    /**
     * Table to support hex dump.
     */
    
    static char[] hexDigits = {
            '0','1','2','3','4','5','6','7',
            '8','9','A','B','C','D','E','F'
    };
    
    /**
     * Return an 2-digit hex representation of input byte.
     * 
     * @param p_value the byte to convert
     * 
     * @return an array of two chars
     */
    
    static char[] byteToHex(byte p_value)
    {
        char[] rtn = new char[2];
        rtn[0] = hexDigits[(p_value >> 4) & 15];
        rtn[1] = hexDigits[p_value & 15];
        return rtn;
    }
    
    /**
     * Return an ASCII character value for the byte.  Control characters
     * and high order bytes are returned as '.'
     * @param p_value a byte value to convert
     * @return ASCII byte or '.'
     */
    
    static char byteToASCII(byte p_value)
    {
        if (p_value > 31 && p_value < 127)
            return (char) p_value;
        return '.';
    }
}
