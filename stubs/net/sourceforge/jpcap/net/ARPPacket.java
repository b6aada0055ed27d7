/*
 * Stand-in for jpcap's ARPPacket (the jpcap jar cannot be had here; the code uses a modified jpcap API with mutable
 * packets). Reads and writes an Ethernet/IPv4 ARP body after the Ethernet header: hardware type, protocol type,
 * sizes, operation, sender MAC and IP, target MAC and IP. The hardware address setters also fill the Ethernet
 * source and destination, since nothing else does for ARP frames.
 */
package net.sourceforge.jpcap.net;

public class ARPPacket extends EthernetPacket {

	/** A new 42-byte ARP frame. */
	public ARPPacket() {
		super(14, new byte[42]);
	}

	public ARPPacket(int lLen, byte[] bytes) {
		super(lLen, bytes);
	}

	public void setHardwareAddressType(int type) {
		setValue(ethOffset, 2, type);
	}

	public void setProtocolAddressType(int type) {
		setValue(ethOffset + 2, 2, type);
	}

	public void setHardwareAddressSize(int size) {
		setValue(ethOffset + 4, 1, size);
	}

	public void setProtocolAddressSize(int size) {
		setValue(ethOffset + 5, 1, size);
	}

	public int getOperation() {
		return (int) getValue(ethOffset + 6, 2);
	}

	public void setOperation(int operation) {
		setValue(ethOffset + 6, 2, operation);
	}

	public byte[] getRawSourceHwAddress() {
		return copy(ethOffset + 8, 6);
	}

	/** Sender MAC, also the Ethernet source. */
	public void setRawSourceHwAddress(byte[] mac) {
		System.arraycopy(mac, 0, bytes, ethOffset + 8, 6);
		System.arraycopy(mac, 0, bytes, 6, 6);
	}

	public byte[] getRawSourceProtoAddress() {
		return copy(ethOffset + 14, 4);
	}

	public void setRawSourceProtoAddress(byte[] ip) {
		System.arraycopy(ip, 0, bytes, ethOffset + 14, 4);
	}

	/** Target MAC, also the Ethernet destination (ff:ff:ff:ff:ff:ff in a request: broadcast). */
	public void setRawDestinationHwAddress(byte[] mac) {
		System.arraycopy(mac, 0, bytes, ethOffset + 18, 6);
		System.arraycopy(mac, 0, bytes, 0, 6);
	}

	public byte[] getRawDestinationProtoAddress() {
		return copy(ethOffset + 24, 4);
	}

	public void setRawDestinationProtoAddress(byte[] ip) {
		System.arraycopy(ip, 0, bytes, ethOffset + 24, 4);
	}

	/** Sender IP, dotted. */
	public String getSourceProtoAddress() {
		return IPPacket.toDotted(getValue(ethOffset + 14, 4));
	}

	/** Target IP, dotted. */
	public String getDestinationProtoAddress() {
		return IPPacket.toDotted(getValue(ethOffset + 24, 4));
	}

	private byte[] copy(int pos, int len) {
		byte[] value = new byte[len];
		System.arraycopy(bytes, pos, value, 0, len);
		return value;
	}

	@Override
	public String toString() {
		return "[ARP op=" + getOperation() + " " + getSourceProtoAddress() + " > " + getDestinationProtoAddress() + "]";
	}
}
