/*
 * Receive side of a sliding window kept in the base class's circular buffer, tracked by absolute
 * pointers. DONE marks bytes handed to the reader, ACKED marks the end of contiguous received
 * data, and LAST_PSH is only read here. addData stores each segment at its absolute position. It
 * keeps out-of-order ranges as markers sorted by position and moves ACKED across any markers that
 * now join it. getData copies bytes between DONE and ACKED and advances DONE, which frees window
 * space again.
 */
package com.obmevel.net.tcp;

import java.util.Vector;

public class RCVWindow extends TCPSlidingWindow {

	public static final int INVALID_DATA = -1;
	public static final int NO_ACK_REQUIRED = 0;

	public static final int POINTER_DONE = 0;
	public static final int POINTER_ACKED = 1;
	public static final int POINTER_LAST_PSH = 2;

	private Vector<BufferDataMarker> bufferMarkers = new Vector<BufferDataMarker>();

	public RCVWindow(TCPConnection conn) {
		super(conn, 3);
	}

	public int getAvailableWindowSize() {
		// For example, size 8192 with DONE at 1000 and ACKED at 1500 gives 7692. Out-of-order data
		// beyond ACKED does not reduce the result.
		int windowSize = (int) (getSize() - (getAbsolutePointer(POINTER_ACKED) - getAbsolutePointer(POINTER_DONE)));
		return windowSize;
	}

	public boolean addData(byte[] data, int start, int length, long seqNumber) {
		boolean windowFull = false;
		// Returns true only when the window is full, and in that case nothing is stored.
		if (getAvailableWindowSize() == 0) {
			windowFull = true;
			return windowFull;
		}
		long absolutePointer = getAbsolutePointer(POINTER_ACKED);
		// the whole segment ends before the acked pointer: already received
		if (getPointerDifference(POINTER_ACKED, seqNumber + length) < 0) {
			getTCPConnection().getStats().packetDuplicate(true);
			log.logFine("Flow Control",
					"Packet Already recv & ack", new String[] {
							"Size", "RelSeqNumber"
					}, new Object[] { length,
							seqNumber });
			return windowFull;
		}

		long diff = getPointerDifference(POINTER_ACKED, seqNumber);
		// For example, with ACKED at 1000 and a 500-byte segment starting 200 bytes earlier,
		// seqGlobal is 800 and startGlobal is clamped to 1000. That makes remainingSize 300 and
		// newStart equal to start+200.
		long seqGlobal = absolutePointer + diff;
		long startGlobal = seqGlobal;
		if (startGlobal < absolutePointer) {
			// segment overlaps data that is already acked
			startGlobal = absolutePointer;
		}
		// number of bytes of the segment that are not yet acked
		int remainingSize = (int) (seqGlobal + length - startGlobal);
		int newStart = start + length - remainingSize;

		// A segment that ends exactly at ACKED gives zero here and counts as a duplicate.
		if (remainingSize > 0) {
			writeToBuffer(data, newStart, remainingSize, startGlobal);

			if (bufferMarkers.size() != 0) {
				// need to find right place to insert bufferMarker
				boolean added = false;
				// Markers are kept in ascending position order. A new marker goes before the first
				// one with a greater position, so equal positions stay in arrival order.
				for (int i = 0; i < bufferMarkers.size(); i++) {
					BufferDataMarker bufferInfo = bufferMarkers.elementAt(i);
					if (bufferInfo.getPosition() > startGlobal) {
						bufferMarkers
								.insertElementAt(new BufferDataMarker(startGlobal,
										remainingSize), i);
						added = true;
						break;
					}
				}
				if (!added) {
					bufferMarkers.addElement(new BufferDataMarker(startGlobal,
							remainingSize));
				}
			} else {
				bufferMarkers.addElement(new BufferDataMarker(startGlobal,
						remainingSize));
			}
			// need to now determine if the absolute position needs to be
			// incremented
			long newAbsolutePointer = absolutePointer;

			int numberRemoved = 0;
			// For example, with ACKED at 1000 and markers (1000,300), (1300,200) and (1600,100),
			// the pointer grows to 1300 and then 1500. It stops at 1600 because of the gap, and
			// two markers are removed.
			for (int i = 0; i < bufferMarkers.size(); i++) {
				BufferDataMarker bufferInfo = bufferMarkers.elementAt(i);
				if (bufferInfo.getPosition() <= newAbsolutePointer) {
					numberRemoved++;
					newAbsolutePointer = Math.max(newAbsolutePointer, bufferInfo.getPosition() + bufferInfo.getSize());
				} else {
					break;
				}
			}

			for (int i = 0; i < numberRemoved; i++) {
				bufferMarkers.removeElementAt(0);
			}
			// A segment that arrives ahead of a gap leaves ACKED unchanged until the gap is
			// filled.
			if (newAbsolutePointer > absolutePointer) {
				incAbsolutePointer(POINTER_ACKED, newAbsolutePointer
						- absolutePointer);
			}
		} else {
			getTCPConnection().getStats().packetDuplicate(true);
			log.logFine("Flow Control",
					"Similar Packet Already recv & ack", new String[] {
							"Size", "RelSeqNumber"
					}, new Object[] { length,
							seqNumber });
		}

		return windowFull;
	}

	/**
	 * Copies at most length bytes and returns the number copied, which is 0 when nothing is acked
	 * beyond DONE.
	 */
	public int getData(byte[] data, int start, int length) {
		long clientPointer = getAbsolutePointer(POINTER_DONE);
		long serverPointer = getAbsolutePointer(POINTER_ACKED);
		int readPointer = pointerToBufferIndex(clientPointer);

		int amountToSend = Math.min(length, (int)(serverPointer - clientPointer));
		if (amountToSend > 0) {
			byte[] buffer = getBuffer();
			// A read that reaches the buffer end wraps around. For example, with an 8192-byte
			// buffer, readPointer 8000 and 300 bytes to copy, 192 bytes come from the end and 108
			// from index 0.
			if (readPointer + amountToSend < buffer.length) {
				System.arraycopy(buffer, readPointer, data, start, amountToSend);
			} else {
				int safeLength = buffer.length - readPointer;
				System.arraycopy(buffer, readPointer, data, start, safeLength);
				System.arraycopy(buffer, 0, data, start + safeLength,
						amountToSend - safeLength);
			}
			incAbsolutePointer(POINTER_DONE, amountToSend);
		}
		return amountToSend;
	}

	public int getAvailableDataSize() {
		return (int)(getAbsolutePointer(POINTER_ACKED) - getAbsolutePointer(POINTER_DONE));
	}

	/**
	 * Counts acked bytes beyond LAST_PSH. This class never advances that pointer itself.
	 */
	public int getDataSizeSinceLastPush() {
		return (int)(getAbsolutePointer(POINTER_ACKED) - getAbsolutePointer(POINTER_LAST_PSH));
	}

	/**
	 * Absolute start and length of a stored range that is not yet contiguous with ACKED.
	 */
	class BufferDataMarker {
		private long position = 0;
		private int size = 0;

		public BufferDataMarker(long newPosition, int newSize) {
			position = newPosition;
			size = newSize;
		}

		public long getPosition() {
			return position;
		}

		public int getSize() {
			return size;
		}
	}
}
