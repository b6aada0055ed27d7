package com.obmevel.wallcooler.core.service.IPRouting;

import com.obmevel.wallcooler.core.service.WCServiceStatistics;

/**
 * Statistics manager of the IPRoutingService.
 */

public class IPRoutingServiceStatistics extends WCServiceStatistics {

    /**
     * Statistics values
     */
    public static final int STATS_PACKETS_CAPTURED = 0;
    /**
     * These values index packetCounts directly. A new counter needs a new index and a larger array
     * in the constructor.
     */
    public static final int STATS_PACKETS_FILTERED_OUT = 1;
    public static final int STATS_PACKETS_DROPPED = 2;
    public static final int STATS_PACKETS_SENT = 3;
    public static final int STATS_PACKETS_SEND_FAILED = 4;
    public static final int STATS_PACKETS_RECEIVED = 5;
    public static final int STATS_PACKETS_PUBLISHED = 6;
    public static final int STATS_PACKETS_PUBLISH_FAILED = 7;

    /**
     * Internal variables
     */

    private int [] packetCounts;

    /**
     * Constructs the statistics manager
     * @see com.obmevel.wallcooler.core.service.WCServiceStatistics#com.obmevel.wallcooler.core.service.WCServiceStatistics()
     */

    public IPRoutingServiceStatistics() {
        // initialize statistical variables
        packetCounts = new int[8];
    }


    /**
     * Clear statistical values
     */

    public void clearPacketStatistics() {
        for (int i=0; i<packetCounts.length; i++)
            packetCounts[i] = 0;
    }

    public void clearPacketStatistics(int index) {
        packetCounts[index] = 0;
    }

    /**
     * There is no bounds check: an index outside 0..7 throws ArrayIndexOutOfBoundsException. The
     * int counter wraps negative past Integer.MAX_VALUE.
     */
    public void incPacketStatistics(int index, int count) {
        packetCounts[index]+=count;
    }

    public int getPacketStatistics(int index) {
        return packetCounts[index];
    }

}
