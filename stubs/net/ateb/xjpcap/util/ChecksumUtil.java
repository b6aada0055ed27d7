/*
 * Stand-in for net.ateb.xjpcap.util.ChecksumUtil (the maker's library cannot be had here). Recomputes the Internet
 * checksums in the packet's bytes: the IPv4 header, and TCP and UDP (with the pseudo-header) or ICMP over the IP
 * payload given by the IP total length. Fragments keep their transport checksum (it covers the whole datagram).
 */
package net.ateb.xjpcap.util;

import net.sourceforge.jpcap.net.IPPacket;
import net.sourceforge.jpcap.net.UDPPacket;

public class ChecksumUtil {

	/**
	 * Updates the IP checksum and the checksum of the transport header.
	 * @return false if the headers do not fit in the packet's bytes.
	 */
	public static boolean updatePacketChecksum(IPPacket packet) {
		if (!updateIPChecksum(packet)) {
			return false;
		}
		byte[] bytes = packet.getBytes();
		int flagsPos = packet.getEthernetHeaderLength() + 6;
		if ((((bytes[flagsPos] & 0xFF) << 8 | (bytes[flagsPos + 1] & 0xFF)) & 0x3FFF) != 0) {
			return true;
		}
		switch (packet.getIPProtocol()) {
		case 6:
			return updateTransportChecksum(packet, 16, true);
		case 17:
			return updateTransportChecksum(packet, 6, true);
		case 1:
			return updateTransportChecksum(packet, 2, false);
		default:
			return true;
		}
	}

	public static boolean updateIPChecksum(IPPacket packet) {
		byte[] bytes = packet.getBytes();
		int start = packet.getEthernetHeaderLength();
		int length = packet.getIPHeaderLength();
		if (length < 20 || start + length > bytes.length) {
			return false;
		}
		put(bytes, start + 10, 0);
		put(bytes, start + 10, checksum(bytes, start, length, 0));
		return true;
	}

	public static boolean updateUDPChecksum(UDPPacket packet) {
		return updateTransportChecksum(packet, 6, true);
	}

	/**
	 * @param checksumPos position of the checksum in the transport header.
	 * @param pseudoHeader true for TCP and UDP.
	 */
	private static boolean updateTransportChecksum(IPPacket packet, int checksumPos, boolean pseudoHeader) {
		byte[] bytes = packet.getBytes();
		int start = packet.getIPOffset();
		int length = packet.getIPTotalLength() - packet.getIPHeaderLength();
		if (length < checksumPos + 2 || start + length > bytes.length) {
			return false;
		}
		long sum = 0;
		if (pseudoHeader) {
			long source = packet.getIPSourceAddress();
			long destination = packet.getIPDestinationAddress();
			sum = (source >>> 16) + (source & 0xFFFF) + (destination >>> 16) + (destination & 0xFFFF)
					+ packet.getIPProtocol() + length;
		}
		put(bytes, start + checksumPos, 0);
		int checksum = checksum(bytes, start, length, sum);
		if (checksum == 0 && packet.getIPProtocol() == 17) {
			checksum = 0xFFFF; // 0 means "no checksum" in UDP
		}
		put(bytes, start + checksumPos, checksum);
		return true;
	}

	/** One's complement of the one's complement sum of the 16-bit words (an odd last byte is padded with 0). */
	private static int checksum(byte[] bytes, int start, int length, long sum) {
		for (int i = 0; i < length; i += 2) {
			sum += (bytes[start + i] & 0xFF) << 8 | (i + 1 < length ? bytes[start + i + 1] & 0xFF : 0);
		}
		while ((sum >>> 16) != 0) {
			sum = (sum & 0xFFFF) + (sum >>> 16);
		}
		return (int) (~sum & 0xFFFF);
	}

	private static void put(byte[] bytes, int pos, int value) {
		bytes[pos] = (byte) (value >>> 8);
		bytes[pos + 1] = (byte) value;
	}
}
