package com.obmevel.vpn.dhcp;

import java.util.Date;

import net.ateb.dhcp.DHCPInfo;

/**
 * A null DHCPInfo means the address is not DHCP-managed.
 */
public class DHCPAddress {
	private long ipAddress = 0;
	/**
	 * Milliseconds since the epoch, as getAssignedDate passes it straight to Date(long).
	 */
	private long assignedTime = 0;
	private DHCPInfo dhcpInfo = null;

	public DHCPAddress() {
	}

	public void setDHCPInfo(DHCPInfo theDhcpInfo) {
		dhcpInfo = theDhcpInfo;
	}
	
	public DHCPInfo getDHCPInfo() {
		return dhcpInfo;
	}
	
	public boolean isUsingDHCP() {
		return (dhcpInfo != null);
	}

	/**
	 * @return Returns the ipAddress.
	 */
	public long getIPAddress() {
		return ipAddress;
	}

	/**
	 * @param theIpAddress The ipAddress to set.
	 */
	public void setIPAddress(long theIpAddress) {
		ipAddress = theIpAddress;
	}

	/**
	 * @return Returns the assignedTime.
	 */
	public long getAssignedTime() {
		return assignedTime;
	}

	/**
	 * @param theAssignedTime The assignedTime to set.
	 */
	public void setAssignedTime(long theAssignedTime) {
		assignedTime = theAssignedTime;
	}

	public Date getAssignedDate() {
		return new Date(getAssignedTime());
	}

}
