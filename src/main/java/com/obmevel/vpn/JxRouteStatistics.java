package com.obmevel.vpn;

import com.obmevel.net.JxStatistics;

import net.sourceforge.jpcap.net.EthernetPacket;

/**
 * Per-route packet counters; both arrays are indexed by the PACKET_* constants, so getters accept
 * only 0 to 3 and throw ArrayIndexOutOfBoundsException otherwise.
 */
public class JxRouteStatistics extends JxStatistics {

	/** Constant for value pertaining to packets sent to the backend. **/
	public final static int PACKET_PUBLISH = 0;
	/** Constant for value pertaining to packets captured from the backend. **/
	public final static int PACKET_CAPTURE = 1;
	/** Constant for value pertaining to packets sent to the backend that were not sent. **/
	public final static int PACKET_PUBLISH_ERRORS = 2;
	/** Constant for value pertaining to captured packets that were refused. **/
	public final static int PACKET_CAPTURE_REFUSED = 3;

	private int m_routeID = -1;
	private int[] m_packetCounts = {0, 0, 0, 0};
	private long[] m_packetSizeSums = {0, 0, 0, 0};

	public JxRouteStatistics(JxRoute theRoute) {
		m_routeID = theRoute.getID();
	}

	public int getPacketCount(int theStat) {
	    return m_packetCounts[theStat];
	}

	public long getPacketSizeSum(int theStat) {
		return m_packetSizeSums[theStat];
	}

	public int getRouteID() {
		return m_routeID;
	}

	/**
	*	@param success		whether the packet was sent successfully
	*/
	public void packetSent(EthernetPacket thePacket, long elapsedMillis, boolean success) {
		// A failed send is counted only under PACKET_PUBLISH_ERRORS, so published and error totals
		// never overlap.
		int statType = (success ? PACKET_PUBLISH : PACKET_PUBLISH_ERRORS);
		m_packetCounts[statType] += 1;
		m_packetSizeSums[statType] += thePacket.getRawPacket().length;
	}

	/**
	* @param handled false if the packet was refused (it is then also counted as refused)
	*/
	public void packetReceived(EthernetPacket thePacket, long elapsedMillis, boolean handled) {
		m_packetCounts[PACKET_CAPTURE] += 1;
		m_packetSizeSums[PACKET_CAPTURE] += thePacket.getRawPacket().length;
		
		// A refused packet stays counted under PACKET_CAPTURE as well, so refused is a subset: 10
		// captured with 3 refused gives counts 10 and 3.
		if (!handled) {
			m_packetCounts[PACKET_CAPTURE_REFUSED] += 1;
			m_packetSizeSums[PACKET_CAPTURE_REFUSED] += thePacket.getRawPacket().length;
		}
	}

    @Override
    public void clear()
    {
    	// Only the counters are reset; the route ID is kept.
    	super.clear();
    	for (int i = 0; i < m_packetCounts.length; i++)
    		m_packetCounts[i] = 0;

    	for (int i = 0; i < m_packetSizeSums.length; i++)
    		m_packetSizeSums[i] = 0;
    }

}
