/*
 * Stand-in for net.ateb.netbios.NameServiceMessage (the maker's library cannot be had here). Works in place on the
 * payload of a NetBIOS Name Service packet (UDP port 137, RFC 1002): the flags word follows the 2-byte transaction
 * id, and its B (broadcast) flag is 0x0010. Checksums are left to the sender.
 */
package net.ateb.netbios;

import net.sourceforge.jpcap.net.UDPPacket;

public class NameServiceMessage {

	public static boolean isNameService(UDPPacket packet) {
		return packet.getUDPSourcePort() == 137 || packet.getUDPDestinationPort() == 137;
	}

	public static void setFlagBroadcast(UDPPacket packet, boolean broadcast) {
		byte[] bytes = packet.getBytes();
		int pos = packet.getUDPOffset() + 3; // low byte of the flags word
		bytes[pos] = (byte) (broadcast ? bytes[pos] | 0x10 : bytes[pos] & ~0x10);
	}
}
