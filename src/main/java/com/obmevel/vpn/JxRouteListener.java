package com.obmevel.vpn;

/**
 * <b>JxRouteListener</b> listens the changes of <code>JxRoute</code>.<br>
 */
public interface JxRouteListener {

	/**
	 * Sending Packet Successfully.
	 */
	public final static int SEND_STATUS_OK = 0;
	/**
	 * Sending Packet Failed.
	 */
	public final static int SEND_STATUS_FAILED = -1;
	/**
	 * Open Send Failed.
	 */
	public final static int SEND_STATUS_OPEN_FAILED = -2;
	/**
	 * IP Packet Resolved Failed.
	 */
	public final static int SEND_STATUS_IP_RESOLVE_FAILED = -3;
	/**
	 * Device Has Been Closed.
	 */
	public final static int SEND_STATUS_DEVICE_CLOSED = -4;
	/**
	 * Checksum Failed.
	 */
	public final static int SEND_STATUS_CHECKSUM_FAILED = -5;

	/**
	 * Status of <b>JxRoute</b> object has been changed.<br>
	 * <br>
	 * @param oldStatus: Old <b>JxRoute Status</b>.<br>
	 * @param newStatus: Current <b>JxRoute Status</b>.<br>
	 */
	public void onRouteStatusChanged(JxRoute route, int oldStatus, int newStatus);

}
