/*
 * Stand-in for jpcap's ICMPPacket (the jpcap jar cannot be had here). Reads the ICMP header at getIPOffset().
 */
package net.sourceforge.jpcap.net;

public class ICMPPacket extends IPPacket {

	public ICMPPacket(int lLen, byte[] bytes) {
		super(lLen, bytes);
	}

	/** Type and code as <code>type << 8 | code</code> (echo request 0x0800, echo reply 0). */
	public int getMessageCode() {
		return (int) getValue(getIPOffset(), 2);
	}
}
