/*
 * Stand-in for the maker's online service (account look-up and relay directory), which cannot be had here:
 * a plain HTTPS server on 127.0.0.1, one request per connection.
 *   GET /public/get_servers.jsp?user_name=&user_password=&virtual_port=
 *       200 with WS_STATUS_ID 0, the relay stand-in's WC_SERVER_ADDRESS and WC_SERVER_PORT, WS_SCHEME_LABEL and
 *       WS_SCHEME_BANDWIDTH (-1: unlimited) from the account's line (login=password hash,bandwidth,label) for a
 *       listed login and its password hash; otherwise WS_STATUS_ID 1.
 *       The wizards' probes send no query and only check the 200.
 *   GET /Web/wc/WCConnect.html  200
 *   anything else  404
 * In process: new OnlineServiceStandIn(context, accounts, relayPort).start(port) (0: any free port, the port
 * taken is returned), stop().
 */
package com.obmevel.standin;

import com.obmevel.net.http.connection.HttpEntity;
import com.obmevel.net.http.connection.HttpRequest;
import com.obmevel.net.http.connection.HttpResponse;
import com.obmevel.net.https.JxHttpsProtocol;
import com.obmevel.util.log.JxLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;

public class OnlineServiceStandIn
{
	private static JxLogger logger = new JxLogger(OnlineServiceStandIn.class);

	public static final String SERVERS_PAGE = "/public/get_servers.jsp";
	public static final String RELAY_ADDRESS = "127.0.0.1";

	private SSLContext context = null;
	private Properties accounts = null;
	private int relayPort = 0;
	private ServerSocket serverSocket = null;

	public OnlineServiceStandIn(SSLContext context, Properties accounts, int relayPort)
	{
		this.context = context;
		this.accounts = accounts;
		this.relayPort = relayPort;
	}

	public int start(int port) throws IOException
	{
		serverSocket = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(this::accept, "OnlineServiceStandIn").start();
		logger.logInfo("Start", "OK", "Port", serverSocket.getLocalPort());
		return serverSocket.getLocalPort();
	}

	public void stop()
	{
		try
		{
			serverSocket.close();
		}
		catch(IOException e)
		{
		}
	}

	private void accept()
	{
		while(true)
		{
			try
			{
				Socket socket = serverSocket.accept();
				Thread thread = new Thread(() -> answer(socket), "OnlineServiceStandIn-Request");
				thread.setDaemon(true);
				thread.start();
			}
			catch(IOException e)
			{
				break;
			}
		}
		logger.logInfo("Stop", "OK");
	}

	private void answer(Socket socket)
	{
		try(Socket s = socket)
		{
			s.setSoTimeout(60000);
			HttpRequest request = new HttpRequest();
			request.readHeader(new BufferedInputStream(s.getInputStream()));
			String page = request.getPage();
			int pos = page.indexOf('?');
			String path = (pos < 0) ? page : page.substring(0, pos);

			HttpResponse response = new HttpResponse();
			int code = HttpResponse.HTTP_STATUS_CODE_OK;
			if(path.equals(SERVERS_PAGE))
				lookUp(parseQuery((pos < 0) ? "" : page.substring(pos + 1)), response);
			else if(!path.equals(JxHttpsProtocol.HTTP_CONNECT_PAGE))
				code = HttpResponse.HTTP_STATUS_PAGE_NOT_FOUND;
			response.setStatusCode(code);
			response.setStatusMessage(HttpResponse.getStatusMessage(code));
			response.setHeaderValue(HttpEntity.HEADER_CONNECTION, "close");
			response.setContentLength(0);
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			response.writeHeader(out);
			logger.logFine("Request", "Answered", new String[]{"Path", "Code"}, new Object[]{path, code});
		}
		catch(IOException e)
		{
			logger.log(Level.WARNING, "Request", "Failed", e);
		}
	}

	private void lookUp(Hashtable<String, String> query, HttpResponse response)
	{
		String login = query.get("user_name");
		String hash = query.get("user_password");
		String account[] = StandInServers.account(accounts, login, hash);
		boolean known = (account != null);
		response.setHeaderValue("WS_STATUS_ID", known ? "0" : "1");
		if(known)
		{
			response.setHeaderValue("WC_SERVER_ADDRESS", RELAY_ADDRESS);
			response.setHeaderValue("WC_SERVER_PORT", Integer.toString(relayPort));
			response.setHeaderValue("WS_SCHEME_LABEL", account[2]);
			response.setHeaderValue("WS_SCHEME_BANDWIDTH", account[1]);
		}
		logger.logInfo("Account", known ? "Look-up OK" : "Look-up Refused", new String[]{"Login", "VirtualPort"}, new Object[]{login, query.get("virtual_port")});
	}

	private static Hashtable<String, String> parseQuery(String query)
	{
		Hashtable<String, String> values = new Hashtable<String, String>();
		for(String pair : query.split("&"))
		{
			int pos = pair.indexOf('=');
			if(pos > 0)
				values.put(URLDecoder.decode(pair.substring(0, pos), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(pos + 1), StandardCharsets.UTF_8));
		}
		return values;
	}
}
