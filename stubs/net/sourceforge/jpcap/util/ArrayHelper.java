/*
 * Stand-in for jpcap's net.sourceforge.jpcap.util.ArrayHelper (the jpcap jar cannot be had here).
 */
package net.sourceforge.jpcap.util;

public class ArrayHelper {
	/**
	 * Reads <code>len</code> bytes at <code>pos</code> as an unsigned big-endian number.
	 */
	public static long extractLong(byte[] bytes, int pos, int len) {
		long value = 0;
		for (int i = 0; i < len; i++) {
			value = (value << 8) | (bytes[pos + i] & 0xFF);
		}
		return value;
	}
}
