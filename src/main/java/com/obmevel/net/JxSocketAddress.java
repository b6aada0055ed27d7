/*
 * Stores an IP address as a long converted by IPAddressUtil, together with a port. An address of
 * 0, whether the default or the converted value, counts as invalid.
 */
package com.obmevel.net;

import com.obmevel.util.net.IPAddressUtil;

public class JxSocketAddress {

	private long address = 0;
	private int port = 0;

	public JxSocketAddress() {
	}

	public JxSocketAddress(String addr, int port) {
		initialize(addr, port);
	}

	public void initialize(String addr, int port) {
		address = IPAddressUtil.toLong(addr);
		this.port = port;
	}

	public long getAddress() {
		return address;
	}

	public String getAddressAsString() {
		return IPAddressUtil.toString(address);
	}

	public int getPort() {
		return port;
	}

	public boolean isValid() {
		return (address != 0);
	}
}
