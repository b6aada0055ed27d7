/*
 * Holds the HTTPS settings (proxy host, port, login and password, the local listening port) along
 * with an SSL manager. It uses them to build Commons HttpClient instances that speak TLS through a
 * socket factory made from the manager's SSL context. In sendHttpsRequest, createHttpClient
 * assembles the host and proxy setup, the GET runs, and each exception or non-200 reply becomes a
 * named code on the caller's JxStatus. createHTTPSConnection runs that request against the connect
 * page with its own connection manager, so the live connection can be taken out afterwards.
 * Settings and SSL manager state round-trip through XML attributes and a child element.
 */
package com.obmevel.net.https;

import com.obmevel.net.JxProtocol;
import com.obmevel.util.StringUtils;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.xml.XMLUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JxHttpsProtocol extends JxProtocol
{
	/**
	 * Path fetched by createHTTPSConnection to open a connection that is then handed to the
	 * caller.
	 */
	public static final String HTTP_CONNECT_PAGE = "/Web/wc/WCConnect.html";
	public static final int DEFAULT_PROXY_PORT_NUM = 80;
	public static final int DEFAULT_PORT_NUM = 443;
	/**
	 * 120000 ms. Used as the base protocol's socket timeout and as the read timeout of every
	 * HttpClient built here.
	 */
	public static final int CONNECTION_TIMEOUT = 2 * 60 * 1000;

	private String proxyHost = null;
	private int proxyPort = DEFAULT_PROXY_PORT_NUM;
	private int protocolPort = DEFAULT_PORT_NUM;
	private String proxyLogin = null;
	private String proxyPassword = null;
	/**
	 * Listener side of this protocol, created together with the protocol object.
	 */
	private JxHttpsServer httpsServer = new JxHttpsServer();
	private boolean useProxy = false;
	private boolean useAuth = false;
	/**
	 * Built in the constructor. It supplies the SSL context for outgoing requests and for
	 * createSSLSocket, and its state is saved as a child XML element.
	 */
	private JxSSLManager sslManager = null;

	public JxHttpsProtocol()
	{
		super();

		setSocketTimeout(CONNECTION_TIMEOUT);
		sslManager = new JxSSLManager();
	}

	public JxSSLManager getSSLManager()
	{
		return sslManager;
	}

	public JxHttpsServer getHttpsServer()
	{
		return httpsServer;
	}

	public void setUseProxy(boolean useProxy)
	{
		this.useProxy = useProxy;
	}

	public boolean getUseProxy()
	{
		return useProxy;
	}

	public void setUseAuth(boolean useAuth)
	{
		this.useAuth = useAuth;
	}

	public boolean getUseAuth()
	{
		return useAuth;
	}

	public int getProtocolPort()
	{
		return protocolPort;
	}

	public void setProxyHost(String proxyHost)
	{
		this.proxyHost = proxyHost;
	}

	public String getProxyHost()
	{
		return proxyHost;
	}

	public void setProxyPort(int proxyPort)
	{
		this.proxyPort = proxyPort;
	}

	public int getProxyPort()
	{
		return proxyPort;
	}

	public void setProxyLogin(String proxyLogin)
	{
		this.proxyLogin = proxyLogin;
	}

	public String getProxyLogin()
	{
		return proxyLogin;
	}

	/**
	 * Surrounding blanks are dropped, so " x " is stored as "x". Null passes through unchanged.
	 * unserialize also goes through here, so loaded passwords are trimmed as well.
	 */
	public void setProxyPassword(String proxyPassword)
	{
		if(proxyPassword != null)
			proxyPassword = proxyPassword.trim();
		this.proxyPassword = proxyPassword;
	}

	public String getProxyPassword()
	{
		return proxyPassword;
	}

	/**
	 * A new validator is made for each request. The validator finds the SSL manager through the
	 * globally registered HTTPS protocol, not through this instance.
	 */
	private JxSSLValidator createSSLValidator()
	{
		return new JxHttpsProtocolSSLValidator();
	}

	/**
	 * Returns the GetMethod even when the request failed, so the caller must check status. If
	 * executeMethod throws, code stays -1 and the HTTP-code switch below is skipped because status
	 * is no longer a success.
	 */
	public GetMethod sendHttpsRequest(JxStatus status, String host, int port, String path, HttpConnectionManager connectionManager)
	{
		// Read once so that the handlers can blame network errors on the proxy or on the target
		// host.
		boolean isProxyUsed = getUseProxy();
		HttpClient hc = createHttpClient(status, createSSLValidator(), host, port);

		// With a null manager, HttpClient keeps its own. Either way, the read timeout is applied
		// to whichever manager ends up in use.
		if(connectionManager != null)
			hc.setHttpConnectionManager(connectionManager);
		hc.getHttpConnectionManager().getParams().setSoTimeout(CONNECTION_TIMEOUT);

		int code = -1;
		GetMethod gm = new GetMethod(path);
		try
		{
			code = hc.executeMethod(gm);
			// Releasing returns the connection to the manager. With the manager from
			// createHTTPSConnection, it is fetched back afterwards through getCurrentConnection.
			gm.releaseConnection();
		}
		catch(SSLHandshakeException e)
		{
			status.initialize("UNKNOWN_STATUS", 0, e);
			// The validator's UntrustedPublisherCertificateException arrives as the cause of the
			// handshake exception. It is reported with its own code, the host and the rejected
			// publisher name.
			if(e.getCause() instanceof UntrustedPublisherCertificateException)
			{
				UntrustedPublisherCertificateException upce = (UntrustedPublisherCertificateException)e.getCause();
				status.initialize("CONNECTION_STATUS_UNTRUSTED_SERVER", 0, upce);
				status.setParam("HOST", host);
				status.setParam("PUBLISHER", upce.getPublisher());
			}
			else
			{
				status.initialize("UNKNOWN_STATUS", 0, e);
			}
		}
		catch(SSLKeyException e)
		{
			status.initialize("UNKNOWN_STATUS", 0, e);
		}
		catch(SocketTimeoutException e)
		{
			// With a proxy, a timeout is reported as an unreachable proxy with the proxy's host
			// and port. Without one, it is a plain socket timeout.
			if(isProxyUsed)
			{
				status.initialize("CONNECTION_STATUS_PROXY_UNREACHEABLE", 0, e);
				status.setParam("HOST", getProxyHost());
				status.setParam("PORT", getProxyPort());
			}
			else
			{
				status.initialize("CONNECTION_STATUS_SOCKET_TIMEOUT", 0, e);
			}
		}
		catch(IOException e)
		{
			// Only unknown host, refused connection and no route count as unreachable. Any other
			// IOException falls to UNKNOWN_STATUS. The direct-host case passes -1 as the second
			// argument, where the other cases pass 0.
			if((e instanceof UnknownHostException) ||
				(e instanceof ConnectException) ||
				(e instanceof NoRouteToHostException))
			{
				if(isProxyUsed)
				{
					status.initialize("CONNECTION_STATUS_PROXY_UNREACHEABLE", 0, e);
					status.setParam("HOST", getProxyHost());
					status.setParam("PORT", getProxyPort());
				}
				else
				{
					status.initialize("CONNECTION_STATUS_HOST_UNREACHEABLE", -1, e);
					status.setParam("HOST", host);
					status.setParam("PORT", port);
				}
			}
			else
			{
				status.initialize("UNKNOWN_STATUS", 0, e);
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			status.initialize("UNKNOWN_STATUS", 0, e);
		}

		// Runs only when nothing above failed. For example, 200 leaves success, 407 becomes a
		// proxy authentication failure naming the proxy, and 503 becomes a server error with CODE
		// "503" and the reply's status text.
		if(status.isSuccess())
		{
			switch(code)
			{
				case 200:
					break;
				case 407:
					status.initialize("CONNECTION_STATUS_PROXY_AUTH_FAILED", 0, null);
					status.setParam("HOST", getProxyHost());
					status.setParam("PORT", getProxyPort());
					break;
				default:
					status.initialize("CONNECTION_STATUS_HTTP_SERVER_ERROR", 0, null);
					status.setParam("CODE", Integer.toString(code));
					status.setParam("MSG", gm.getStatusText());
					break;
			}
		}

		return gm;
	}

	/**
	 * When the SSL context cannot be built, status is set and the returned client has no host or
	 * proxy configuration.
	 */
	private HttpClient createHttpClient(JxStatus status, JxSSLValidator sslValidator, String host, int port)
	{
		HttpClient hc = new HttpClient();
		HostConfiguration hcf = new HostConfiguration();
		Protocol hp = null;
		try
		{
			SSLContext context = getSSLManager().createSSLContext(sslValidator);

			// The port given here is the scheme's default, so the target port is also used for
			// URLs that name none.
			hp = new Protocol("https", new JxHttpsProtocolSocketFactory(context), port);
		}
		catch(GeneralSecurityException e)
		{
			status.initialize("UNKNOWN_STATUS", 0, null);
		}

		if(status.isSuccess())
		{
			hcf.setHost(host, port, hp);

			String proxyHost = getProxyHost();
			int proxyPort = getProxyPort();
			String proxyLogin = getProxyLogin();
			String proxyPassword = getProxyPassword();
			boolean useProxy = getUseProxy();
			boolean useAuth = getUseAuth();

			if(useProxy)
			{
				// Without auth these defaults stand: empty domain and hostname, and the whole
				// login as the user name.
				String pdomain = "";
				String user = proxyLogin;
				String hostname = "";

				if(useAuth)
				{
					// Login may be given as DOMAIN\\user
					int pos = (proxyLogin != null) ? proxyLogin.indexOf('\\') : -1;
					if(pos > 0)
					{
						pdomain = proxyLogin.substring(0, pos);
						user = proxyLogin.substring(pos + 1);
					}
					// If the local name lookup fails, hostname stays empty and the NTLM
					// credentials are still registered.
					try
					{
						hostname = InetAddress.getLocalHost().getHostName();
					}
					catch(Exception e)
					{
					}
				}

				hcf.setProxy(proxyHost, proxyPort);
				// Credentials are set whenever a proxy is used and both login and password are
				// non-null, even with auth off. One scope covers any scheme with a plain username
				// and password; the other covers NTLM with domain and workstation.
				if((proxyLogin != null) && (proxyPassword != null))
				{
					hc.getState().setProxyCredentials(new AuthScope(proxyHost, proxyPort, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME), new UsernamePasswordCredentials(user, proxyPassword));
					hc.getState().setProxyCredentials(new AuthScope(proxyHost, proxyPort, AuthScope.ANY_REALM, new String("NTLM")), new NTCredentials(user, proxyPassword, hostname, pdomain));
				}
			}
			hc.setHostConfiguration(hcf);
		}

		return hc;
	}

	/**
	 * Each call gets its own manager with a 10-second connect timeout, linger 0, and the base
	 * protocol's buffer sizes. Returns null when the connect-page request fails.
	 */
	public HttpConnection createHTTPSConnection(JxStatus status, String host, int port)
	{
		HttpConnection httpConnection = null;
		JxApacheHttpConnectionManager connectionManager = null;

		connectionManager = new JxApacheHttpConnectionManager();
		connectionManager.getParams().setConnectionTimeout(10000);
		connectionManager.getParams().setLinger(0);
		connectionManager.getParams().setReceiveBufferSize(getSocketBufferSize());
		connectionManager.getParams().setSendBufferSize(getSocketBufferSize());
		sendHttpsRequest(status, host, port, JxHttpsProtocol.HTTP_CONNECT_PAGE, connectionManager);
		if(status.isSuccess())
		{
			httpConnection = connectionManager.getCurrentConnection();
		}

		return httpConnection;
	}

	/**
	 * Closes the socket, then hands the connection back to its manager. The connection must not be
	 * used afterwards.
	 */
	public void releaseHttpsConnection(HttpConnection con)
	{
		con.close();
		con.releaseConnection();
	}

	/**
	 * Layers TLS over an already connected socket, naming the peer by IP address and port.
	 * autoClose decides whether closing the TLS socket also closes the one beneath. The listener
	 * passes a null validator.
	 */
	public SSLSocket createSSLSocket(Socket socket, JxSSLValidator sslValidator, boolean autoClose) throws IOException, GeneralSecurityException
	{
		SSLSocket sslSocket = null;

		SSLContext context = getSSLManager().createSSLContext(sslValidator);

		SSLSocketFactory socketFactory = context.getSocketFactory();

		sslSocket = (SSLSocket)socketFactory.createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), autoClose);

		return sslSocket;
	}

	////////////////////////////////////////////////////////////////////////////

	@Override
	public String getLabel()
	{
		return "HTTPS";
	}

////////////////////////////////////////////////////////////////////////////
//	XML PERSISTENCE
////////////////////////////////////////////////////////////////////////////

	private static final String HOST_ATTRIBUTE = "Host";
	/**
	 * Holds the proxy port. The listening port goes under SSL_PORT_ATTRIBUTE.
	 */
	private static final String PORT_ATTRIBUTE = "Port";
	private static final String SSL_PORT_ATTRIBUTE = "SSLPort";
	private static final String USE_PROXY_ATTRIBUTE = "UseProxy";
	private static final String USE_AUTH_ATTRIBUTE = "UseAuth";

	@Override
	public void serialize(Document document, Element element)
	{
		// Base-class attributes are written first, then the proxy settings on the same element.
		super.serialize(document, element);
		// Authentication
		XMLUtils.setBooleanAttribute(element, USE_AUTH_ATTRIBUTE, getUseAuth());
		// Use Proxy
		XMLUtils.setBooleanAttribute(element, USE_PROXY_ATTRIBUTE, getUseProxy());
		// Proxy Host
		String host = StringUtils.getString(getProxyHost());
		// The Host, Login and Password attributes are left out whenever StringUtils.getString
		// yields null.
		if(host != null)
			element.setAttribute(HOST_ATTRIBUTE, host);
		// Proxy Port
		XMLUtils.setIntAttribute(element, PORT_ATTRIBUTE, getProxyPort());

		// Proxy Login
		String login = StringUtils.getString(getProxyLogin());
		if(login != null)
			element.setAttribute("Login", login);
		// Proxy Password
		String password = StringUtils.getString(getProxyPassword());
		if(password != null)
			element.setAttribute("Password", password);

		// Port
		XMLUtils.setIntAttribute(element, PORT_ATTRIBUTE, getProxyPort());
		// SSL Port
		XMLUtils.setIntAttribute(element, SSL_PORT_ATTRIBUTE, getProtocolPort());

		// Certificates
		JxSSLManager sslManager = getSSLManager();
		// The SSL manager writes into its own child element, named by the manager.
		Element sslElement = document.createElement(sslManager.getRootNodeName());
		sslManager.serialize(document, sslElement);
		element.appendChild(sslElement);
	}

	@Override
	public void unserialize(Document document, Element element)
	{
		// When the Port attribute is absent, the proxy port falls back to 80.
		super.unserialize(document, element);
		// Use Proxy
		setUseProxy(XMLUtils.getBooleanAttribute(element, USE_PROXY_ATTRIBUTE));
		// Authentication
		setUseAuth(XMLUtils.getBooleanAttribute(element, USE_AUTH_ATTRIBUTE));
		// Proxy Host
		setProxyHost(StringUtils.getString(element.getAttribute(HOST_ATTRIBUTE)));
		// Proxy Port
		setProxyPort(XMLUtils.getIntAttribute(element, PORT_ATTRIBUTE, DEFAULT_PROXY_PORT_NUM));
		// Proxy Login
		setProxyLogin(StringUtils.getString(element.getAttribute("Login")));
		// Proxy Password
		setProxyPassword(StringUtils.getString(element.getAttribute("Password")));
		// Port
		setProxyPort(XMLUtils.getIntAttribute(element, PORT_ATTRIBUTE, DEFAULT_PROXY_PORT_NUM));

		// Certificates
		JxSSLManager sslManager = getSSLManager();
		// The child is looked up by the literal name "SSLManager". If it is absent, the manager's
		// current state is left as is.
		Element sslElement = XMLUtils.getSingleChild(element, "SSLManager");
		if(sslElement != null)
			sslManager.unserialize(document, sslElement);
	}
}
