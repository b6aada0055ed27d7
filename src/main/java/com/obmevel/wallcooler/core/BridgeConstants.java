/*
 * Status, type, location and timing codes for bridges; the timing values are milliseconds derived
 * from the 30-second heartbeat.
 */
package com.obmevel.wallcooler.core;

public interface BridgeConstants
{
	public final static int STATUS_STOPPED = 0;

	public final static int STATUS_STARTED = 1;

	public final static int STATUS_OPENING = 2;

	public final static int STATUS_OPENED = 3;

	public final static int STATUS_RUNNING = 4;

	public final static int TYPE_SERVER = 0;

	public final static int TYPE_CLIENT_DIRECT = 1;

	public final static int TYPE_CLIENT_ONLINE = 2;

	public final static int LOCATION_HOME = 1;

	public final static int LOCATION_OFFICE = 2;

	public final static int LOCATION_MOBILE = 3;

	// in Milliseconds
	public final static int HEARTBEAT_DELAY = 30 * 1000;

	/**
	 * Eight heartbeats: 240000 ms, or 4 minutes.
	 */
	public final static int HEARTBEAT_TIMEOUT = HEARTBEAT_DELAY * 8;

	/**
	 * One and a half times the client timeout: 360000 ms.
	 */
	public final static int HEARTBEAT_TIMEOUT_SERVER = HEARTBEAT_TIMEOUT * 3 / 2;

	/**
	 * The checker and reconnection delays are 120000 ms, the request timeout is 10000 ms and the
	 * reconnection timeout is 180000 ms.
	 */
	public final static int ADMIN_CHECKER_DELAY = HEARTBEAT_DELAY * 4;

	public final static int ADMIN_REQUEST_TIMEOUT = HEARTBEAT_DELAY / 3;

	public final static int ADMIN_RECONNECTION_DELAY = HEARTBEAT_DELAY * 4;

	public final static int ADMIN_RECONNECTION_TIMEOUT = HEARTBEAT_DELAY * 6;

	public static final int DEFAULT_BRIDGE_KEY = 5;
}
