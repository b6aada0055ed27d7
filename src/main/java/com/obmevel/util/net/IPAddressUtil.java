package com.obmevel.util.net;

/**
 * IPv4 addresses as unsigned 32-bit values in a long, first octet most
 * significant. Invalid input gives 0.
 */
public class IPAddressUtil {
	public static final long BROADCAST_ADDRESS = 0xffffffffL;

	public static long toLong(String address) {
		if (address == null) {
			return 0;
		}
		// Limit -1 keeps empty trailing parts, so "1.2.3." has four parts and fails on the empty
		// one.
		String[] parts = address.trim().split("\\.", -1);
		if (parts.length != 4) {
			return 0;
		}
		long value = 0;
		for (int i = 0; i < 4; i++) {
			String p = parts[i];
			// At most three digits each; leading zeros are read as decimal, e.g. "010" is 10.
			if (p.length() == 0 || p.length() > 3) {
				return 0;
			}
			for (int j = 0; j < p.length(); j++) {
				if (!Character.isDigit(p.charAt(j))) {
					return 0;
				}
			}
			int octet = Integer.parseInt(p);
			if (octet > 255) {
				return 0;
			}
			value = (value << 8) | octet;
		}
		return value;
	}

	public static long toLong(byte[] address) {
		// Only the first four bytes are read.
		if (address == null || address.length < 4) {
			return 0;
		}
		long value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (address[i] & 0xff);
		}
		return value;
	}

	public static String toString(long address) {
		return ((address >> 24) & 0xff) + "." + ((address >> 16) & 0xff) + "."
				+ ((address >> 8) & 0xff) + "." + (address & 0xff);
	}

	public static String toString(byte[] address) {
		return toString(toLong(address));
	}

	public static byte[] toAddress(long address) {
		return new byte[] { (byte) (address >> 24), (byte) (address >> 16),
				(byte) (address >> 8), (byte) address };
	}

	public static byte[] toAddress(String address) {
		return toAddress(toLong(address));
	}

	public static boolean checkSubNetBelonging(long address, long network, long mask) {
		return (address & mask) == (network & mask);
	}

	public static boolean checkSubnetsIdentical(long ip1, long mask1, long ip2, long mask2) {
		// Unequal masks are never identical, even when the networks overlap.
		return mask1 == mask2 && (ip1 & mask1) == (ip2 & mask2);
	}

	public static boolean isBroadcastIPAddress(long address, long ip, long mask) {
		return address == BROADCAST_ADDRESS
				|| address == ((ip & mask) | (~mask & BROADCAST_ADDRESS));
	}

	public static boolean isPrivateAddress(long address) {
		return (address & 0xff000000L) == 0x0a000000L // 10/8
				|| (address & 0xfff00000L) == 0xac100000L // 172.16/12
				|| (address & 0xffff0000L) == 0xc0a80000L // 192.168/16
				|| (address & 0xffff0000L) == 0xa9fe0000L; // 169.254/16
	}

	public static boolean isPublicAddress(long address) {
		long first = (address >> 24) & 0xff;
		// Excludes 0/8, loopback 127/8 and everything from 224 up, besides the private ranges.
		return first != 0 && first != 127 && first < 224 && !isPrivateAddress(address);
	}
}
