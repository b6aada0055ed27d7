/*
 * Stand-in for jpcap's IPPacket (the jpcap jar cannot be had here; the code uses a modified jpcap API with mutable
 * packets and IP-prefixed names). Reads and writes the IPv4 header that starts after the Ethernet header. Offsets
 * are computed from the current header bytes, since packets are also built from zeroed buffers.
 * Addresses are unsigned 32-bit values in a long. Fragment flags are the top bits of the flags/offset word taken
 * as <code>value << 12</code>, so the 4 the code sets is DF (0x4000).
 */
package net.sourceforge.jpcap.net;

public class IPPacket extends EthernetPacket {

	public IPPacket(int lLen, byte[] bytes) {
		super(lLen, bytes);
	}

	/** Cut to the Ethernet header plus the IP total length (buffers may be longer, captured frames padded). */
	@Override
	public byte[] getRawPacket() {
		int length = ethOffset + getIPTotalLength();
		if (length >= bytes.length) {
			return bytes;
		}
		byte[] raw = new byte[length];
		System.arraycopy(bytes, 0, raw, 0, length);
		return raw;
	}

	/** Start of the IP payload (the transport header). */
	public int getIPOffset() {
		return ethOffset + getIPHeaderLength();
	}

	public void setIPVersion(int version) {
		bytes[ethOffset] = (byte) ((version << 4) | (bytes[ethOffset] & 0x0F));
	}

	/** IP header length in bytes. */
	public int getIPHeaderLength() {
		return (bytes[ethOffset] & 0x0F) * 4;
	}

	public void setIPHeaderLength(int length) {
		bytes[ethOffset] = (byte) ((bytes[ethOffset] & 0xF0) | ((length / 4) & 0x0F));
	}

	public void setIPTypeOfService(int tos) {
		setValue(ethOffset + 1, 1, tos);
	}

	public int getIPTotalLength() {
		return (int) getValue(ethOffset + 2, 2);
	}

	public void setIPTotalLength(int length) {
		setValue(ethOffset + 2, 2, length);
	}

	public int getIPId() {
		return (int) getValue(ethOffset + 4, 2);
	}

	public void setIPId(int id) {
		setValue(ethOffset + 4, 2, id);
	}

	public void setIPFragmentFlags(int flags) {
		setValue(ethOffset + 6, 2, (getValue(ethOffset + 6, 2) & 0x1FFF) | ((flags << 12) & 0xE000));
	}

	public void setIPFragmentOffset(int offset) {
		setValue(ethOffset + 6, 2, (getValue(ethOffset + 6, 2) & 0xE000) | (offset & 0x1FFF));
	}

	public void setIPTimeToLive(int ttl) {
		setValue(ethOffset + 8, 1, ttl);
	}

	public int getIPProtocol() {
		return (int) getValue(ethOffset + 9, 1);
	}

	public void setIPProtocol(int protocol) {
		setValue(ethOffset + 9, 1, protocol);
	}

	public long getIPSourceAddress() {
		return getValue(ethOffset + 12, 4);
	}

	public void setIPSourceAddress(long address) {
		setValue(ethOffset + 12, 4, address);
	}

	public long getIPDestinationAddress() {
		return getValue(ethOffset + 16, 4);
	}

	public void setIPDestinationAddress(long address) {
		setValue(ethOffset + 16, 4, address);
	}

	@Override
	public String toString() {
		return "[IP id=" + getIPId() + " proto=" + getIPProtocol() + " " + toDotted(getIPSourceAddress()) + " > "
				+ toDotted(getIPDestinationAddress()) + " len=" + getIPTotalLength() + "]";
	}

	static String toDotted(long address) {
		return (address >>> 24) + "." + ((address >>> 16) & 0xFF) + "." + ((address >>> 8) & 0xFF) + "."
				+ (address & 0xFF);
	}
}
