/*
 * Stand-in for jpcap's UDPPacket (the jpcap jar cannot be had here; the code uses a modified jpcap API with mutable
 * packets and UDP-prefixed names). Reads and writes the UDP header that starts at getIPOffset().
 */
package net.sourceforge.jpcap.net;

public class UDPPacket extends IPPacket {

	public UDPPacket(int lLen, byte[] bytes) {
		super(lLen, bytes);
	}

	public int getUDPSourcePort() {
		return (int) getValue(getIPOffset(), 2);
	}

	public void setUDPSourcePort(int port) {
		setValue(getIPOffset(), 2, port);
	}

	public int getUDPDestinationPort() {
		return (int) getValue(getIPOffset() + 2, 2);
	}

	public void setUDPDestinationPort(int port) {
		setValue(getIPOffset() + 2, 2, port);
	}

	public int getUDPLength() {
		return (int) getValue(getIPOffset() + 4, 2);
	}

	public void setUDPLength(int length) {
		setValue(getIPOffset() + 4, 2, length);
	}

	/** Start of the UDP payload. */
	public int getUDPOffset() {
		return getIPOffset() + 8;
	}

	/** A copy of the UDP payload (UDP length - 8 bytes, at most what the frame holds). */
	public byte[] getUDPData() {
		int offset = getUDPOffset();
		byte[] data = new byte[Math.max(0, Math.min(getUDPLength() - 8, bytes.length - offset))];
		System.arraycopy(bytes, offset, data, 0, data.length);
		return data;
	}

	public byte[] getData() {
		return getUDPData();
	}

	@Override
	public String toString() {
		return super.toString() + "[UDP " + getUDPSourcePort() + " > " + getUDPDestinationPort() + " len="
				+ getUDPLength() + "]";
	}
}
