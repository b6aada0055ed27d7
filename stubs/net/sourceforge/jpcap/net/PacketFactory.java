/*
 * Stand-in for jpcap's PacketFactory (the jpcap jar cannot be had here): wraps a captured frame in the most specific
 * packet class. Ethernet type 0x0806 gives an ARPPacket; 0x0800 a TCPPacket (protocol 6), UDPPacket (17),
 * ICMPPacket (1) or else an IPPacket; any other type an EthernetPacket. A frame too short for a header is given
 * the class whose headers it holds.
 */
package net.sourceforge.jpcap.net;

public class PacketFactory {

	public static Packet dataToPacket(int linkLen, byte[] bytes) {
		EthernetPacket ethernet = new EthernetPacket(linkLen, bytes);
		int type = ethernet.getEthernetProtocol();

		if (type == 0x0806 && bytes.length >= linkLen + 28) {
			return new ARPPacket(linkLen, bytes);
		}
		if (type != 0x0800 || bytes.length < linkLen + 20) {
			return ethernet;
		}
		IPPacket ip = new IPPacket(linkLen, bytes);
		int available = bytes.length - ip.getIPOffset();
		switch (ip.getIPProtocol()) {
		case 6:
			return available >= 20 ? new TCPPacket(linkLen, bytes) : ip;
		case 17:
			return available >= 8 ? new UDPPacket(linkLen, bytes) : ip;
		case 1:
			return available >= 4 ? new ICMPPacket(linkLen, bytes) : ip;
		default:
			return ip;
		}
	}
}
