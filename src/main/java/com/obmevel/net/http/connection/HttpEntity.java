/*
 * Models an HTTP message as a head line plus a header table, read from and written to byte
 * streams. readHeader takes the head line, then "name: value" lines up to the first empty line;
 * readBody then reads exactly Content-Length bytes into a caller's buffer. writeHeader and
 * writeBody do the reverse, and each records the size of what it last handled. Subclasses set or
 * parse the head line around these base calls. Only toString is synchronized.
 */
package com.obmevel.net.http.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class HttpEntity {

	public static final String HEADER_PROXY_AUTHENTICATE = "Proxy-Authenticate";
	public static final String HEADER_CONTENT_LENGTH = "Content-Length";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_HOST = "Host";
	public static final String HEADER_PROXY_CONNECTION = "Proxy-Connection";
	public static final String HEADER_CONNECTION = "Connection";
	public static final String HEADER_PRAGMA = "Pragma";
	public static final String HEADER_USER_AGENT = "User-Agent";
	public static final String HEADER_ACCEPT = "Accept";
	public static final String HEADER_ACCEPT_RANGES = "Accept-Ranges";
	public static final String HEADER_AUTHORIZATION = "Authorization";
	public static final String HEADER_PROXY_AUTHORIZATION = "Proxy-authorization";
	public static final String HEADER_CACHE_CONTROL = "Cache-Control";

	public static final String CRLF = "\r\n";

	/**
	 * writeHeader sets this to the character count of the header text; readHeader sets it to the
	 * head line plus its CRLF and the header lines without theirs.
	 */
	private int headerSize = 0;
	private int bodySize = 0;
	private String headLine = "";
	/**
	 * Caps each read line at 2048 bytes including its CRLF, and is reused by every readLine call.
	 */
	private byte[] lineBuffer = new byte[2048];
	/**
	 * Keys keep the case they arrived with; getHeaderValue matches case-insensitively, but
	 * setHeaderValue puts and removes by exact key, so two spellings of one name can coexist.
	 */
	private Hashtable headers = new Hashtable();

	public HttpEntity() {
		super();
	}

	public String getHeadLine() {
		return headLine;
	}

	public void setHeadLine(String p_strHeadLine) {
		headLine = p_strHeadLine;
	}

	public int getContentLength() {
		int ret = 0;
		String strLength = getHeaderValue(HttpEntity.HEADER_CONTENT_LENGTH);
		if (strLength != null) {
			// An absent header gives 0; a non-numeric value makes parseInt throw
			// NumberFormatException.
			ret = Integer.parseInt(strLength);
		}
		return ret;
	}

	public int getSuplDataSize() {
		return headerSize;
	}

	public int getRealDataSize() {
		return bodySize;
	}

	public int getDataSize() {
		return headerSize + bodySize;
	}

	public void setContentLength(int p_nLength) {
		setHeaderValue(HttpEntity.HEADER_CONTENT_LENGTH, "" + p_nLength);
	}

	public void clear() {
		clearHeaders();
	}

	public void writeHeader(OutputStream out) throws IOException {

		String strHeader = "" + getHeadLine() + HttpEntity.CRLF;

		// Hashtable enumeration follows no insertion order, so header order on the wire is not
		// controlled.
		Enumeration enumer = headers.keys();
		String key;
		while (enumer.hasMoreElements()) {
			key = (String) enumer.nextElement();
			String strValue = (String) headers.get(key);
			strHeader += key + ":" + strValue + HttpEntity.CRLF;
		}

		strHeader += HttpEntity.CRLF;

		out.write(strHeader.getBytes());
		out.flush();
		// Counts characters, while getBytes encodes with the platform charset.
		headerSize = strHeader.length();
	}

	public void writeBody(OutputStream out, byte[] body) throws IOException {

		int nContentLength = getContentLength();

		// Content-Length, not body.length, decides how much is sent: a length of 10 with a 4-byte
		// body throws, and 0 writes nothing.
		if (nContentLength < 0 || nContentLength > body.length) {
			throw new IOException("Bad Content-Length: " + nContentLength);
		}

		if (nContentLength > 0) {

			out.write(body, 0, nContentLength);
			out.flush();
		}
		bodySize = nContentLength;
	}

	public void readHeader(InputStream in) throws IOException {

		// Drops headers left from a previously read or written message.
		clear();

		int nHeaderSize = 0;

		String strLine = readLine(in);

		setHeadLine(strLine);
		nHeaderSize += strLine.length() + HttpEntity.CRLF.length();

		strLine = null;
		String strKey;

		// Ends at the first empty line; since readLine throws at end of stream, a header block
		// without its blank line throws.
		while ((strLine = readLine(in)).length() != 0) {

			nHeaderSize += strLine.length();

			int nIndex = strLine.indexOf(":");
			// Lines without a colon are skipped; a repeated name keeps only its last value.
			if (nIndex != -1) {

				strKey = strLine.substring(0, nIndex).trim();
				setHeaderValue(strKey, strLine.substring(nIndex + 1,
						strLine.length()).trim());
			}
		}

		headerSize = nHeaderSize;
		bodySize = getContentLength();

	}

	public void readBody(InputStream in, byte[] body) throws IOException {

		int nRead;
		int nTotal = 0;
		int nToRead = getContentLength();

		if (nToRead < 0 || nToRead > body.length) {
			throw new IOException("Bad Content-Length: " + nToRead);
		}

		// read may return fewer bytes than asked, so the offset advances: 100 bytes arriving as 60
		// then 40 take two reads, the second at offset 60 asking for 40.
		while (nToRead > 0) {

			nRead = in.read(body, nTotal, nToRead);

			if (nRead == -1) {
				throw new IOException("End of stream reached.");
			}

			nToRead -= nRead;
			nTotal += nRead;
		}
	}

	@Override
	public synchronized String toString() {

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			writeHeader(out);
		} catch (IOException e) {
		}

		return out.toString();
	}

	/**
	 * Reads one CRLF-terminated line from the stream into the line buffer.
	 */
	private String readLine(InputStream in) throws IOException {

		byte[] pByteLine = lineBuffer;

		char ch1;
		int nByte;
		int nCurPos = 0;
		// Starting with a space keeps a leading LF from ending the line.
		char ch0 = '\u0020';

		do {

			nByte = in.read();

			if (nByte == -1) {
				throw new IOException("End of Stream reached.");
			}

			ch1 = (char) nByte;
			pByteLine[nCurPos] = (byte) nByte;

			// Only CR directly followed by LF ends a line; nCurPos points at the LF, so minus one
			// drops the CR, e.g. "GET / HTTP/1.0\r\n" has LF at 15 and yields 14 characters.
			if (ch0 == '\r' && ch1 == '\n') {
				nCurPos = nCurPos - 1;
				return new String(pByteLine, 0, nCurPos);
			}

			ch0 = ch1;
			nCurPos++;

		} while (nCurPos < pByteLine.length);

		// Reached when 2048 bytes pass without a CRLF.
		String strMsg = new String(pByteLine);

		throw new IOException("Bad Http Line: \"" + strMsg + "\"");
	}

	/**
	 * Returns the live table, so changes by the caller affect what writeHeader sends.
	 */
	public Hashtable getHeaders() {
		return headers;
	}

	public void clearHeaders() {
		headers.clear();
	}

	public int getHeaderCount() {
		return headers.size();
	}

	public String getHeaderValue(String headerName) {
		// header names are case-insensitive
		Enumeration enumer = headers.keys();
		// With several keys differing only in case, the first one enumerated wins.
		while (enumer.hasMoreElements()) {
			String key = (String) enumer.nextElement();
			if (key.equalsIgnoreCase(headerName)) {
				return (String) headers.get(key);
			}
		}
		return null;
	}

	public void setHeaderValue(String headerName, String headerValue) {
		// A null value removes the exact key only.
		if (headerValue != null) {
			headers.put(headerName, headerValue);
		} else {
			headers.remove(headerName);
		}
	}

}
