/*
 * Converts failures into AdapterException objects, or into a RowError for a single failed row
 * change, each carrying a message, an SQL state and an adapter error number. The failures come
 * from the Salesforce SOAP, bulk, report and metadata calls, from HTTP transport and from XML
 * parsing. Most converters log the cause at CONFIG and use the general state HY000. They pick a
 * more specific state only for lost sessions, timeouts and constraint-type status codes, which a
 * static map filled at class load resolves. The final group of methods builds exceptions from
 * error codes through the inherited ErrorBuilder helpers rather than from a caught exception.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.ws.WebServiceException;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpException;
import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.adapter.RowError;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.sforce.soap.partner.InvalidFieldFault;
import com.sforce.soap.partner.InvalidIdFault;
import com.sforce.soap.partner.InvalidQueryLocatorFault;
import com.sforce.soap.partner.InvalidSObjectFault;
import com.sforce.soap.partner.LoginFault;
import com.sforce.soap.partner.MalformedQueryFault;
import com.sforce.soap.partner.StatusCode;
import com.sforce.soap.partner.UnexpectedErrorFault;
import com.sforce.soap.partner.fault.ExceptionCode;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

class SforceErrorMapper extends ErrorBuilder {

	static String revision = "$Revision: #4 $";

	/**
	 * 08S01 is given to invalid-session faults, socket failures, timed-out report sessions and
	 * login redirects alike, so one state marks every lost session.
	 */
	static final String SQL_STATE_SESSION_INVALID = "08S01";
	static final String SQL_STATE_GENERAL_ERROR = "HY000";
	static final String SQL_STATE_TIMEOUT = "HYT00";
	static final String SQL_STATE_CONNECTION_TIMEOUT = "HYT01";
	static final String SQL_STATE_INVALID_AUTHORIZATION = "28000";
	static final String SQL_STATE_INTEGRITY_VIOLATION = "23000";
	static final String SQL_STATE_CONNECTION_REJECTED = "08004";
	static final String SQL_STATE_NUMERIC_OUT_OF_RANGE = "22003";
	static final String SQL_STATE_STRING_TRUNCATED = "22001";

	// internal error codes of the Salesforce adapter
	private static final int ERR_MALFORMED_URL = 10004;
	static final int ERR_CHANGE = 10005;
	private static final int ERR_HTTP_REQUEST = 10006;
	private static final int ERR_HTTP = 10007;
	private static final int ERR_BULK = 10008;
	private static final int ERR_XML = 10009;
	private static final int ERR_PARSER_CONFIG = 10010;
	private static final int ERR_BULK_REQUEST = 10011;
	private static final int ERR_REPORT_LIST = 10012;
	private static final int ERR_METADATA_REQUEST = 10013;
	private static final int ERR_UNEXPECTED = 10014;
	private static final int ERR_LOGIN = 10015;
	private static final int ERR_INVALID_ID = 10016;
	private static final int ERR_INVALID_FIELD = 10017;
	private static final int ERR_MALFORMED_QUERY = 10018;
	private static final int ERR_INVALID_SOBJECT = 10019;
	private static final int ERR_PRIVILEGED_ACTION = 10020;
	private static final int ERR_INVALID_QUERY_LOCATOR = 10021;
	private static final int ERR_UNKNOWN = 10022;
	private static final int ERR_WEB_SERVICE = 10023;
	private static final int ERR_INCOMPATIBLE_OPTIONS = 10024;

	private static HashMap<ExceptionCode, String> sqlStateByExceptionCode;
	/**
	 * Read by changeError and sqlStateOf, which both fall back to HY000 for any status code
	 * without an entry.
	 */
	private static HashMap<StatusCode, String> sqlStateByStatusCode;

	static {
		sqlStateByExceptionCode = new HashMap<ExceptionCode, String>();
		sqlStateByExceptionCode.put(ExceptionCode.INVALID_LOGIN, SQL_STATE_INVALID_AUTHORIZATION);
		sqlStateByExceptionCode.put(ExceptionCode.INVALID_SESSION_ID, SQL_STATE_SESSION_INVALID);
		sqlStateByExceptionCode.put(ExceptionCode.QUERY_TIMEOUT, SQL_STATE_TIMEOUT);

		sqlStateByStatusCode = new HashMap<StatusCode, String>();
		// DUPLICATE_VALUE and FIELD_INTEGRITY_EXCEPTION both map to the integrity-violation state
		// 23000, so the state alone does not tell them apart.
		sqlStateByStatusCode.put(StatusCode.DUPLICATE_VALUE, SQL_STATE_INTEGRITY_VIOLATION);
		sqlStateByStatusCode.put(StatusCode.FIELD_INTEGRITY_EXCEPTION, SQL_STATE_INTEGRITY_VIOLATION);
		sqlStateByStatusCode.put(StatusCode.NUMBER_OUTSIDE_VALID_RANGE, SQL_STATE_NUMERIC_OUT_OF_RANGE);
		sqlStateByStatusCode.put(StatusCode.STRING_TOO_LONG, SQL_STATE_STRING_TRUNCATED);
	}

	SforceErrorMapper(Logger logger) {
		super(logger);
	}

	/**
	 * Checks the fault message prefix: "INVALID_SESSION_ID: ..." yields 08S01, while any other
	 * message or a null one yields HY000; the null check keeps startsWith from throwing.
	 */
	final AdapterException unexpectedError(UnexpectedErrorFault dee) {
		String msg = dee.getMessage();
		String sqlState = SQL_STATE_GENERAL_ERROR;
		if (msg != null) {
			if (msg.startsWith("INVALID_SESSION_ID:"))
				sqlState = SQL_STATE_SESSION_INVALID;
		}
		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, msg, dee);
		return new AdapterException(msg, sqlState, ERR_UNEXPECTED);
	}

	/**
	 * Always HY000 with ERR_LOGIN; the fault's exception code is not consulted.
	 */
	final AdapterException loginError(LoginFault dee) {
		String msg = dee.getMessage();
		String sqlState = SQL_STATE_GENERAL_ERROR;
		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, msg, dee);
		return new AdapterException(msg, sqlState, ERR_LOGIN);
	}

	final AdapterException invalidIdError(InvalidIdFault dee) {
		String msg = dee.getMessage();
		String sqlState = SQL_STATE_GENERAL_ERROR;
		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, msg, dee);
		return new AdapterException(msg, sqlState, ERR_INVALID_ID);
	}

	final AdapterException invalidFieldError(InvalidFieldFault dee) {
		String msg = dee.getMessage();
		String sqlState = SQL_STATE_GENERAL_ERROR;
		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, msg, dee);
		return new AdapterException(msg, sqlState, ERR_INVALID_FIELD);
	}

	final AdapterException malformedQueryError(MalformedQueryFault dee) {
		String msg = dee.getMessage();
		String sqlState = SQL_STATE_GENERAL_ERROR;
		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, msg, dee);
		return new AdapterException(msg, sqlState, ERR_MALFORMED_QUERY);
	}

	final AdapterException invalidSObjectError(InvalidSObjectFault dee) {
		String msg = dee.getMessage();
		String sqlState = SQL_STATE_GENERAL_ERROR;
		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, msg, dee);
		return new AdapterException(msg, sqlState, ERR_INVALID_SOBJECT);
	}

	final AdapterException privilegedActionError(PrivilegedActionException dee) {
		String msg = dee.getMessage();
		String sqlState = SQL_STATE_GENERAL_ERROR;
		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, msg, dee);
		return new AdapterException(msg, sqlState, ERR_PRIVILEGED_ACTION);
	}

	final AdapterException invalidQueryLocatorError(InvalidQueryLocatorFault dee) {
		String msg = dee.getMessage();
		String sqlState = SQL_STATE_GENERAL_ERROR;
		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, msg, dee);
		return new AdapterException(msg, sqlState, ERR_INVALID_QUERY_LOCATOR);
	}

	/**
	 * Unlike the other converters, this also writes the full stack trace as text at FINE; the
	 * StringWriter starts with room for 2000 characters and grows as needed.
	 */
	final AdapterException unknownError(Exception dee) {
		String msg = dee.getMessage();
		String sqlState = SQL_STATE_GENERAL_ERROR;
		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, msg, dee);
		if (logger.isLoggable(Level.FINE)) {
			StringWriter sw = new StringWriter(2000);
			dee.printStackTrace(new PrintWriter(sw));
			logger.fine(sw.getBuffer().toString());
		}
		return new AdapterException(msg, sqlState, ERR_UNKNOWN);
	}

	/**
	 * The first flag picks connection-stage states: with no cause, first gives 08004 and otherwise
	 * HY000. With a cause, a SocketTimeoutException or ConnectTimeoutException gives HYT01 when
	 * first is set and HYT00 when it is not.
	 */
	final AdapterException webServiceError(WebServiceException dee, boolean first) {
		String msg = dee.getMessage();
		String sqlState = first ? SQL_STATE_CONNECTION_REJECTED : SQL_STATE_GENERAL_ERROR;
		Throwable t = dee.getCause();
		if (t != null) {
			// toString includes the cause's class name as well as its message, so the log and
			// exception show what kind of transport failure occurred.
			msg = t.toString();
			if (t instanceof SocketTimeoutException || t instanceof ConnectTimeoutException) {
				if (first)
					sqlState = SQL_STATE_CONNECTION_TIMEOUT;
				else
					sqlState = SQL_STATE_TIMEOUT;
			}
			// SocketTimeoutException and ConnectTimeoutException extend InterruptedIOException,
			// not SocketException, so this check never replaces a timeout state; a
			// ConnectException cause gives 08S01 whatever first is.
			if (t instanceof SocketException)
				sqlState = SQL_STATE_SESSION_INVALID;
		}
		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, msg, dee);
		return new AdapterException(msg, sqlState, ERR_WEB_SERVICE);
	}

	final AdapterException malformedUrlError(MalformedURLException dee) {
		String msg = dee.getMessage();
		String sqlState = SQL_STATE_GENERAL_ERROR;
		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, msg, dee);
		return new AdapterException(msg, sqlState, ERR_MALFORMED_URL);
	}

	/**
	 * Only the status number is reported, e.g. 500 gives "HTTP Request Error: 500" with HY000;
	 * there is no exception to log.
	 */
	final AdapterException httpRequestError(int responseCode) {
		String msg = "HTTP Request Error: " + responseCode;
		if (logger.isLoggable(Level.CONFIG))
			logger.config(msg);

		String sqlState;
		sqlState = SQL_STATE_GENERAL_ERROR;
		return new AdapterException(msg, sqlState, ERR_HTTP_REQUEST);
	}

	final AdapterException httpError(HttpException dee) {
		String msg = dee.getMessage();
		String sqlState = SQL_STATE_GENERAL_ERROR;
		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, msg, dee);
		return new AdapterException(msg, sqlState, ERR_HTTP);
	}

	/**
	 * Unlike the others, this passes the IOException itself, along with error number 98 and the
	 * string ErrorCodes.lookup returns for that number.
	 */
	final AdapterException ioError(IOException ioe) {
		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, "IO exception", ioe);
		return new AdapterException(ioe, ErrorCodes.lookup(98), 98);
	}

	/**
	 * Builds a per-row result instead of an exception: row and posInRow locate the failed change,
	 * and the status code picks the state, e.g. STRING_TOO_LONG gives 22001 while an unmapped or
	 * null code gives HY000. Only the message is logged, since there is no exception.
	 */
	final RowError changeError(int row, int posInRow, com.sforce.soap.partner.Error e) {
		String msg = e.getMessage();
		String sqlState = sqlStateByStatusCode.get(e.getStatusCode());
		if (sqlState == null)
			sqlState = SQL_STATE_GENERAL_ERROR;
		if (logger.isLoggable(Level.CONFIG))
			logger.config("Change Error: " + msg);
		RowError result = new RowError(row, posInRow);
		result.setMessage(msg);
		result.setSqlState(sqlState);
		result.setErrorNo(ERR_CHANGE);
		return result;
	}

	final AdapterException bulkError(String msg) {
		String sqlState = SQL_STATE_GENERAL_ERROR;
		if (logger.isLoggable(Level.CONFIG))
			logger.config("Bulk Error: " + msg);
		return new AdapterException(msg, sqlState, ERR_BULK);
	}

	/**
	 * The returned message joins both parts, e.g. code "X" and message "Y" give "X: Y", while the
	 * log keeps them labelled separately.
	 */
	final AdapterException bulkRequestError(String code, String msg) {
		String sqlState = SQL_STATE_GENERAL_ERROR;
		if (logger.isLoggable(Level.CONFIG))
			logger.config("Bulk Request Code: " + code + " Message: " + msg);
		String fullMsg = code + ": " + msg;
		return new AdapterException(fullMsg, sqlState, ERR_BULK_REQUEST);
	}

	/**
	 * Same status-to-state lookup as changeError, but static, so it can be used without a mapper
	 * instance.
	 */
	static String sqlStateOf(StatusCode code) {
		String result = sqlStateByStatusCode.get(code);
		if (result == null)
			result = SQL_STATE_GENERAL_ERROR;
		return result;
	}

	final AdapterException xmlError(SAXException dee) {
		String msg = dee.getMessage();
		String sqlState = SQL_STATE_GENERAL_ERROR;
		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, msg, dee);
		return new AdapterException(msg, sqlState, ERR_XML);
	}

	final AdapterException parserConfigError(ParserConfigurationException pce) {
		String msg = pce.getMessage();
		String sqlState = SQL_STATE_GENERAL_ERROR;
		if (logger.isLoggable(Level.CONFIG))
			logger.log(Level.CONFIG, msg, pce);
		return new AdapterException(msg, sqlState, ERR_PARSER_CONFIG);
	}

	/**
	 * msg must not be null; a message starting with "Session timed out" gives 08S01, anything else
	 * HY000.
	 */
	final AdapterException reportListError(String msg) {
		String sqlState = SQL_STATE_GENERAL_ERROR;
		if (msg.startsWith("Session timed out"))
			sqlState = SQL_STATE_SESSION_INVALID;
		if (logger.isLoggable(Level.CONFIG))
			logger.config("Report List Message: " + msg);
		return new AdapterException(msg, sqlState, ERR_REPORT_LIST);
	}

	/**
	 * The string form of the metadata-service status code prefixes the message as "code: msg", the
	 * same shape bulkRequestError uses.
	 */
	final AdapterException metadataRequestError(com.sforce.soap._2006._04.metadata.StatusCode code, String msg) {
		String sqlState = SQL_STATE_GENERAL_ERROR;
		if (logger.isLoggable(Level.CONFIG))
			logger.config("MetaData Request Code: " + code + " Message: " + msg);
		String fullMsg = code + ": " + msg;
		return new AdapterException(fullMsg, sqlState, ERR_METADATA_REQUEST);
	}

	/**
	 * With keys a and b and values 1 and 2, the message reads "... a=1 is incompatible with b=2".
	 */
	final AdapterException incompatibleOptionsError(String key1, String val1, String key2, String val2) {
		String sqlState = SQL_STATE_GENERAL_ERROR;
		String msg = String.format("Incompatible config option values: %s=%s is incompatible with %s=%s", key1, val1,
				key2, val2);
		if (logger.isLoggable(Level.CONFIG))
			logger.config(msg);
		return new AdapterException(msg, sqlState, ERR_INCOMPATIBLE_OPTIONS);
	}

	/**
	 * This method and the ones below take their error numbers from the inherited ErrorBuilder and
	 * build the exception through its newError and newErrorWithArgs helpers, passing any values as
	 * an Object array.
	 */
	final AdapterException failoverError() {
		return newError(ERR_FAILOVER);
	}

	final AdapterException retryError(int retries) {
		// The retry count is boxed as the single argument.
		return newErrorWithArgs(ERR_RETRY, new Object[] { retries });
	}

	final AdapterException soqlTooLongError(int maxLength) {
		return newErrorWithArgs(ERR_QUERY_LENGTH, new Object[] { maxLength });
	}

	// the login page instead of a report means the session is gone: failover applies
	final AdapterException loginRedirectError() {
		// The message comes from lookup on the positive number, while the exception carries that
		// number negated, with state 08S01.
		return new AdapterException(lookup(ERR_LOGIN_REDIRECT), SQL_STATE_SESSION_INVALID, -ERR_LOGIN_REDIRECT);
	}

	final AdapterException invalidScale() {
		return newError(ERR_SCALE);
	}

	final AdapterException invalidOption(String option, String type) {
		return newErrorWithArgs(ERR_OPTION, new Object[] { option, type });
	}

	final AdapterException invalidNameColumnType() {
		return newError(ERR_NAME_COLUMN);
	}

	final AdapterException columnTypeMismatch(String column, String type) {
		return newErrorWithArgs(ERR_COLUMN_TYPE, new Object[] { column, type });
	}

	final AdapterException invalidIdColumn(String column) {
		return newErrorWithArgs(ERR_ID_COLUMN, new Object[] { column });
	}
}
