/*
 * Callbacks from DHCPManager for its start and stop and for each address assigned, released or
 * renewed, with the address given as a long.
 */
package com.obmevel.vpn.dhcp;

public interface DHCPManagerListener
{
	public void onDHCPManagerStarted(DHCPManager manager);

	public void onDHCPManagerStopped(DHCPManager manager);

	public void onDHCPAddressAssigned(DHCPManager manager, long ipAddr);

	public void onDHCPAddressReleased(DHCPManager manager, long ipAddr);

	public void onDHCPAddressRenewed(DHCPManager manager, long ipAddr);

}
