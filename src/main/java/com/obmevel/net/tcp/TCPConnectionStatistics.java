/*
 * Counts one connection's packets in four slots indexed by the PACKET_ constants: sends go to
 * publish, receives to capture, and packetDuplicate to republish or recapture.
 */
package com.obmevel.net.tcp;

import com.obmevel.net.JxStatistics;

import net.sourceforge.jpcap.net.EthernetPacket;

public class TCPConnectionStatistics extends JxStatistics {

	public static final int PACKET_PUBLISH = 0;
	public static final int PACKET_CAPTURE = 1;
	public static final int PACKET_REPUBLISH = 2;
	public static final int PACKET_RECAPTURE = 3;

	private int[] packetCounts = new int[] {
			0, //Publish
			0, //Capture
			0, //Republish
			0, //Recapture
			};

	public TCPConnectionStatistics() {
		super();
	}

	/**
	 * The index must be 0-3, one of the PACKET_ constants; anything else throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getPacketCount(int index) {
		return packetCounts[index];
	}

	public void packetSent(EthernetPacket packet, boolean restored) {
		packetCounts[PACKET_PUBLISH]++;
	}

	public void packetReceived(EthernetPacket packet, boolean duplicate) {
		packetCounts[PACKET_CAPTURE]++;
	}

	public void packetDuplicate(boolean received) {
		// received=true counts a recapture, false a republish.
		packetCounts[received ? PACKET_RECAPTURE : PACKET_REPUBLISH]++;
	}

	@Override
	public void clear() {
		// Resets only these four counters; the superclass clear is not called.
		for(int index = 0; index < packetCounts.length; index ++) {
			packetCounts[index] = 0;
		}
	}
}
