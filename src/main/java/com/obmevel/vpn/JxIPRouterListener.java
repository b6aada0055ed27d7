package com.obmevel.vpn;

import net.ateb.xjpcap.NetworkAdapter;

/**
 * <b>IP Router Listener</b> monitoring the router events.
 */
public interface JxIPRouterListener {

	/**
	 * Informational Code:<br>
	 * Start Failed.
	 */
	public final static int INFO_START_FAILED = 0;

	/**
	 * A Network Adapter currently used by current router has been changed.<br>
	 * 
	 * @param router: Router.<br>
	 * 
	 * @param netAdapter: New Network Adapter.<br>
	 */
	public void onRouterNetworkAdapterChanged(JxIPRouter router, NetworkAdapter netAdapter);

	/**
	 * A new list of Network Adapters has been refreshed.
	 * @param router
	 */
	public void onRouterNetworkAdapterListChanged(JxIPRouter router);

	/**
	 * In cases of <b>IP Start status</b> changed.<br>
	 * <br>
	 * @param oldStatus: Old <b>IP Router Status</b>.<br>
	 * @param newStatus: Current <b>IP Router Status</b>.<br>
	 */
	public void onRouterStatusChanged(JxIPRouter router, int oldStatus, int newStatus);

	/**
	 * Fires a informational event.<br>
	 * <br>
	 * @param infoCode: Information Code, one of INFO_XXX_XXXXs.<br>
	 * @param info: Text.<br>
	 */
	public void onRouterInfo(JxIPRouter router, int infoCode, String info);
}
