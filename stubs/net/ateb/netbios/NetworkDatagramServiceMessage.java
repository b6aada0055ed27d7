/*
 * Stand-in for net.ateb.netbios.NetworkDatagramServiceMessage (the maker's library cannot be had here). Works in
 * place on the payload of a NetBIOS Datagram Service packet (UDP port 138, RFC 1002): SOURCE_IP is the 4 bytes after
 * MSG_TYPE, FLAGS and DGM_ID. Checksums are left to the sender.
 */
package net.ateb.netbios;

import net.sourceforge.jpcap.net.UDPPacket;

public class NetworkDatagramServiceMessage {

	public static boolean isDatagramService(UDPPacket packet) {
		return packet.getUDPSourcePort() == 138 || packet.getUDPDestinationPort() == 138;
	}

	public static long getIPSourceAddress(UDPPacket packet) {
		byte[] bytes = packet.getBytes();
		int pos = packet.getUDPOffset() + 4;
		long address = 0;
		for (int i = 0; i < 4; i++) {
			address = (address << 8) | (bytes[pos + i] & 0xFF);
		}
		return address;
	}

	public static void setIPSourceAddress(UDPPacket packet, long address) {
		byte[] bytes = packet.getBytes();
		int pos = packet.getUDPOffset() + 4;
		for (int i = 3; i >= 0; i--) {
			bytes[pos + i] = (byte) address;
			address >>>= 8;
		}
	}
}
