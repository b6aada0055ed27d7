package com.obmevel.util.io;

import java.io.ByteArrayInputStream;

/**
 * setInternalBuffer shares the given array without copying it. The readable end is clamped: offset
 * 4 and length 10 on an 8-byte array leave bytes 4 to 7, and reset() returns to the offset.
 */
public class ByteArrayInputStreamEx extends ByteArrayInputStream {
	/**
	 * Construct the object with an empty internal buffer
	 */
	public ByteArrayInputStreamEx() {
		// Starts with an empty buffer, so reads return -1 until setInternalBuffer is called.
		super(new byte[] {});
	}

	/**
	 * Assigns another byte array to be the internal buffer of this
	 * ByteArrayInputStreamEx and sets properties of this object to available
	 * buffer length
	 * 
	 * @param buffer
	 *            Another byte array will be used as the internal buffer storage
	 * @param currentOffset
	 *            Offset inside the internal buffer
	 * @param currentLength
	 *            Number of bytes to read from the offset
	 */
	public void setInternalBuffer(byte[] buffer, int currentOffset, int currentLength) {
		// Now, set new buffer
		buf = buffer;

		// assign offset of byte array to stream's internal reading position
		pos = currentOffset;

		// end of the readable data, limited to the buffer length
		count = Math.min(currentOffset + currentLength, buffer.length);

		// the value of mark is the position in the stream
		mark = currentOffset;
	}
}
