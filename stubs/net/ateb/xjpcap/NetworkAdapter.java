/*
 * Stand-in for net.ateb.xjpcap.NetworkAdapter (the maker's library cannot be had here): the description of a
 * network adapter, a local one listed by NetworkAdapterHook or the peer's received over the bridge. Addresses are
 * kept as numbers (IPv4 unsigned 32-bit, MAC 48-bit) and given as text: dotted IPv4, ':'-separated hex MAC.
 * Two adapters are equal when their device values are (name, description, addresses); the computer name, set
 * later by the router, does not count.
 */
package net.ateb.xjpcap;

import java.util.Objects;

import net.ateb.xjpcap.util.MACAddressUtil;

public class NetworkAdapter {
	String name = null;
	String description = null;
	String computerName = null;
	long ipAddress = 0;
	long subnetMask = 0;
	long gatewayAddress = 0;
	long macAddress = 0;

	/** Makes the adapter empty, hence invalid. */
	public void clear() {
		name = description = computerName = null;
		ipAddress = subnetMask = gatewayAddress = macAddress = 0;
	}

	public void copy(NetworkAdapter src) {
		name = src.name;
		description = src.description;
		computerName = src.computerName;
		ipAddress = src.ipAddress;
		subnetMask = src.subnetMask;
		gatewayAddress = src.gatewayAddress;
		macAddress = src.macAddress;
	}

	/** A device name, an IPv4 address and a MAC address. */
	public boolean isValid() {
		return name != null && ipAddress != 0 && macAddress != 0;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getComputerName() {
		return computerName;
	}

	public void setComputerName(String computerName) {
		this.computerName = computerName;
	}

	public long getIPAddress() {
		return ipAddress;
	}

	public String getIPAddressAsString() {
		return toDotted(ipAddress);
	}

	public void setIPAddress(String address) {
		ipAddress = parseDotted(address);
	}

	public long getSubnetMask() {
		return subnetMask;
	}

	public String getSubnetMaskAsString() {
		return toDotted(subnetMask);
	}

	public void setSubnetMask(String mask) {
		subnetMask = parseDotted(mask);
	}

	/** 0 = none. */
	public long getGatewayAddress() {
		return gatewayAddress;
	}

	public String getGatewayAddressAsString() {
		return toDotted(gatewayAddress);
	}

	public void setGatewayAddress(String address) {
		gatewayAddress = parseDotted(address);
	}

	public long getMacAddress() {
		return macAddress;
	}

	public String getMacAddressAsString() {
		return MACAddressUtil.toString(macAddress);
	}

	public void setMacAddress(String mac) {
		macAddress = MACAddressUtil.toLong(MACAddressUtil.toAddress(mac, ':'));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NetworkAdapter)) {
			return false;
		}
		NetworkAdapter a = (NetworkAdapter) o;
		return Objects.equals(name, a.name) && Objects.equals(description, a.description)
				&& ipAddress == a.ipAddress && subnetMask == a.subnetMask
				&& gatewayAddress == a.gatewayAddress && macAddress == a.macAddress;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, ipAddress, macAddress);
	}

	static String toDotted(long address) {
		return (address >>> 24) + "." + ((address >>> 16) & 0xFF) + "." + ((address >>> 8) & 0xFF) + "."
				+ (address & 0xFF);
	}

	static long parseDotted(String text) {
		long address = 0;
		for (String part : text.trim().split("\\.")) {
			address = (address << 8) | Integer.parseInt(part);
		}
		return address;
	}
}
