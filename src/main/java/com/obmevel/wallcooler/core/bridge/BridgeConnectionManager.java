/*
 * Keeps the sockets one bridge uses and keeps their state in step with the other side through the
 * bridge's admin connection. createSocket builds an HTTPS client or server socket, fills in its
 * request metadata, and attaches it. Attaching registers the inner SocketWatcher on the socket and
 * notifies BridgeConnectionManagerListeners. When a service socket starts opening, reconnects or
 * closes while the bridge runs, SocketWatcher sends a notify message. BridgeAdminMessageWatcher,
 * registered in the constructor, handles received messages of those types by opening, resetting or
 * closing the local socket with the same type. Every access to the shared socket list except
 * getSockets and getSocketCount synchronizes on the list.
 */
package com.obmevel.wallcooler.core.bridge;

import com.obmevel.bandwidth.BandwidthManager;
import com.obmevel.net.JxProtocol;
import com.obmevel.net.JxSocket;
import com.obmevel.net.JxSocketListener;
import com.obmevel.net.https.JxHttpsClientSocket;
import com.obmevel.net.https.JxHttpsProtocol;
import com.obmevel.net.https.JxHttpsServerSocket;
import com.obmevel.net.server.SocketRequestInfo;
import com.obmevel.util.StringUtils;
import com.obmevel.util.SystemUtil;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.history.JxTask;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.thread.JxThread;
import com.obmevel.vpn.JxIPRouter;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.bridge.admin.BridgeAdminMsg;
import com.obmevel.wallcooler.core.history.HistoryManager;
import com.obmevel.wallcooler.log.WCCLogUtil;
import com.obmevel.wallcooler.log.WCLogUtil;
import com.obmevel.wallcooler.util.VersionUtil;

import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import net.ateb.xjpcap.NetworkAdapter;

public class BridgeConnectionManager {
   private JxLogger logger = new JxLogger(this);

   /**
    * Passed as the connect timeout to both socket.open calls in this class, the synchronous one in
    * checkServiceSocket and the one in SocketAsynchronOpener.
    */
   public static final long SERVICE_SOCKET_CONNECT_TIMEOUT = 15000;

   /**
    * Used both to register the incoming-message consumer and as the destination id of every
    * notification this class sends, so outgoing notifications address a consumer registered under
    * the same id.
    */
   public static final String MESSAGE_CONSUMER_ID = "BridgeConnectionManager";
   /**
    * The three message types are written by sendSocketNotify and read back by
    * BridgeAdminMessageWatcher, so the values must stay the same on both sides.
    */
   public static final int MESSAGE_TYPE_SOCKET_OPEN = 1;
   public static final int MESSAGE_TYPE_SOCKET_CLOSE = 2;
   public static final int MESSAGE_TYPE_SOCKET_RECON = 3;

   private Bridge bridge = null;
   private BandwidthManager bandwidthManager = new BandwidthManager();

   /**
    * Sockets attached to this bridge, in attach order; getSocketByType relies on that order when
    * two sockets share a type.
    */
   private final Vector<JxSocket> sockets = new Vector<JxSocket>();

   private SocketWatcher socketWatcher = new SocketWatcher();

   private final Vector<BridgeConnectionManagerListener> listeners = new Vector<BridgeConnectionManagerListener>();

   public BridgeConnectionManager(Bridge bridge) {
      this.bridge = bridge;
      // The bridge's admin connection must already exist when this manager is built, since the
      // consumer is registered here.
      getBridge().getAdminConnection().addMessageConsumer(MESSAGE_CONSUMER_ID, new BridgeAdminMessageWatcher());
   }

   public Bridge getBridge() {
      return bridge;
   }

   // ////////////////////////////////////////////////////
   // BANDWIDTH MANAGER
   // ////////////////////////////////////////////////////

   public BandwidthManager getBandwidthManager() {
      return bandwidthManager;
   }

   // ////////////////////////////////////////////////////
   // SOCKET MANAGEMENT
   // ////////////////////////////////////////////////////

   public Enumeration<JxSocket> getSockets() {
      // Returns an enumeration over the live list, not a copy, and takes no lock.
      return sockets.elements();
   }

   public int getSocketCount() {
      return sockets.size();
   }

   /**
    * A socket already in the list is ignored, so attaching twice neither re-registers the watcher
    * nor fires listeners again.
    */
   private void attachSocket(JxSocket socket) {
      boolean attached = false;
      synchronized (sockets) {
         if (sockets.contains(socket) == false) {
            attached = true;
            sockets.addElement(socket);
            socket.addSocketListener(socketWatcher);

            // Only service sockets share the bridge-wide bandwidth manager; admin sockets keep
            // whatever they had.
            if (socket.isAdmin() == false) {
               socket.setBandwidthManager(getBandwidthManager());

               // Compression follows the bridge setting only for TCPRoutingService sockets and is
               // forced off for every other service and for admin sockets.
               if ("TCPRoutingService".equals(socket.getType())) {
                  socket.setAllowCompression(getBridge().getAllowCompression());
               } else {
                  socket.setAllowCompression(false);
               }
            } else {
               socket.setAllowCompression(false);
            }
         }
      }

      // Listeners are fired after the lock is released, so they run without holding the socket
      // list.
      if (attached) {
         logger.logFine("Socket", "Attach", "Connection", WCLogUtil.format(socket));
         fireListener_onSocketAttached(getBridge(), socket);
      }
   }

   /**
    * The watcher is removed even if the socket was not in the list, but listeners hear about it
    * only when something was actually removed.
    */
   private void detachSocket(JxSocket socket) {
      boolean detached = false;
      synchronized (sockets) {
         detached = sockets.removeElement(socket);
         socket.removeSocketListener(socketWatcher);
      }

      if (detached) {
         logger.logFine("Socket", "Detach", "Connection", WCLogUtil.format(socket));
         fireListener_onSocketDetached(getBridge(), socket);
      }
   }

   /**
    * Matches with StringUtils.compareStrings and returns the first hit in attach order, or null
    * when no socket has that type.
    */
   public JxSocket getSocketByType(String type) {
      JxSocket foundSocket = null;

      synchronized (sockets) {
         for (int i = 0; i < sockets.size(); i++) {
            JxSocket socket = sockets.elementAt(i);
            if (StringUtils.compareStrings(socket.getType(), type)) {
               foundSocket = socket;
               break;
            }
         }
      }

      return foundSocket;
   }

   /**
    * With adminOnly true, both branches together clear every socket, admin and service alike; with
    * false, admin sockets fail both tests and only service sockets are cleared.
    */
   private void clearSocketInternals(boolean adminOnly) {
      synchronized (sockets) {
         for (int i = 0; i < sockets.size(); i++) {
            JxSocket socket = sockets.elementAt(i);
            if (socket.isAdmin() && (adminOnly == true)) {
               socket.clearInternalSocket();
            } else if (socket.isAdmin() == false) {
               socket.clearInternalSocket();
            }
         }
      }
   }

   /**
    * Admin sockets are never opened here. The return is true only when this call opened a closed
    * socket while the bridge runs, so an already open socket gives false.
    */
   public boolean checkServiceSocket(JxSocket socket) {
      if (socket.isAdmin())
         return false;

      boolean socketIsConnected = false;

      if (socket.isClosed() && getBridge().isRunning()) {
         logger.logFine("Check Service Socket", "Open Socket", "Socket", WCCLogUtil.format(socket));
         // Each attempt is recorded as a history task; on failure the status is attached, and the
         // task is completed on both paths.
         JxTask task = HistoryManager.createConnectionTask(getBridge(), socket.getType(),
               "SERVICE_TASK_ACTION_CONNECT");

         JxStatus status = new JxStatus();

         // Request info is refreshed just before opening so the credentials, virtual port and
         // adapter data match the bridge's current settings.
         updateSocketRequestInfo(socket);
         socket.open(status, false, SERVICE_SOCKET_CONNECT_TIMEOUT);

         if (!status.isSuccess()) {
            logger.logFine("Check Service Socket", "Open Socket Failed", new String[] { "Status", "Socket" }, new Object[] { WCCLogUtil.format(status), WCCLogUtil.format(socket) });
            task.addStatus(status);
         } else {
            logger.logFine("Check Service Socket", "Open Socket OK", "Socket", WCLogUtil.format(socket));
            socketIsConnected = true;
         }

         task.complete();
      }

      return socketIsConnected;
   }

   /**
    * Copies the bridge's identity and credentials into the socket's request info, then adds
    * computer and adapter details from the IP router's network adapter.
    */
   public void updateSocketRequestInfo(JxSocket socket) {
      Bridge bridge = getBridge();
      SocketRequestInfo requestInfo = socket.getRequestInfo();

      requestInfo.setBridgeLocation(bridge.getLocation());
      requestInfo.setBridgeName(bridge.getName());
      requestInfo.setUserName(bridge.getAuthenticationLogon());
      requestInfo.setPassword(bridge.getAuthenticationPasswordHash());
      requestInfo.setVirtualPort(bridge.getVirtualPort());

      String computerName = "";
      String bridgeIP = "";
      String adapterName = "";
      String adapterDesc = "";

      JxIPRouter router = WallCoolerManager.getDefaultInstance().getIPRouter();
      // When there is no router or no adapter, the four adapter fields are set to empty strings
      // rather than left at earlier values.
      if (router != null) {
         NetworkAdapter adapter = router.getNetworkAdapter();
         if (adapter != null) {
            computerName = adapter.getComputerName();
            // The bridge IP is the adapter address and its subnet mask as strings joined by a
            // slash.
            bridgeIP = adapter.getIPAddressAsString() + "/" + adapter.getSubnetMaskAsString();
            adapterName = adapter.getName();
            adapterDesc = adapter.getDescription();
         }
      }

      requestInfo.setComputerName(computerName);
      requestInfo.setBridgeIP(bridgeIP);
      requestInfo.setProperty("ADAPTER_NAME", adapterName);
      requestInfo.setProperty("ADAPTER_DESC", adapterDesc);
   }

   public JxSocket createSocket(String type) {
      Bridge bridge = getBridge();

      JxSocket socket;

      // Server-type bridges get a server socket and every other type a client socket; all of them
      // share the bridge's host and SSL validator.
      if (bridge.isTypeServer()) {
         socket = new JxHttpsServerSocket();
      } else {
         socket = new JxHttpsClientSocket();
      }

      socket.setHost(bridge.getSocketHost());

      socket.setSSLValidator(bridge.getBridgeSSLValidator());
      socket.setUseOnlineServer(bridge.getType() == Bridge.TYPE_CLIENT_ONLINE);

      SocketRequestInfo requestInfo = socket.getRequestInfo();

      requestInfo.setType(type);
      requestInfo.setVersionName(VersionUtil.getVersionAttribute("Version-Title"));
      // The version number is the three attributes joined as Max.Min.Build.
      requestInfo.setVersionNumber(VersionUtil.getVersionAttribute("Version-Max") + "."
            + VersionUtil.getVersionAttribute("Version-Min") + "."
            + VersionUtil.getVersionAttribute("Version-Build"));

      requestInfo.setProperty("OS_NAME", SystemUtil.getOSName());
      requestInfo.setProperty("OS_PATCH_LEVEL", SystemUtil.getOSPatchLevel());
      requestInfo.setProperty("USER_COUNTRY", SystemUtil.getUserCountry());
      requestInfo.setProperty("USER_LANGUAGE", SystemUtil.getUserLanguage());
      requestInfo.setProperty("USER_TIMEZONE", SystemUtil.getUserTimezone());

      JxHttpsProtocol httpsProtocol = (JxHttpsProtocol) JxProtocol.getProtocol(JxProtocol.PROTOCOL_HTTPS);
      X509Certificate cert = httpsProtocol.getSSLManager().getPrivateKeyCertificate();

      // Uses the low 64 bits of the local certificate's serial (BigInteger.longValue), in
      // uppercase hex, followed by the bridge id; a serial of 255 with bridge id 7 gives "FF_7". A
      // negative low half prints as 16 two's-complement hex digits.
      String uniqueID = Long.toHexString(cert.getSerialNumber().longValue()).toUpperCase() + "_" + bridge.getId();
      requestInfo.setBridgeUniqueKey(uniqueID);

      updateSocketRequestInfo(socket);

      // Attaching comes last, so listeners only ever see a fully configured socket.
      attachSocket(socket);

      return socket;
   }

   /**
    * Detaching first removes the SocketWatcher before the close, so this manager does not react to
    * the socket's change to closed.
    */
   public void deleteSocket(JxSocket socket) {
      detachSocket(socket);
      if (socket.isClosed() == false) {
         socket.close();
      }
   }

   /**
    * The message carries the socket type as the first parameter and its internal id as the second;
    * the receiver finds the socket by type and compares the id. A failed send is only logged, and
    * the callers ignore the result.
    */
   private boolean sendSocketNotify(int type, JxSocket socket) {
      BridgeAdminMsg msg = new BridgeAdminMsg();
      msg.setDestinationID(MESSAGE_CONSUMER_ID);
      msg.setType(type);
      msg.getDefaultParam().setParamString(socket.getType());
      msg.getDefaultParam().setParamString2(socket.getInternalId());
      boolean ok = getBridge().getAdminConnection().sendAdminMsg(msg);

      if (ok) {
         logger.logFine("Message", "Send OK", new String[] { "Notify", "Socket" }, new Object[] { WCLogUtil.formatMessageBridgeConnectionNotify(type), WCLogUtil.format(socket) });
      } else {
         logger.logWarn("Message", "Send Failed", new String[] { "Notify", "Socket" }, new Object[] { WCLogUtil
               .formatMessageBridgeConnectionNotify(type), WCLogUtil.format(socket) });
      }

      return ok;
   }

   private void openSocketAsync(JxSocket socket, String internalID) {
      SocketAsynchronOpener opener = new SocketAsynchronOpener(socket, internalID);
      opener.startSynchron();
   }

   /**
    * Checks again that the socket is still closed at run time, then opens it with the same task
    * recording as checkServiceSocket but without reporting a result.
    */
   class SocketAsynchronOpener extends JxThread {
      private JxSocket socket = null;
      private String internalId = null;

      public SocketAsynchronOpener(JxSocket socket, String internalId) {
         this.socket = socket;
         this.internalId = internalId;
      }

      @Override
      public void run() {
         if (socket.isClosed() == true) {
            JxStatus status = new JxStatus();
            JxTask task = HistoryManager.createConnectionTask(getBridge(), socket.getType(),
                  "SERVICE_TASK_ACTION_CONNECT");
            updateSocketRequestInfo(socket);
            socket.open(status, false, SERVICE_SOCKET_CONNECT_TIMEOUT);

            if (status.isSuccess() == false) {
               task.addStatus(status);
            }

            task.complete();
         }
      }
   }

   /**
    * Messages naming an unknown type or an admin socket are logged and dropped.
    */
   class BridgeAdminMessageWatcher implements BridgeAdminMessageConsumer {
      @Override
      public void consumeReceivedMessage(BridgeAdminConnection connection, BridgeAdminMsg msg) {
         String socketType = msg.getDefaultParam().getParamString();
         String internalId = msg.getDefaultParam().getParamString2();
         int type = msg.getType();

         JxSocket socket = getSocketByType(socketType);
         if ((socket != null) && (socket.isAdmin() == false)) {
            logger.logFine("Message", "Recv OK", new String[] { "Notify", "InternalId", "Socket" }, new Object[] {
                  WCLogUtil.formatMessageBridgeConnectionNotify(type), internalId, WCLogUtil.format(socket) });

            if (msg.getType() == MESSAGE_TYPE_SOCKET_OPEN) {
               // An open request closes and reopens a local socket that has been connected for
               // more than 30000 ms since its stats start time. If it connected 45000 ms ago it is
               // closed and reopened; if 10000 ms ago it is left alone.
               boolean tooOldConnection = (socket.isConnected()) && ((System.currentTimeMillis() - socket.getStats().getStartTime())
                     > 30000L);
               if (tooOldConnection) {
                  logger.logWarn("Message", "Socket Too Old, reconnect", new String[] { "InternalId", "Socket" },
                        new Object[] { internalId, WCLogUtil.format(socket) });
                  socket.close();
               }

               if (socket.isClosed()) {
                  logger.logInfo("Message", "Recv Valid Open", new String[] { "InternalId", "Socket" }, new Object[] {
                        internalId, WCLogUtil.format(socket) });
                  openSocketAsync(socket, internalId);
               }
            } else if (msg.getType() == MESSAGE_TYPE_SOCKET_RECON) {
               // Reconnect and close act only when the internal id matches the connected socket,
               // so a message about an earlier connection is ignored.
               if (socket.isConnected() && socket.getInternalId().equals(internalId)) {
                  logger.logInfo("Message", "Recv Valid Recon", new String[] { "InternalId", "Socket" }, new Object[] {
                        internalId, WCLogUtil.format(socket) });
                  socket.clearInternalSocket();
               }
            } else if (msg.getType() == MESSAGE_TYPE_SOCKET_CLOSE) {
               if (socket.isConnected() && socket.getInternalId().equals(internalId)) {
                  logger.logInfo("Message", "Recv Valid Close", new String[] { "InternalId", "Socket" }, new Object[] {
                        internalId, WCLogUtil.format(socket) });
                  socket.close();
               }
            }
         } else {
            logger.logInfo("Message", "Recv Invalid Msg", new String[] { "Notify", "Type" }, new Object[] {
                  WCLogUtil.formatMessageBridgeConnectionNotify(type), WCCLogUtil.formatSocketType(socketType) });
         }
      }
   }

   class SocketWatcher implements JxSocketListener {
      // Status codes: 0 closed, 1 opening, 2 opened, 3 connected, 4 closing, 5 reconnect
      @Override
      public void onSocketStatusChange(JxSocket socket, int oldStatus, int newStatus) {
         if (newStatus == JxSocket.STATUS_CLOSED) {
            logger.logInfo("Socket", "Closed", "Socket", WCLogUtil.format(socket));
            // A closed service socket is reported only while the bridge runs. A closed admin
            // socket clears the internals of every service socket, whatever the running state.
            if ((getBridge().isRunning()) && (socket.isAdmin() == false)) {
               sendSocketNotify(MESSAGE_TYPE_SOCKET_CLOSE, socket);
            } else if (socket.isAdmin()) {
               clearSocketInternals(false);
            }
         } else if (newStatus == JxSocket.STATUS_OPENING) {
            logger.logInfo("Socket", "Opening", "Socket", WCLogUtil.format(socket));
            if ((socket.isAdmin() == false) && (getBridge().isRunning())) {
               sendSocketNotify(MESSAGE_TYPE_SOCKET_OPEN, socket);
            }
         } else if (newStatus == JxSocket.STATUS_RECONNECT) {
            logger.logInfo("Socket", "Reconnect", "Socket", WCLogUtil.format(socket));
            if ((socket.isAdmin() == false) && (getBridge().isRunning())) {
               sendSocketNotify(MESSAGE_TYPE_SOCKET_RECON, socket);
            }
         } else if (newStatus == JxSocket.STATUS_CONNECTED) {
            logger.logInfo("Socket", "Connected", "Socket", WCLogUtil.format(socket));
         } else if (newStatus == JxSocket.STATUS_OPENED) {
            logger.logInfo("Socket", "Opened", "Socket", WCLogUtil.format(socket));
         } else if (newStatus == JxSocket.STATUS_CLOSING) {
            logger.logInfo("Socket", "Closing", "Socket", WCLogUtil.format(socket));
         }

         // Independently of the branches above, losing a connected admin socket while the bridge
         // is started prompts the admin checker. This tests isStarted, not isRunning.
         if ((newStatus == JxSocket.STATUS_CLOSED) && (socket.isAdmin()) && (getBridge().isStarted())) {
            if (oldStatus == JxSocket.STATUS_CONNECTED) {
               logger.logInfo("Connect", "Wakeup Admin Checker", "Socket", WCCLogUtil.format(socket));
               getBridge().getAdminChecker().checkConnection();
            }
         }
      }
   }

   /**
    * Duplicate listeners are ignored; removeListener is a no-op for unknown ones.
    */
   public void addListener(BridgeConnectionManagerListener listener) {
      synchronized (listeners) {
         if (listeners.contains(listener) == false) {
            listeners.addElement(listener);
         }
      }
   }

   public void removeListener(BridgeConnectionManagerListener listener) {
      synchronized (listeners) {
         if (listeners.contains(listener) == true) {
            listeners.removeElement(listener);
         }
      }
   }

   public void fireListener_onSocketAttached(Bridge bridge, JxSocket socket) {
      // Dispatch runs over an array snapshot, so a listener that adds or removes listeners does
      // not affect the current round.
      BridgeConnectionManagerListener[] all = listeners.toArray(new BridgeConnectionManagerListener[0]);
      for (int i = 0; i < all.length; i++) {
         BridgeConnectionManagerListener l = all[i];
         l.onSocketAttached(bridge, socket);
      }
   }

   public void fireListener_onSocketDetached(Bridge bridge, JxSocket socket) {
      BridgeConnectionManagerListener[] all = listeners.toArray(new BridgeConnectionManagerListener[0]);
      for (int i = 0; i < all.length; i++) {
         BridgeConnectionManagerListener l = all[i];
         l.onSocketDetached(bridge, socket);
      }
   }
}
