/*
 * Notified, outside the socket-list lock, whenever BridgeConnectionManager actually adds or
 * removes a socket.
 */
package com.obmevel.wallcooler.core.bridge;

import com.obmevel.net.JxSocket;

public interface BridgeConnectionManagerListener {
   public void onSocketAttached(Bridge bridge, JxSocket socket);

   public void onSocketDetached(Bridge bridge, JxSocket socket);
}
