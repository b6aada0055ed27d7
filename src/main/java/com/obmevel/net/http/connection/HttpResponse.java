/*
 * Response form of the entity: writing builds an HTTP/1.1 status line from code and optional
 * message, and reading parses them back. A static table maps the two listed codes to messages for
 * callers.
 */
package com.obmevel.net.http.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class HttpResponse extends HttpEntity {

	public final static int HTTP_STATUS_CODE_OK = 200;
	public final static int HTTP_STATUS_PAGE_NOT_FOUND = 404;

	/**
	 * Mapping between status codes and status messages, fill it in as you go!
	 */
	public static final Hashtable s_pHttpStatusMessage = new Hashtable();

	static {

		// --------------- 2XX Successful
		s_pHttpStatusMessage.put(new Integer(HTTP_STATUS_CODE_OK), "OK");

		// --------------- 4XX Client Error
		s_pHttpStatusMessage.put(new Integer(HTTP_STATUS_PAGE_NOT_FOUND), "Not Found (WC)");
	}

	/**
	 * Returns null for any code not in the table, e.g. 500.
	 */
	public static String getStatusMessage(int nCode) {
		return (String) s_pHttpStatusMessage.get(new Integer(nCode));
	}

	/**
	 * Stays 0 until set; readHeader stores -1 when the code is missing or not a number.
	 */
	private int statusCode = 0;
	private String statusMessage = null;

	// ---------------------------------------------
	// -- Constructor
	// ---------------------------------------------
	public HttpResponse() {
		super();
	}

	// ---------------------------------------------
	// -- SetGet
	// ---------------------------------------------

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int code) {
		statusCode = code;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String message) {
		statusMessage = message;
	}

	@Override
	public void writeHeader(OutputStream out) throws IOException {
		// The reason is omitted when the message is null, e.g. code 200 alone gives "HTTP/1.1
		// 200".
		String strHeadLine = "HTTP/1.1 " + getStatusCode();
		if (getStatusMessage() != null) {
			strHeadLine += " " + getStatusMessage();
		}
		setHeadLine(strHeadLine);
		super.writeHeader(out);
	}

	@Override
	public void readHeader(InputStream in) throws IOException {
		super.readHeader(in);

		String strHeaderLine = getHeadLine();

		String strMessage = null;
		int nCode = -1;
		int nSeparator1 = strHeaderLine.indexOf(' ');
		// The second space is searched after the first: "HTTP/1.1 404 Not Found" gives code "404"
		// and message "Not Found", the rest of the line with its spaces; "HTTP/1.1 200" has none,
		// giving -1.
		int nSeparator2 = strHeaderLine.indexOf(' ', nSeparator1 + 1);

		// With no space at all the code stays -1 and the message null.
		if (nSeparator1 > 0) {
			String strCode;
			if (nSeparator2 > nSeparator1) {
				strCode = strHeaderLine.substring(nSeparator1 + 1, nSeparator2);
				strMessage = strHeaderLine.substring(nSeparator2 + 1);
			} else {
				// Status line without a reason phrase
				strCode = strHeaderLine.substring(nSeparator1 + 1);
			}

			// A non-numeric code leaves nCode at -1.
			try {
				nCode = Integer.parseInt(strCode);
			} catch (NumberFormatException e) {
			}
		}

		// Both fields are always overwritten, so nothing from an earlier read survives.
		setStatusMessage(strMessage);
		setStatusCode(nCode);
	}
	
}
