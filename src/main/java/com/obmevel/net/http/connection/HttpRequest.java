/*
 * Request form of the entity: writing builds the head line from method, page and HTTP/1.0 before
 * the base header write. Reading splits the head line into method and page and cuts an absolute
 * http URL down to its path. The method accepts only GET or POST.
 */
package com.obmevel.net.http.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpRequest extends HttpEntity {

	public static final String POST = "POST";
	public static final String GET = "GET";

	// Fields
	private String method = HttpRequest.GET;
	private String page = "/";

	// -----------------------------------------------
	// -- Constructor
	// -----------------------------------------------
	public HttpRequest() {
		super();
	}

	// -----------------------------------------------
	// -- Setters and Getters
	// -----------------------------------------------

	public void setMethod(String p_strMethod) {
		// Other methods such as "HEAD" are ignored, keeping the previous value; a null argument
		// throws.
		if( p_strMethod.equals(HttpRequest.POST) || p_strMethod.equals(HttpRequest.GET) ) {
			method = p_strMethod;
		}
	}

	public String getMethod() {
		return method;
	}

	public void setPage(String p_strPage) {
		page = p_strPage;
	}

	public String getPage() {
		return page;
	}

	// -----------------------------------------------
	// -- HTTP Data
	// -----------------------------------------------

	@Override
	public void writeHeader(OutputStream out) throws IOException {
		setHeadLine("" + getMethod() + " " + getPage() + " " + "HTTP/1.0");
		super.writeHeader(out);
	}

	@Override
	public void readHeader(InputStream in) throws IOException {
		super.readHeader(in);
		
		String strHeaderLine = getHeadLine();
		String strMethod = null;
		String strPage = null;
		
		int nSeparator1 = strHeaderLine.indexOf(' ');
		// lastIndexOf lets the page hold spaces, so "GET /a b HTTP/1.0" gives "/a b"; fewer than
		// two spaces or an empty method fall back to GET and an empty page.
		int nSeparator2 = strHeaderLine.lastIndexOf(' ');
		
		if( nSeparator1 > 0 && nSeparator2 > nSeparator1) {
			strMethod = strHeaderLine.substring(0, nSeparator1);
			strPage = strHeaderLine.substring(nSeparator1 + 1, nSeparator2);
		} else {
			// Default
			strMethod = HttpRequest.GET;
			strPage = "";
		}
		
		if( strPage.indexOf("http://") == 0) {
			int cIndex = strPage.indexOf('/', "http://".length() + 1);
			if( cIndex != -1) {
				strPage = strPage.substring(cIndex);
			}
		}
		
		setPage(strPage);
		setMethod(strMethod);
	}

}
