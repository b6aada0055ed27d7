/*
 * Callback that receives admin messages dispatched to its registered destination ID.
 */
package com.obmevel.wallcooler.core.bridge;

import com.obmevel.wallcooler.core.bridge.admin.BridgeAdminMsg;

public interface BridgeAdminMessageConsumer {
	public void consumeReceivedMessage(BridgeAdminConnection sender, BridgeAdminMsg msg);
}
