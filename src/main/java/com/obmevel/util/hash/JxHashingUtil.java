package com.obmevel.util.hash;

public class JxHashingUtil {

	/**
	 * XORs the inputs byte by byte; the output is as long as the shortest input, capped at 1000.
	 * E.g. {0x0F, 0xF0} and {0xFF} give {0xF0}.
	 */
	public static byte[] hash(byte[][] bytes) {
		byte[] hashBytes = null;
		int minSize = 1000;

		// slow code to find the min length of passed in byte arrays
		for (int i = 0; i < bytes.length; i++) {
			minSize = (Math.min(minSize, bytes[i].length));
		}

		hashBytes = new byte[minSize];

		for (int i = 0; i < minSize; i++) {
			byte tempByte = 0;
			for (int j = 0 ; j < bytes.length ; j++) {
				tempByte = (byte) (tempByte ^ bytes[j][i]);
			}
			hashBytes[i]=tempByte;
		}
		return hashBytes;
	}

}
