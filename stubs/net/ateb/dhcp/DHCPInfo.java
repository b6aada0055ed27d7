/*
 * Stand-in for net.ateb.dhcp.DHCPInfo (the maker's library cannot be had here): a lease obtained from a DHCP
 * server. The lease time is in seconds (-1 = unknown) and runs from when it was set; renewal is due at half of it.
 */
package net.ateb.dhcp;

import java.util.Date;

public class DHCPInfo {
	private long ipAddress = 0;
	private long ipSubnet = 0;
	private long leaseTime = -1;
	private long leaseStart = System.currentTimeMillis();
	private int renewedCount = 0;

	public long getIPAddress() {
		return ipAddress;
	}

	public void setIPAddress(long ipAddress) {
		this.ipAddress = ipAddress;
	}

	public long getIPSubnet() {
		return ipSubnet;
	}

	public void setIPSubnet(long ipSubnet) {
		this.ipSubnet = ipSubnet;
	}

	public long getLeaseTime() {
		return leaseTime;
	}

	/** Sets the lease time in seconds, starting now. */
	public void setLeaseTime(long leaseTime) {
		this.leaseTime = leaseTime;
		this.leaseStart = System.currentTimeMillis();
	}

	/** @return the end of the lease, or null if the lease time is unknown. */
	public Date getLeaseExpiry() {
		return leaseTime < 0 ? null : new Date(leaseStart + leaseTime * 1000L);
	}

	/** True once half of the lease has run. */
	public boolean needRenewal() {
		return leaseTime >= 0 && System.currentTimeMillis() >= leaseStart + leaseTime * 500L;
	}

	public void incRenewedCount() {
		renewedCount++;
	}
}
