package com.obmevel.util.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Wire format helpers shared by both ends of a socket: integers are unsigned,
 * big-endian (network order); a string is a 4-byte length (-1 for null)
 * followed by its UTF-8 bytes.
 */
public class StreamUtil {
	public static void writeInteger(OutputStream os, long value, int byteCount)
			throws IOException {
		for (int i = byteCount - 1; i >= 0; i--) {
			// Only the low byteCount bytes are written, e.g. 0x12345 with 2 bytes writes 0x23
			// 0x45.
			os.write((int) (value >> (i * 8)) & 0xff);
		}
	}

	public static long readInteger(InputStream is, int byteCount)
			throws IOException {
		long value = 0;
		for (int i = 0; i < byteCount; i++) {
			int b = is.read();
			if (b < 0) {
				throw new EOFException();
			}
			// With byteCount 8, a value above Long.MAX_VALUE comes out negative.
			value = (value << 8) | b;
		}
		return value;
	}

	public static void readFully(InputStream is, byte[] buffer, int off, int len)
			throws IOException {
		// Loops because read may return fewer bytes than asked.
		while (len > 0) {
			int n = is.read(buffer, off, len);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
			len -= n;
		}
	}

	public static void writeUTF(OutputStream os, String s) throws IOException {
		if (s == null) {
			writeInteger(os, -1, 4);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeInteger(os, b.length, 4);
		os.write(b);
	}

	public static String readUTF(InputStream is) throws IOException {
		// -1 comes back as 0xFFFFFFFF, which the int cast turns into -1; every length from
		// 0x80000000 up is negative and reads as null.
		int len = (int) readInteger(is, 4);
		if (len < 0) {
			return null;
		}
		// read as the bytes arrive, so that a length beyond the data ends in EOF, not in a huge array
		byte[] b = is.readNBytes(len);
		if (b.length < len) {
			throw new EOFException();
		}
		return new String(b, StandardCharsets.UTF_8);
	}
}
