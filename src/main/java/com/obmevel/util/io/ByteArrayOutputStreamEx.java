package com.obmevel.util.io;

import java.io.ByteArrayOutputStream;

/**
 * getInternalBuffer returns the live array, usually longer than size(). Only its first size()
 * bytes hold data, and a later write may swap it for a bigger array.
 */
public class ByteArrayOutputStreamEx extends ByteArrayOutputStream {
	/**
	 * Returns the internal buffer of this stream
	 * 
	 * @return The internal buffer
	 */
	public byte[] getInternalBuffer() {
		// now, return internal buffer
		return buf;
	}

	/**
	 * Constructs this object and creates a buffer with a given size
	 * 
	 * @param size
	 *            Size of internal buffer in bytes
	 */
	public ByteArrayOutputStreamEx(int size) {
		super(size);
	}
}
