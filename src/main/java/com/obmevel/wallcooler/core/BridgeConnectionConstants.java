/*
 * Status codes for a bridge connection: waiting, connected or closed.
 */
package com.obmevel.wallcooler.core;

public interface BridgeConnectionConstants
{
	public final static int STATUS_WAITING = 3;

	public final static int STATUS_CONNECTED = 1;

	public final static int STATUS_CLOSED = 2;
}
