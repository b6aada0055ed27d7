package com.obmevel.net.tcp;

/**
 * Send-side record of one outgoing segment: IP id, flags, sequence and ack numbers, and payload
 * size. It also keeps how many times the segment was sent and when. incSendCount is the only
 * method that changes the count and the two timestamps.
 */
public class SNDPacketDescriptor {

	private int ipId = 0;
	private int flags = 0;
	private long seqNumber = 0;
	private long ackNumber = 0;
	private int dataSize = 0;
	private int sendCount = 0;
	private long lastSendTime = 0;
	/**
	 * Stays 0 until the first incSendCount call.
	 */
	private long firstSendTime = 0;
	
	public SNDPacketDescriptor() {
	}
	
	public long getFirstSendTime() {
		return firstSendTime;
	}
	
	public long getLastSendTime() {
		return lastSendTime;
	}

	public void setIPID(int newIPID) {
		ipId = newIPID;
	}

	public int getIPID() {
		return ipId;
	}

	public void setFlags(int newFlags) {
		flags = newFlags;
	}

	public int getFlags() {
		return flags;
	}

	public void setSeqNumber(long newSeqNumber) {
		seqNumber = newSeqNumber;
	}

	public long getSeqNumber() {
		return seqNumber;
	}

	public void setAckNumber(long newAckNumber) {
		ackNumber = newAckNumber;
	}

	public long getAckNumber() {
		return ackNumber;
	}

	public void setDataSize(int newDataSize) {
		dataSize = newDataSize;
	}

	public int getDataSize() {
		return dataSize;
	}

	/**
	 * Each call adds one and stamps the wall-clock time in milliseconds. Only the first call also
	 * sets firstSendTime, so later resends keep the original time while lastSendTime moves
	 * forward.
	 */
	public void incSendCount() {
		sendCount++;
		lastSendTime = System.currentTimeMillis();
		if(sendCount == 1) {
			firstSendTime = lastSendTime;
		}
	}

	public int getSendCount() {
		return sendCount;
	}
}
