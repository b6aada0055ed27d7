/*
 * Called by BridgeManager, under its list lock, after each successful add or removal.
 */
package com.obmevel.wallcooler.core.bridge;

public interface BridgeManagerListener {
   public void onBridgeAdded(Bridge bridge);
   public void onBridgeRemoved(Bridge bridge);
}
