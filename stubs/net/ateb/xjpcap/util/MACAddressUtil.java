/*
 * Stand-in for net.ateb.xjpcap.util.MACAddressUtil (the maker's library cannot be had here). A MAC address is a
 * 48-bit value in a long, 6 bytes, or text of 6 hex numbers ("00:1A:2B:3C:4D:5E").
 */
package net.ateb.xjpcap.util;

public class MACAddressUtil {

	/** Parses 6 hex numbers separated by <code>separator</code>. */
	public static byte[] toAddress(String text, char separator) {
		byte[] address = new byte[6];
		int start = 0;
		for (int i = 0; i < 6; i++) {
			int end = text.indexOf(separator, start);
			if (end < 0) {
				end = text.length();
			}
			address[i] = (byte) Integer.parseInt(text.substring(start, end).trim(), 16);
			start = end + 1;
		}
		return address;
	}

	public static byte[] toAddress(long mac) {
		byte[] address = new byte[6];
		for (int i = 5; i >= 0; i--) {
			address[i] = (byte) mac;
			mac >>>= 8;
		}
		return address;
	}

	public static long toLong(byte[] address) {
		long mac = 0;
		for (int i = 0; i < 6; i++) {
			mac = (mac << 8) | (address[i] & 0xFF);
		}
		return mac;
	}

	/** ':'-separated upper-case hex. */
	public static String toString(long mac) {
		StringBuilder text = new StringBuilder();
		for (int shift = 40; shift >= 0; shift -= 8) {
			text.append(String.format(shift == 40 ? "%02X" : ":%02X", (mac >>> shift) & 0xFF));
		}
		return text.toString();
	}

	public static boolean isBroadcastMACAddress(long mac) {
		return mac == 0xFFFFFFFFFFFFL;
	}
}
