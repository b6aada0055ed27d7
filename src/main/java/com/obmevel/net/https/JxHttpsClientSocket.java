/*
 * Client side of a tunnelled link: it opens an HTTPS connection through JxHttpsProtocol,
 * optionally to a server address looked up from an online service page, and then runs a binary
 * request/response exchange over that connection's SSL socket. performConnect drives the sequence.
 * It resolves the server, creates the connection, stops an admin reconnect if the local source
 * address changed, and sends the request info. It then reads past heartbeat responses, maps the
 * response status onto the JxStatus and, on success, builds a new SSL socket over the plain socket
 * in the role the response assigns. The JxStatus is both input and output, and each stage runs
 * only while it still reports success. performClose closes the plain socket, drops the cached
 * server and releases the stored connection.
 */
package com.obmevel.net.https;

import com.obmevel.net.JxSocket;
import com.obmevel.net.JxSocketAddress;
import com.obmevel.net.JxSocketHandshakeException;
import com.obmevel.net.server.SocketResponseInfo;
import com.obmevel.util.IntegerUtils;
import com.obmevel.util.StringUtils;
import com.obmevel.util.SystemUtil;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.util.net.SocketUtil;
import com.obmevel.wallcooler.log.WCCLogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.logging.Level;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpMethod;

/**
 * Every method that needs the protocol casts getProtocol() to JxHttpsProtocol, so this socket must
 * be set up with that protocol or those methods throw ClassCastException.
 */
public class JxHttpsClientSocket extends JxSocket
{
    // -----------------------------------------------------------------
    // Members
    // -----------------------------------------------------------------

    protected HttpConnection    m_pHttpConnection    = null;
    
    /**
     * Server found through the online service page. It is kept across reconnects and cleared by a
     * fresh connect or by performClose, so a reconnect goes back to the same server.
     */
    private JxSocketAddress     cachedOnlineServer   = null;
    /**
     * Plain socket under the HTTPS connection, assigned once the connection exists and cleared
     * after the request exchange, so performClose can close it while it is set.
     */
    private Socket              plainSocket = null;
    /**
     * Source address, as a long, of the last admin connection's SSL socket; 0 means nothing is
     * recorded yet and turns off the NIC-change check.
     */
    private long                lastSrcAddress = 0L;
    
    // -----------------------------------------------------------------
    // Public API : Online Address
    // -----------------------------------------------------------------

    public JxHttpsClientSocket()
    {
        super();
    }    
    
    /**
     * After this, the next resolveOnlineServer call queries the online service again instead of
     * reusing an address.
     */
    private void clearOnlineServer()
    {
        cachedOnlineServer = null;
    }

    /**
     * UTF-8 support is required of every JVM, so the wrapped exception is not expected in
     * practice; String.valueOf turns a null value into the text "null" before encoding.
     */
    private static String encodeQueryValue(Object value)
    {
        try
        {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Returns the cached online server address, querying the online service if none is cached.
     */
    private JxSocketAddress resolveOnlineServer(JxStatus status)
    {
        // A failed query returns null and caches it, so the service is asked again on the next
        // call instead of the failure being remembered.
        if ( cachedOnlineServer == null )
        {
            cachedOnlineServer = getOnlineServerHostFromJsp(status);
        }
        return cachedOnlineServer;
    }

    public long getOnlineServiceAddress()
    {
        // Stays 0 when the online server is not used or the host name can't be resolved.
        long serviceAddr = 0;
        JxHttpsProtocol httpsProtocol = (JxHttpsProtocol) getProtocol();
            
        if ( getUseOnlineServer() )
        {
            String host = httpsProtocol.getOnlineHost();
            try
            {
                // Performs a DNS lookup of the online host on every call; an unknown host is
                // swallowed and leaves the result at 0.
                InetAddress inetAddress = InetAddress.getByName(host);
                String ipAddrString = inetAddress.getHostAddress();
                serviceAddr = IPAddressUtil.toLong(ipAddrString);            
            }
            catch (UnknownHostException ex)
            {
            }
        }

        return serviceAddr;
    }

    public long getOnlineServerAddress()
    {
        long serverAddr = 0;
        if ( getUseOnlineServer())
        {
            // Performs no lookup: returns 0 until a successful resolve has cached an address.
            if (cachedOnlineServer != null)
            {
                serverAddr = cachedOnlineServer.getAddress();
            }
        }
        return serverAddr;
    }

    public static String getHeaderValue ( HttpMethod httpMethod, String key )
    {
        // Returns null when the header is absent; otherwise the trimmed header value is passed
        // through StringUtils.getString.
        Header pHeader = httpMethod.getResponseHeader(key);
        String value = null;
        if (pHeader != null)
        {
            value = StringUtils.getString(pHeader.getValue().trim());
        }
        return value;
    }
    
    public JxSocketAddress getOnlineServerHostFromJsp(JxStatus status)
    {
        // The overload fills this address in place; it is returned only when the status still
        // reports success, otherwise the caller gets null.
        JxSocketAddress pServerAddr = new JxSocketAddress();        
        getOnlineServerHostFromJsp(status, pServerAddr);
        return status.isSuccess() ? pServerAddr : null;
    }
    
    public HttpMethod getOnlineServerHostFromJsp(JxStatus status, JxSocketAddress serverAddr)
    {
        JxHttpsProtocol httpsProtocol = (JxHttpsProtocol) getProtocol();
            
        // Get parameters
        String serverHost = httpsProtocol.getOnlineHost();
        int virtualPort = getVirtualPort();
        int serverPort = httpsProtocol.getOnlinePort();
        // User name and password come from the request info and are sent as query parameters to
        // the online service page.
        String userName = getRequestInfo().getUserName();
        String password = getRequestInfo().getPassword();

        log.logFiner("Connect", "Get Online Server...");        
        
        // Get Connect Info Page
        String script = "/public/get_servers.jsp?user_name=" + encodeQueryValue(userName) + "&" 
                      + "user_password" + "=" 
                      + encodeQueryValue(password) + "&" + "virtual_port" 
                      + "=" + virtualPort;
        // Both credentials are URL-encoded, so characters such as & or = cannot break the query;
        // the virtual port is an int and needs no encoding. The result is read only from response
        // headers.
        HttpMethod httpMethod = httpsProtocol.sendHttpsRequest(status, serverHost, serverPort, script, null);
        // If the HTTPS request itself failed, no headers are read and the method is returned with
        // the status left as the protocol set it.
        if ( status.isSuccess() )
        {
            // Read Server Address from Header
            Header pAddrHeader = httpMethod.getResponseHeader("WC_SERVER_ADDRESS");
            Header pPortHeader = httpMethod.getResponseHeader("WC_SERVER_PORT");
            Header pStatusSuccess = httpMethod.getResponseHeader("WS_STATUS_ID");
            Header pStatusMsg = httpMethod.getResponseHeader("WS_STATUS_MSG");

            String statusSuccess = pStatusSuccess != null ? pStatusSuccess.getValue().trim() : "";
            String statusMsg = pStatusMsg != null ? pStatusMsg.getValue() : "";
            // The code maps as 0 success, 1 auth failure, 2 no server, 4 server-supplied message;
            // a missing or unparseable header yields the fallback 3, which falls into the final
            // unknown-problem branch.
            int    iStatusSuccess = IntegerUtils.parseInt(statusSuccess, 10, 3);
            
            // Validate response
            if (iStatusSuccess == 0)
            {               
                String serverAddrString = pAddrHeader != null ? pAddrHeader.getValue().trim() : "";
                String portString = pPortHeader != null ? pPortHeader.getValue().trim() : "";
                
                String serverHostname = StringUtils.getString(serverAddrString); 
                // An empty or non-numeric port header gives -1, which fails the > 0 test below, so
                // the address is not initialized.
                int serverPortInt = IntegerUtils.parseInt(portString, 10, -1);
                                                
                // Both a host name and a positive port are needed; otherwise serverAddr keeps
                // whatever state it was created with and the validity check below decides.
                if (serverHostname != null && serverPortInt > 0)
                {
                    serverAddr.initialize(serverHostname, serverPortInt);
                }
                
                // Log & update status                
                if (serverAddr == null || !serverAddr.isValid())
                {
                    serverAddr = null;
                    status.initialize("CONNECTION_STATUS_OSERVICE_NO_SERVER", -1, null);
                    
                    log.logWarn("Connect", "Get Online Server Failed", 
                                "Status", WCCLogUtil.format(status));
                }                
                else
                {
                    log.logFine("Connect", "Get Online Server OK", 
                                "Address", WCCLogUtil.formatSocketAddress(serverAddr));
                }            
            }
            // Error
            else
            {
                // auth failed
                if (iStatusSuccess == 1)
                {
                    status.initialize("CONNECTION_STATUS_AUTH_FAILED", 0, null);
                    status.setParam("USERNAME", userName);
                }
                // no server available
                else if (iStatusSuccess == 2)
                {
                    status.initialize("CONNECTION_STATUS_OSERVICE_NO_SERVER", -1, null);
                }
                
                // status message supplied by the server
                else if (iStatusSuccess == 4)
                {
                    String headerMessage = getHeaderValue  (httpMethod, "WS_STATUS_MSG");
                    String headerDesc =  getHeaderValue (httpMethod, "WS_STATUS_MSG_DESC");
                    String headerId  =  getHeaderValue (httpMethod, "WS_STATUS_MSG_HELP_ID");
                    
                    status.initialize("CONNECTION_STATUS_OSERVICE_NO_SERVER", 0, null);
                    status.setType(headerId);
                    status.setLocalizedHelp(headerDesc);
                    status.setLocalizedType(headerMessage);
                }
                // other error
                else
                {
                    // Any other code, including the fallback 3, is reported as an unknown problem
                    // naming the host that was asked.
                    status.initialize("CONNECTION_STATUS_OSERVICE_UKN_PROBLEM", 0, null);
                    status.setParam("HOST", serverHost);
                }

                // Logs the raw status code and message headers, whichever of the error branches
                // ran.
                log.logWarn("Connect", "Get Online Server Failed", 
                            new String[]{"Status", "Message"}, 
                            new Object[]{statusSuccess, statusMsg});
            }
            
        } // if status.isSuccess()

        // Returned so callers can inspect further response headers; the resolved address itself is
        // delivered through serverAddr.
        return httpMethod;
    }
   
    // -------------------------------------------------------------
    // Socket API Override
    // -------------------------------------------------------------
    
    @Override
    protected void performConnect(JxStatus status, boolean reconnect, long nTimeout)
    {  
        // Used only to report the elapsed time in the final log entry.
        long startTime = SystemUtil.currentMarkMillis();

        log.logFiner("Connect", "Perform Connect...", 
                     new String[]{"Reconnect", "Timeout"},
                     new Object[]{reconnect, nTimeout});
        

        JxHttpsProtocol httpsProtocol = (JxHttpsProtocol) getProtocol();

        // Without the online server, the host from getHost() and the protocol port are used
        // directly.
        boolean        bConnectToOnlineServer = getUseOnlineServer();
        
        JxHttpConnection pHttpConnection = null;
        SSLSocket      pSSLSocket = null;        
        SocketResponseInfo pResponseInfo = new SocketResponseInfo();
        
        String     serverHost = getHost();
        int        serverPort = httpsProtocol.getProtocolPort();
        
        // Get host to connect to from online service if needed
        if (bConnectToOnlineServer)
        {
            // A fresh connect asks the online service again; a reconnect keeps the cached server
            // so it returns to the same one.
            if ( !reconnect )
            {
                clearOnlineServer();
            }

            JxSocketAddress pHostsFromGetServersPage = resolveOnlineServer(status);
            // On lookup failure the default host and port stay in place, but the failed status
            // keeps the connection from being created.
            if (pHostsFromGetServersPage != null)
            {
                serverHost = pHostsFromGetServersPage.getAddressAsString();
                serverPort = pHostsFromGetServersPage.getPort();
            }
        }
        
        // ----------------------------------------------------------
        // Create connection to server (including apache https connection)
        // ----------------------------------------------------------
        
        if ( status.isSuccess() )
        {
            log.logFiner("Connect", "Create Http Connection...", 
                         new String[]{"Host", "Port"},
                         new Object[]{serverHost, serverPort});
            
            // The cast needs the protocol to return a JxHttpConnection or null; a null result is
            // handled just below.
            pHttpConnection = (JxHttpConnection) httpsProtocol.createHTTPSConnection(status, serverHost, serverPort);            
            
            log.logFine("Connect", "Create Http Connection OK", 
                        new String[]{"Host", "Port"},
                        new Object[]{serverHost, serverPort});
        }
        
        // ----------------------------------------------------------
        // Check if http connection is created
        // ----------------------------------------------------------
        
        if ( pHttpConnection == null )
        {
            log.logWarn("Connect", "Failed: No HttpConnection", 
                        "Status", WCCLogUtil.format(status));
        }
        else 
        {
            // ----------------------------------------------------------
            // Check for Router NIC Switch
            // ----------------------------------------------------------
            
            pSSLSocket = pHttpConnection.getInternalSSLSocket();
            // Stored in the field so performClose can close it while the exchange below is
            // running.
            plainSocket = pHttpConnection.getInternalPlainSocket();
            
            // For admins, the source address of each new connection is recorded, and a reconnect
            // is refused if it differs from the previous one.
            if ( isAdmin() )
            {
                long lastAddress = lastSrcAddress;
                long currAddress = SocketUtil.getSocketSrcAddress(pSSLSocket);
                lastSrcAddress = currAddress; 
                
                // All three conditions are needed: only a reconnect, with a recorded earlier
                // address that differs from the current one, is aborted. A first connect, or one
                // with lastAddress 0, only records the address.
                if ( reconnect && (lastAddress != 0) && currAddress != lastAddress )
                {
                   log.logInfo("Connect", "Internal Reconnect Aborted: NIC Changed",
                              new String[]{"Type", "Address"}, 
                              new Object[]{getType(), IPAddressUtil.toString(lastAddress) + " <> " + IPAddressUtil.toString(currAddress)});
                   // Failing the status here skips the request exchange and SSL setup, so the
                   // connection is closed and released below.
                   status.initialize("ROUTER_STATUS_NIC_DETECTED", 0, null);
                }
            }            

            // ----------------------------------------------------------
            // Send Request Info
            // ----------------------------------------------------------
                        
            if ( status.isSuccess() )
            {
                try
                {
                    // Get stream's
                    pSSLSocket.setSoTimeout((int) nTimeout);
                    
                    DataInputStream requestIn = new DataInputStream(new BufferedInputStream(pSSLSocket.getInputStream()));
                    DataOutputStream responseOut = new DataOutputStream(new BufferedOutputStream(pSSLSocket.getOutputStream()));
                    
                    // Send Request
                    log.logFiner("Connect", "Send Request Info...", 
                                 new String[]{"Request", "Address"},
                                 new Object[]{WCCLogUtil.format(getRequestInfo()), WCCLogUtil.formatIPAddress(serverHost, serverPort)});
                    
                    // Request info goes out over the SSL socket of the HTTPS connection.
                    getRequestInfo().write(responseOut);         
                    
                    log.logFine("Connect", "Send Request Info OK", 
                                 new String[]{"Request", "Address"},
                                 new Object[]{WCCLogUtil.format(getRequestInfo()), WCCLogUtil.formatIPAddress(serverHost, serverPort)});
                    
                    // Set Status
                    if ( !reconnect )
                    {
                        // Only a first connect moves the socket to opened, and only if it is not
                        // opened already; a reconnect leaves the status as it is.
                        if ( getStatus() != STATUS_OPENED )
                        {
                           setStatus(STATUS_OPENED, true);
                        }
                    }
                    
                    // Recv Response
                    log.logFiner("Connect", "Recv Response Info...", 
                                 new String[]{"Response", "Address"},
                                 new Object[]{WCCLogUtil.format(pResponseInfo), WCCLogUtil.formatIPAddress(serverHost, serverPort)});
                    
                    // Heartbeat responses are read and discarded, so the status checked below
                    // comes from the first response that is not a heartbeat.
                    while ( true )
                    {
                        // Read Response
                        pResponseInfo.read(requestIn);

                        // Get response status
                        int responseStatus = pResponseInfo.getStatus();                        
                        if ( responseStatus != SocketResponseInfo.STATUS_HEARTBEAT )
                        {
                            break;
                        }
                    }                            

                    // Log
                    log.logFine("Connect", "Recv Response Info OK", 
                                new String[]{"Response", "Address"},
                                new Object[]{WCCLogUtil.format(pResponseInfo), WCCLogUtil.formatIPAddress(serverHost, serverPort)});

                    // Check Response status
                    int responseStatusType = pResponseInfo.getStatus();                        
                    
                    // Each failure case sets a specific status; only STATUS_OK leaves it
                    // successful, which allows the SSL stage to run.
                    switch ( responseStatusType )
                    {
                    case SocketResponseInfo.STATUS_OK:
                    {
                        // Send confirmation byte
                        responseOut.writeByte(1);
                        responseOut.flush();
                        break;
                    }                    
                    case SocketResponseInfo.STATUS_NOK_AUTH_FAILED:
                    {
                        status.initialize("CONNECTION_STATUS_AUTH_FAILED", 0, null);
                        String userName = getRequestInfo().getUserName();
                        status.setParam("USERNAME", userName);
                        break;
                    }
                    // The virtual port is already used by another connection; port and user name
                    // are attached for the message.
                    case SocketResponseInfo.STATUS_NOK_VIRTUAL_PORT_COLLISION:
                    {
                        status.initialize("CONNECTION_STATUS_COLLISION", -1, null);
                        String portString = WCCLogUtil.formatBridgeVirtualPortSimple(getVirtualPort());
                        status.setParam("PORT", portString);
                        status.setParam("USERNAME", getRequestInfo().getUserName());
                        break;
                    }
                    // Same mapping as code 4 of the online service page, but the texts come from
                    // properties of the response instead of headers.
                    case SocketResponseInfo.STATUS_NOK_SERVER_MESSAGE: // status message supplied by the server
                    {
                        String headerMessage = pResponseInfo.getProperty(SocketResponseInfo.PROP_STATUS_MSG);
                        String headerDesc =  pResponseInfo.getProperty(SocketResponseInfo.PROP_STATUS_DESC);
                        String headerId  =  pResponseInfo.getProperty(SocketResponseInfo.PROP_STATUS_HELP_ID);
                        
                        status.initialize("CONNECTION_STATUS_OSERVICE_NO_SERVER", 0, null);
                        status.setType(headerId);
                        status.setLocalizedHelp(headerDesc);
                        status.setLocalizedType(headerMessage);
                        break;
                    }
                    default: // error
                    {
                        status.initialize("UNKNOWN_STATUS", 0, null);
                        break;
                    }
                    }

                    // Check response status
                    if ( responseStatusType != SocketResponseInfo.STATUS_OK )
                    {
                       log.logWarn("Connect", "Failed", 
                                   "Status", WCCLogUtil.format(status));
                    }
                    // Connect OK 
                    else
                    {
                       // setClient must run before the SSL stage, which reads isClient() to choose
                       // the socket's role.
                       setInternalId(pResponseInfo.getID());
                       setClient(pResponseInfo.isClient());
                       // The connection is stored only after an OK response, so performClose
                       // releases it only once negotiation got this far.
                       m_pHttpConnection = pHttpConnection;
                    }
                 }
                 // Timeout 
                 catch ( SocketTimeoutException ex )
                 {
                     // SocketTimeoutException extends IOException, so it is caught first to get
                     // its own timeout status.
                     status.initialize("CONNECTION_STATUS_SOCKET_TIMEOUT", 0, ex);
                     log.logFine("Connect", "Timeout");
                 }
                 // Socket error
                 catch (IOException ex)
                 {
                    // Any other I/O failure during the exchange marks the connection as failed to
                    // initialize.
                    status.initialize("CONNECTION_STATUS_INIT_FAILED", 0, ex);
                    log.log(Level.WARNING, "Connect", "Init Failed", "Status", WCCLogUtil.format(status), ex, false);
                 }
                
                 // Runs after either outcome of the exchange; once cleared, performClose no longer
                 // closes the plain socket itself and leaves that to releasing the connection.
                 plainSocket = null;
            }
            
            // ---------------------------------------------------------------
            // Create SSL Socket
            // ---------------------------------------------------------------
            if ( status.isSuccess() )
            {
                // A second SSL socket is layered over the connection's plain socket for the
                // tunnelled traffic.
                try
                {
                    log.logFiner("Connect", "Create SSL Socket...", 
                            "Client", "" + isClient());

                    pSSLSocket = httpsProtocol.createSSLSocket(pHttpConnection.getInternalPlainSocket(), getSSLValidator(), true);
                    // The role comes from the server's response: as a client this side starts the
                    // handshake; otherwise it acts as the server and requires a certificate from
                    // the peer.
                    pSSLSocket.setUseClientMode(isClient());
                    pSSLSocket.setNeedClientAuth(!isClient());

                    log.logFine("Connect", "Create SSL Socket OK", 
                            "Client", "" + isClient());

                    // Installed only when the socket was created without an exception; any failure
                    // leaves the stored connection for performClose to release.
                    setInternalSocket(pSSLSocket);                    
                }
                catch (SSLHandshakeException ex)
                {
                    // SSLHandshakeException extends IOException, so it has to be caught before the
                    // general IOException handler.
                    status.initialize("UNKNOWN_STATUS", 0, ex);
                    log.log(Level.WARNING, "Connect", "SSL Handshake Failed", "Status", status, ex);
                }
                catch (JxSocketHandshakeException ex)
                {
                    status.initialize("CONNECTION_STATUS_HANDSHAKE_FAILED", 0, ex);
                    log.log(Level.WARNING, "Connect", "Socket Handshake Failed", "Status", status, ex);
                }
                catch (GeneralSecurityException ex)
                {
                    status.initialize("UNKNOWN_STATUS", 0, ex);
                    log.log(Level.WARNING, "Connect", "SSL Handshake Failed", "Status", status, ex);
                }
                catch (IOException ex)
                {
                    status.initialize("UNKNOWN_STATUS", 0, ex);
                    log.log(Level.WARNING, "Connect", "Init Failed", "Status", status, ex);
                }
            }
            else
            {
                // Connect failed, close Apache HTTPS connection
                pHttpConnection.close();
                // Reached only when a stage before the SSL step failed, so m_pHttpConnection was
                // not set in this call and the connection is closed and released here.
                pHttpConnection.releaseConnection();
            }
        }

        // Logged on every path, with the elapsed time measured from startTime.
        log.logFine("Connect", "Perform Connect Done", 
                new String[]{"Reconnect", "Timeout", "Time", "Status"},
                new Object[]{reconnect, nTimeout, SystemUtil.getElapsedMillis(startTime), WCCLogUtil.format(status)});
    }

    @Override
    protected void performClose() 
    {       
        // Only non-null while the request exchange has not finished, or when a failure kept that
        // exchange from running.
        if ( plainSocket != null )
        {
            SocketUtil.closeImmediately(plainSocket);
        }
        
        // Clearing the cache makes the next connect ask the online service again.
        clearOnlineServer();
        
        JxHttpsProtocol httpsProtocol = (JxHttpsProtocol) getProtocol();
        if ( m_pHttpConnection != null )
        {
            httpsProtocol.releaseHttpsConnection(m_pHttpConnection);
            // Nulled after release so a second close does not release the same connection twice.
            m_pHttpConnection = null;
        }
    }
}
