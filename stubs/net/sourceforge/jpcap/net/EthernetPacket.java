/*
 * Stand-in for jpcap's EthernetPacket (the jpcap jar cannot be had here; the code uses a modified jpcap API with
 * mutable packets). Reads and writes the Ethernet header (destination 0-5, source 6-11, type 12-13) in the frame's
 * bytes, which stay the live backing array: every setter here and in the subclasses writes into it.
 */
package net.sourceforge.jpcap.net;

public class EthernetPacket extends Packet {
	/** The whole frame. */
	protected byte[] bytes;
	/** Length of the link header (always 14 here). */
	protected int ethOffset;

	public EthernetPacket(int lLen, byte[] bytes) {
		this.ethOffset = lLen;
		this.bytes = bytes;
	}

	/** The frame's bytes, live: changes made to them change the packet. */
	public byte[] getBytes() {
		return bytes;
	}

	/** The frame as sent on the wire. */
	public byte[] getRawPacket() {
		return bytes;
	}

	public int getEthernetHeaderLength() {
		return ethOffset;
	}

	public long getEthernetDestinationHwAddress() {
		return getValue(0, 6);
	}

	public void setEthernetDestinationHwAddress(long mac) {
		setValue(0, 6, mac);
	}

	public long getEthernetSourceHwAddress() {
		return getValue(6, 6);
	}

	public void setEthernetSourceHwAddress(long mac) {
		setValue(6, 6, mac);
	}

	public int getEthernetProtocol() {
		return (int) getValue(12, 2);
	}

	public void setEthernetProtocol(int type) {
		setValue(12, 2, type);
	}

	/** Reads <code>len</code> bytes at <code>pos</code> as an unsigned big-endian number. */
	protected long getValue(int pos, int len) {
		long value = 0;
		for (int i = 0; i < len; i++) {
			value = (value << 8) | (bytes[pos + i] & 0xFF);
		}
		return value;
	}

	/** Writes <code>value</code> big-endian into <code>len</code> bytes at <code>pos</code>. */
	protected void setValue(int pos, int len, long value) {
		for (int i = len - 1; i >= 0; i--) {
			bytes[pos + i] = (byte) value;
			value >>>= 8;
		}
	}

	@Override
	public String toString() {
		return "[Ethernet " + String.format("%012X > %012X type=0x%04X len=%d]", getEthernetSourceHwAddress(),
				getEthernetDestinationHwAddress(), getEthernetProtocol(), bytes.length);
	}
}
