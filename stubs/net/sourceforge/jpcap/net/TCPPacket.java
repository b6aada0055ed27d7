/*
 * Stand-in for jpcap's TCPPacket (the jpcap jar cannot be had here; the code uses a modified jpcap API with mutable
 * packets and TCP-prefixed names). Reads and writes the TCP header that starts at getIPOffset(). Flags are the 6
 * control bits (FIN 1, SYN 2, RST 4, PSH 8, ACK 16, URG 32); the ECN bits (ECE, CWR) are kept apart.
 */
package net.sourceforge.jpcap.net;

public class TCPPacket extends IPPacket {

	public TCPPacket(int lLen, byte[] bytes) {
		super(lLen, bytes);
	}

	public int getTCPSourcePort() {
		return (int) getValue(getIPOffset(), 2);
	}

	public void setTCPSourcePort(int port) {
		setValue(getIPOffset(), 2, port);
	}

	public int getTCPDestinationPort() {
		return (int) getValue(getIPOffset() + 2, 2);
	}

	public void setTCPDestinationPort(int port) {
		setValue(getIPOffset() + 2, 2, port);
	}

	public long getTCPSequenceNumber() {
		return getValue(getIPOffset() + 4, 4);
	}

	public void setTCPSequenceNumber(long seq) {
		setValue(getIPOffset() + 4, 4, seq);
	}

	public long getTCPAcknowledgementNumber() {
		return getValue(getIPOffset() + 8, 4);
	}

	public void setTCPAcknowledgementNumber(long ack) {
		setValue(getIPOffset() + 8, 4, ack);
	}

	/** TCP header length in bytes. */
	public int getTCPHeaderLength() {
		return ((bytes[getIPOffset() + 12] >> 4) & 0x0F) * 4;
	}

	public void setTCPHeaderLength(int length) {
		int pos = getIPOffset() + 12;
		bytes[pos] = (byte) (((length / 4) << 4) | (bytes[pos] & 0x0F));
	}

	/** Start of the TCP payload. */
	public int getTCPOffset() {
		return getIPOffset() + getTCPHeaderLength();
	}

	public int getTCPPayloadDataLength() {
		return getIPTotalLength() - getIPHeaderLength() - getTCPHeaderLength();
	}

	public int getTCPAllFlags() {
		return bytes[getIPOffset() + 13] & 0x3F;
	}

	public void setTCPAllFlags(int flags) {
		int pos = getIPOffset() + 13;
		bytes[pos] = (byte) ((bytes[pos] & 0xC0) | (flags & 0x3F));
	}

	/** ECN flags: ECE 1, CWR 2. */
	public void setTCPECNFlags(int flags) {
		int pos = getIPOffset() + 13;
		bytes[pos] = (byte) ((bytes[pos] & 0x3F) | ((flags & 3) << 6));
	}

	public boolean isTCPFin() {
		return (getTCPAllFlags() & 1) != 0;
	}

	public boolean isTCPSyn() {
		return (getTCPAllFlags() & 2) != 0;
	}

	public boolean isTCPRst() {
		return (getTCPAllFlags() & 4) != 0;
	}

	public boolean isTCPPsh() {
		return (getTCPAllFlags() & 8) != 0;
	}

	public boolean isTCPAck() {
		return (getTCPAllFlags() & 16) != 0;
	}

	public boolean isTCPUrg() {
		return (getTCPAllFlags() & 32) != 0;
	}

	public int getTCPWindowSize() {
		return (int) getValue(getIPOffset() + 14, 2);
	}

	public void setTCPWindowSize(int size) {
		setValue(getIPOffset() + 14, 2, size);
	}

	public void setTCPUrgentPointer(int pointer) {
		setValue(getIPOffset() + 18, 2, pointer);
	}

	/** Writes the MSS option (kind 2, length 4) right after the 20-byte fixed header. */
	public void setOptionMSS(int mss) {
		int pos = getIPOffset() + 20;
		bytes[pos] = 2;
		bytes[pos + 1] = 4;
		setValue(pos + 2, 2, mss);
	}
}
