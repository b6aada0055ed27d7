/*
 * Routes TCP sessions over the bridge socket. TCP packets reaching the service go to a TCP state
 * machine, and each connection it accepts gets a connection handler plus an open request to the
 * peer carrying an ID, an address and a port. On such a request the peer tries to open a real
 * socket to that address, registers it as a client handler under the same ID and answers with an
 * open response; the requesting side starts its handler only when the response says accepted.
 * Started handlers pass local bytes to onDataReceived, which writes them to the bridge tagged with
 * the ID and a flag naming the target handler type, and performSocketRead delivers incoming chunks
 * to the matching handler. Either side ends a session by removing its handler and sending a close
 * notify, and the two ID-keyed tables are the state every path shares.
 */
package com.obmevel.wallcooler.core.service.TCPRouting;

import com.obmevel.net.JxSocket;
import com.obmevel.net.JxSocketDataChunk;
import com.obmevel.net.tcp.TCPConnection;
import com.obmevel.net.tcp.TCPStateMachine;
import com.obmevel.net.tcp.TCPStateMachineListener;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.wallcooler.core.bridge.admin.BridgeAdminMsg;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkService;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataFilter;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.zip.CRC32;

import net.sourceforge.jpcap.net.EthernetPacket;
import net.sourceforge.jpcap.net.TCPPacket;

public class TCPRoutingService extends NetworkService {

    private JxLogger logger6 = new JxLogger(this);
    
    public static final String SERVICE_TYPE = "TCPRoutingService";
    private static final String ACCEPTOR_TYPE = "TCPAcceptor";
    
    private TCPStateMachine tcpStateMachine = new TCPStateMachine();
    private TCPStateMachineWatcher stateMachineWatcher = new TCPStateMachineWatcher();
    
    private TCPSocketHandlerWatcher socketHandlerWatcher = new TCPSocketHandlerWatcher();
    /**
     * Handlers owning a real socket opened by openSocket, keyed by the ID the peer sent in its
     * open request.
     */
    private Hashtable<Integer, TCPSocketHandler> clientHandlers = new Hashtable<Integer, TCPSocketHandler>();
    /**
     * Handlers wrapping a state machine connection, keyed by an ID generated in
     * onAcceptConnection; the peer's client handler uses the same ID.
     */
    private Hashtable<Integer, TCPSocketHandler> connectionHandlers = new Hashtable<Integer, TCPSocketHandler>();
    
    /**
     * Every registered handler from both tables; it is also the lock under which addHandler and
     * removeHandler change a table and this list together.
     */
    private final Vector<TCPSocketHandler> handlers = new Vector<TCPSocketHandler>();
    
    /**
     * Bits of the flags word sent with each chunk: FLAG_CLIENT means the chunk targets a client
     * handler on the receiver, and FLAG_CLOSE means it is a close notify with no data; for example
     * flags 3 close a client handler.
     */
    private static final int FLAG_NONE = 0;
    private static final int FLAG_CLIENT = 1;
    private static final int FLAG_CLOSE = 2;
    
    /**
     * Held around each data chunk and close notify written to the bridge socket, so writes from
     * different handler threads go out one at a time.
     */
    private final Object writeLock = new Object();
    
    /**
     * Limits the route to TCP packets and connects the state machine to the route and to the
     * watcher, so accepted connections reach onAcceptConnection.
     */
    public TCPRoutingService()
    {
        getRoute().setPacketTypes(NetworkDataFilter.PROTOCOL_TCP);
        getTCPStateMachine().addListener(stateMachineWatcher);
        getTCPStateMachine().setIPRoute(getRoute());
    }
    
    public TCPStateMachine getTCPStateMachine()
    {
        return tcpStateMachine;
    }
    
    
    /**
     * Closes the state machine's connections first, then every connection handler, then every
     * client handler; each closeHandler call still tries to send its close notify if the bridge
     * socket is open.
     */
    @Override
    protected void performInternalCleanup()
    {
        getTCPStateMachine().closeAllConnections();
        closeAllConnections(false);
        closeAllConnections(true);
    }
    
    @Override
    protected void onInternalSocketEstablished(JxSocket socket)
    {
        super.onInternalSocketEstablished(socket);
        socket.setAllowAutoDrop(false);
    }
    
    /**
     * TCP packets go to the state machine and its result is returned; any other packet returns
     * false unprocessed.
     */
    @Override
    protected boolean performPacketReceived(EthernetPacket p)
    {
        boolean bProcessed = false;
        if (p instanceof TCPPacket)
        {
            bProcessed = getTCPStateMachine().processPacket((TCPPacket)p);
            
            if (logger6.isLoggable(Level.FINEST))
                logger6.logFinest("Packet", "Packet Processed", new String[] {"Status", "Packet"},
                    new Object[] { bProcessed ? "OK " : "NOK", WCLogUtil.format(p) });
        }
        return bProcessed;
    }
    
    
    /**
     * Handles one chunk from the bridge: FLAG_CLIENT picks the table, FLAG_CLOSE marks a close
     * notify, and the handle is the session ID. For example flags 1 with handle 5 writes the bytes
     * to client handler 5, while flags 3 with handle 5 closes that handler.
     */
    @Override
    protected void performSocketRead(int iHandle, int iFlags, byte[] bBuffer, int iOffset, int iLength)
    {
        boolean bIsClient = JxSocketDataChunk.isFlagSet(iFlags, FLAG_CLIENT);
        boolean bIsCloseNotify = JxSocketDataChunk.isFlagSet(iFlags, FLAG_CLOSE);
        TCPSocketHandler handler = getHandler(bIsClient, iHandle);
        if (handler != null)
        {
            if (bIsCloseNotify)
            {
                logger6.logFine("Data", "Close Notify Recv OK", new String[] { "ID", "Type" }, new Object[] { JxLogger.getID(iHandle), WCLogUtil.formatTCPSocketType(bIsClient) });
                // closeSocket also sends a close notify back to the peer; the else branch below
                // stays silent when a close notify finds no handler.
                closeSocket(bIsClient, iHandle);
            }
            else
            {
                // Send Data
                try
                {
                    // A failed local write ends the session on both sides through closeHandler.
                    handler.writeData(bBuffer, iOffset, iLength);
                    if (logger6.isLoggable(Level.FINEST))
                    {
                        CRC32 crc = new CRC32();
                        crc.update(bBuffer, iOffset, iLength);
                        logger6.logFinest("Data", "Remote -> Local Done", new String[] { "ID", "Type", "Size", "CRC32" }, new Object[] { JxLogger.getID(iHandle), WCLogUtil.formatTCPSocketType(bIsClient), iLength, crc.getValue() });
                    }
                }
                catch (IOException e)
                {
                    logger6.log(Level.WARNING, "Data", "Remote -> Local Failed", new String[] { "ID", "Type", "Size" }, new Object[] { JxLogger.getID(iHandle), WCLogUtil.formatTCPSocketType(bIsClient), iLength }, e, false);
                    closeHandler(handler);
                }
            }
        }
        else
            if (!bIsCloseNotify)
                logger6.logWarn("Data", "Remote -> Local Failed: unknown handler", new String[] { "ID", "Type", "Size" }, new Object[] { JxLogger.getID(iHandle), WCLogUtil.formatTCPSocketType(bIsClient), iLength });
    }
    
    
    
    /**
     * Opens a real socket to the address only when the TCP filter allows incoming connections for
     * it. The socket is registered as client handler iID without starting its reader. Returns null
     * when refused or when opening fails. The Socket constructor blocks until connected, so the
     * caller waits for the whole connect.
     */
    private TCPSocketHandler openSocket(int iID, long iDstAddress, int iDstPort)
    {
        TCPSocketHandler tcpSocketHandler = null;
        if (getNetworkDataFilter().getProtocol(NetworkDataFilter.PROTOCOL_TCP).isIncomingConnectionAllowed(iDstAddress))
        {
            logger6.logFiner("Socket", "TCP Open...", new String[] { "ID", "Address", "Port" }, new Object[] { iID, IPAddressUtil.toString(iDstAddress), iDstPort });
            try
            {
                Socket socket = new Socket(IPAddressUtil.toString(iDstAddress), iDstPort);
                TCPSocketHandler newHandler = new TCPSocketHandler(this);
                newHandler.setListener(socketHandlerWatcher);
                newHandler.setID(iID);
                newHandler.setSocket(socket);
                addHandler(true, iID, newHandler);
                logger6.logFine("Socket", "TCP Open OK", new String[] { "ID", "Address", "Port" }, new Object[] { iID, IPAddressUtil.toString(iDstAddress), iDstPort });
                tcpSocketHandler = newHandler;
            }
            catch (IOException e)
            {
                logger6.log(Level.WARNING, "Socket", "TCP Open Failed", new String[] { "ID", "Address", "Port" }, new Object[] { iID, IPAddressUtil.toString(iDstAddress), iDstPort }, e, false);
            }
            catch (IllegalArgumentException e)
            {
                logger6.log(Level.WARNING, "Socket", "TCP Open Failed: INVALID ARGUMENT", new String[] { "ID", "Address", "Port" }, new Object[] { iID, IPAddressUtil.toString(iDstAddress), iDstPort }, e);
            }
        }
        else
        {
            logger6.logInfo("Socket", "TCP Open Failed: Incoming Connections from network not allowed", new String[] { "ID", "Address", "Port" }, new Object[] { iID, IPAddressUtil.toString(iDstAddress), iDstPort });
        }
        return tcpSocketHandler;
    }
    
    
    /**
     * Closes by table and ID and does nothing when no handler is registered; for example
     * closeSocket(false, 7) stops connection handler 7 and sends flags 3 so the peer closes client
     * handler 7.
     */
    private void closeSocket(boolean bIsClient, int iID)
    {
        // Remove and stop Handler
        TCPSocketHandler handler = removeHandler(bIsClient, iID);
        if (handler != null)
        {
            logger6.logFine("Socket", "TCP Close OK", new String[] { "ID", "Type" }, new Object[] { JxLogger.getID(iID), WCLogUtil.formatTCPSocketType(bIsClient) });
            handler.stop();
            sendCloseNotify(!bIsClient, iID);
        }
    }
    
    /**
     * Unlike closeSocket, this stops the handler and sends the close notify even when the handler
     * was already gone from its table.
     */
    private void closeHandler(TCPSocketHandler handler)
    {
        boolean bIsClient = handler.isClientSocket();
        int iID = handler.getID();
        removeHandler(bIsClient, iID);
        logger6.logFine("Socket", "TCP Close OK", new String[] { "ID", "Type" }, new Object[] { JxLogger.getID(iID), WCLogUtil.formatTCPSocketType(bIsClient) });
        handler.stop();
        sendCloseNotify(!bIsClient, iID);
    }

    
    /**
     * Called from a handler's reader thread after the handler has stopped itself, so it does not
     * stop it again; the close notify goes out only if the handler was still registered, so a
     * session already closed another way gets no second notify.
     */
    public void handleLocalSocketClosed(TCPSocketHandler handler)
    {
        boolean bIsClient = handler.isClientSocket();
        int iID = handler.getID();
        
        // Remove and stop Handler
        TCPSocketHandler removedHandler = removeHandler(bIsClient, iID);
        if (removedHandler != null)
        {
            logger6.logFine("Socket", "TCP Close Detected", "ID", WCLogUtil.format(handler));
            sendCloseNotify(!bIsClient, iID);
        }
    }
    
    
    /**
     * A duplicate ID replaces the table entry, while the list keeps both handlers.
     */
    private void addHandler(boolean bIsClient, int iHandle, TCPSocketHandler tcpSocketHandler)
    {
        synchronized(handlers)
        {
            (bIsClient ? clientHandlers : connectionHandlers).put(iHandle, tcpSocketHandler);
            handlers.addElement(tcpSocketHandler);
        }
    }
    
    private TCPSocketHandler getHandler(boolean bIsClient, int iHandle)
    {
        return (bIsClient ? clientHandlers : connectionHandlers).get(iHandle);
    }
    
    private TCPSocketHandler removeHandler(boolean bIsClient, int iHandle)
    {
        TCPSocketHandler tcpSocketHandler;
        synchronized(handlers)
        {
            tcpSocketHandler = (bIsClient ? clientHandlers : connectionHandlers).remove(Integer.valueOf(iHandle));
            handlers.remove(tcpSocketHandler);
        }
        return tcpSocketHandler;
    }
    
    
    public int getSocketCount(boolean bIsClient)
    {
        return (bIsClient ? clientHandlers : connectionHandlers).size();
    }
    
    /**
     * Iterates a copy because closeHandler removes entries from the live table during the loop.
     */
    public void closeAllConnections(boolean bIsClient)
    {
        Hashtable hashTable = (bIsClient ? clientHandlers : connectionHandlers);
        hashTable = (Hashtable)hashTable.clone();
        Enumeration<TCPSocketHandler> e = hashTable.elements();
        while (e.hasMoreElements())
        {
            closeHandler(e.nextElement());
        }
    }
    
    
    /**
     * Sends an empty chunk with FLAG_CLOSE, plus FLAG_CLIENT when the target on the peer is a
     * client handler; returns false without sending when the bridge socket is missing or closed.
     */
    private boolean sendCloseNotify(boolean bIsClient, int iHandle)
    {
        boolean bSent = false;
        if (getSocket() != null && !getSocket().isClosed())
        {
            synchronized(writeLock)
            {
                int iFlags = FLAG_CLOSE;
                if (bIsClient)
                    iFlags |= FLAG_CLIENT;
                bSent = performSocketWrite(iHandle, iFlags, null, 0, 0);
                if (bSent)
                {
                    logger6.logFine("Admin", "Close Send OK", new String[] { "ID", "Type" }, new Object[] { JxLogger.getID(iHandle), WCLogUtil.formatTCPSocketType(bIsClient) });
                }
                else
                {
                    logger6.logWarn("Admin", "Close Send Failed", new String[] { "ID", "Type" }, new Object[] { JxLogger.getID(iHandle), WCLogUtil.formatTCPSocketType(bIsClient) });
                }
            }
        }
        return bSent;
    }
    
    
    /**
     * Default param layout: bool true (onAdminMsgReceived ignores messages where it is false), int
     * the session ID, long the destination address, int2 the port.
     */
    private boolean sendOpenRequest(int iID, long iDstAddress, int iDstPort)
    {
        BridgeAdminMsg msg = createAdminMsg();
        msg.setIsRequest(true);
        msg.getDefaultParam().setParamBool(true);
        msg.getDefaultParam().setParamInt(iID);
        msg.getDefaultParam().setParamLong(iDstAddress);
        msg.getDefaultParam().setParamInt2(iDstPort);
        
        boolean bSent = sendAdminMsg(msg);
        if (bSent)
        {
            logger6.logFine("Admin", "Open Request Send OK", new String[] { "ID", "Address", "Port" }, new Object[] { JxLogger.getID(iID), IPAddressUtil.toString(iDstAddress), iDstPort });
        }
        else
        {
            logger6.logWarn("Admin", "Open Request Send Failed", new String[] { "ID", "Address", "Port" }, new Object[] { JxLogger.getID(iID), IPAddressUtil.toString(iDstAddress), iDstPort });
        }
        return bSent;
    }
    
    /**
     * Same layout as the request, with bool2 telling whether the socket was opened.
     */
    private boolean sendOpenResponse(int iID, boolean bAccepted)
    {
        BridgeAdminMsg msg = createAdminMsg();
        msg.setIsRequest(false);
        msg.getDefaultParam().setParamBool(true);
        msg.getDefaultParam().setParamInt(iID);
        msg.getDefaultParam().setParamBool2(bAccepted);
        
        boolean bSent = sendAdminMsg(msg);
        if (bSent)
        {
            logger6.logFine("Admin", "Open Response Send OK", new String[] { "ID", "Status" }, new Object[] { JxLogger.getID(iID), Boolean.valueOf(bAccepted) });
        }
        else
        {
            logger6.logWarn("Admin", "Open Response Send Failed", new String[] { "ID", "Status" }, new Object[] { JxLogger.getID(iID), Boolean.valueOf(bAccepted) });
        }
        return bSent;
    }
    
    
    
    class TCPStateMachineWatcher implements TCPStateMachineListener
    {
        @Override
        public void onAcceptConnection(TCPStateMachine tcpStateMachine, TCPConnection tcpConnection)
        {
            NetworkDataFilter nf = getNetworkDataFilter();
            long iDstAddress = tcpConnection.getDstIP();
            int iDstPort = tcpConnection.getDstPort();
            
            // A zero local address turns the redirect below off.
            long iDefaultIf = nf.getAddress(NetworkDataFilter.ADDRESS_REMOTE_MACHINE_LOCAL_IP);
            long iGatewayIP = nf.getAddress(NetworkDataFilter.ADDRESS_REMOTE_IP);
            // Connections to the filter's own address are redirected to the other filter address
            if (iDefaultIf != 0 && iDstAddress == iDefaultIf)
                iDstAddress = iGatewayIP;
                
            TCPSocketHandler tcpSocketHandler = new TCPSocketHandler(TCPRoutingService.this);
            tcpSocketHandler.setTCPConnection(tcpConnection);
            tcpSocketHandler.setID(TCPSocketHandler.generateID());
            tcpSocketHandler.setListener(socketHandlerWatcher);
            
            addHandler(false, tcpSocketHandler.getID(), tcpSocketHandler);
            boolean bAccepted = sendOpenRequest(tcpSocketHandler.getID(), iDstAddress, iDstPort);
            if (!bAccepted)
            {
                logger6.logWarn("Socket", "TCP Socket Rejected", "TCPSocket", WCLogUtil.format(tcpConnection));
                removeHandler(false, tcpSocketHandler.getID());
                tcpConnection.close();
            }
            else
            {
                logger6.logInfo("Socket", "TCP Socket Accepted", "TCPSocket", WCLogUtil.format(tcpConnection));
                // Communication Started
            }
        }
        
        /**
         * Only logs; the handler for this connection is not removed here.
         */
        @Override
        public void onCloseConnection(TCPStateMachine tcpStateMachine, TCPConnection tcpConnection)
        {
            logger6.logInfo("Socket", "Socket Closed", "TCPSocket", WCLogUtil.format(tcpConnection));
        }
    }
    
    
    class TCPSocketHandlerWatcher implements TCPSocketHandlerListener
    {
        @Override
        public void onDataReceived(TCPSocketHandler tcpSocketHandler, byte[] bData, int iLength)
        {
            synchronized(writeLock)
            {
                int iFlags = FLAG_NONE;
                if (!tcpSocketHandler.isClientSocket())
                    iFlags |= FLAG_CLIENT;
                    
                // Send Data
                boolean bSent = false;
                if (iLength > getMaxWriteSize())
                {
                    logger6.log(Level.SEVERE, "Data", "Local -> Remote Failed: > iMaxSize", new String[] { "ID", "Type", "Size" }, new Object[] { JxLogger.getID(tcpSocketHandler.getID()), WCLogUtil.formatTCPSocketType(tcpSocketHandler.isClientSocket()), iLength });
                }
                else
                {
                    bSent = performSocketWrite(tcpSocketHandler.getID(), iFlags, bData, 0, iLength);
                    // A zero-length chunk is still sent and only flagged in the log; the receiver
                    // passes it to writeData as an empty write.
                    if (iLength == 0)
                    {
                        logger6.logWarn("Data", "Local -> Remote OK: empty", new String[] { "ID", "Type", "Size" }, new Object[] { JxLogger.getID(tcpSocketHandler.getID()), WCLogUtil.formatTCPSocketType(tcpSocketHandler.isClientSocket()), iLength });
                    }
                }
                if (bSent)
                {
                    if (logger6.isLoggable(Level.FINEST))
                    {
                        CRC32 crc = new CRC32();
                        crc.update(bData, 0, iLength);
                        logger6.logFinest("Data", "Local -> Remote OK", new String[] { "ID", "Type", "Size", "CRC32" }, new Object[] { JxLogger.getID(tcpSocketHandler.getID()), WCLogUtil.formatTCPSocketType(tcpSocketHandler.isClientSocket()), iLength, crc.getValue() });
                    }
                }
                else
                {
                    logger6.log(Level.WARNING, "Data", "Local -> Remote Failed", new String[] { "ID", "Type", "Size" }, new Object[] { JxLogger.getID(tcpSocketHandler.getID()), WCLogUtil.formatTCPSocketType(tcpSocketHandler.isClientSocket()), iLength });
                    
                    closeHandler(tcpSocketHandler);
                }
            }
        }
    }
    
    
    @Override
    public String getType() {
        return SERVICE_TYPE;
    }
    
    
    /**
     * Handles open requests and responses from the peer. For a request, the response goes out
     * before the handler starts. If opening or sending fails, closeSocket(true, ID) cleans up, and
     * it does nothing when no socket was opened.
     */
    @Override
    protected void onAdminMsgReceived(BridgeAdminMsg msg)
    {
        boolean bAccepted = msg.getDefaultParam().getParamBool();
        int iID = msg.getDefaultParam().getParamInt();
        if (bAccepted)
        {
            if (msg.isRequest())
            {
                // Open Requested
                long iDstAddress = msg.getDefaultParam().getParamLong();
                int iDstPort = msg.getDefaultParam().getParamInt2();
                logger6.logFine("Admin", "Open Request Recv OK", new String[] { "ID", "Address", "Port" }, new Object[] { JxLogger.getID(iID), WCLogUtil.formatAddress(iDstAddress), iDstPort });
                
                TCPSocketHandler tcpSocketHandler = openSocket(iID, iDstAddress, iDstPort);
                boolean bSent = sendOpenResponse(iID, tcpSocketHandler != null);
                if (bSent && tcpSocketHandler != null)
                {
                    // Start Communication
                    logger6.logFine("Socket", "Start Handler", "ID", WCLogUtil.format(tcpSocketHandler));
                    tcpSocketHandler.start();
                }
                else
                {
                    closeSocket(true, iID);
                }
            }
            else
            {
                // Open Response
                boolean bSockAccepted = msg.getDefaultParam().getParamBool2();
                logger6.logFine("Admin", "Open Response Recv OK", new String[] { "ID", "Status" }, new Object[] { JxLogger.getID(iID), bSockAccepted ? "Accepted" : "Refused" });
                
                // Responses are matched to connection handlers from onAcceptConnection, and an
                // unknown ID is ignored; a refusal stops the handler, which closes its TCP
                // connection, and sends a close notify.
                TCPSocketHandler tcpSocketHandler = getHandler(false, iID);
                if (tcpSocketHandler != null)
                {
                    if (bSockAccepted)
                    {
                        logger6.logFine("Socket", "Start Handler", "ID", WCLogUtil.format(tcpSocketHandler));
                        tcpSocketHandler.start();
                    }
                    else
                    {
                        // Send Close Notify
                        closeSocket(false, iID);
                    }
                }
            }
        }
    }
    
    
}
