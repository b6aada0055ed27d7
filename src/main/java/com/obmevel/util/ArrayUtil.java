package com.obmevel.util;

public class ArrayUtil {

	/**
	 * Resize byte array.
	 * 
	 * @param ba
	 *            - original byte array
	 * @param newLen
	 *            - new size of the array
	 * @return resized byte array
	 */
	public static byte[] resize(byte[] ba, int newLen) {

		byte[] newBa = new byte[newLen];

		// nulls
		for (int i = 0; i < newBa.length; i++) {
			newBa[i] = 0x00;
		}

		// copy
		System.arraycopy(ba, 0, newBa, 0, Math.min(newLen, ba.length));

		return newBa;
	}

	/**
	 * Replaces in place from offset on and returns the number of matches. pattern must be
	 * non-empty and replace at least as long as pattern. Matches do not overlap: "AAAA" with
	 * pattern "AA" gives 2.
	 */
	public static int searchAndReplace(byte[] data, int offset, byte[] pattern,
			byte[] replace) {
		int count = 0;
		for (int locOffset = offset; locOffset < data.length; locOffset++) {
			if (data[locOffset] == pattern[0]
					&& locOffset + pattern.length <= data.length) {
				boolean found = true;

				for (int idx = 0; idx < pattern.length; idx++) {
					if (data[locOffset + idx] != pattern[idx]) {
						found = false;
						break;
					}
				}

				if (found) {
					for (int idx = 0; idx < pattern.length; idx++) {
						data[locOffset + idx] = replace[idx];
					}

					count++;
					// the loop increment moves past the last replaced byte
					locOffset += pattern.length - 1;
				}
			}
		}

		return count;
	}
}
