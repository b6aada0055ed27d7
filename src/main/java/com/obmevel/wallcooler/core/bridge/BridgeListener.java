/*
 * Callbacks for one bridge's status transitions, settings edits and service registration changes.
 */
package com.obmevel.wallcooler.core.bridge;

import com.obmevel.wallcooler.core.service.WCService;

public interface BridgeListener {
   public void onStatusChanged(Bridge bridge,int oldStatus,int newStatus);
   public void onSettingsChanged(Bridge bridge);
   public void onServiceRegistered(Bridge bridge,WCService service);
   public void onServiceUnregistered(Bridge bridge,WCService service);
}
