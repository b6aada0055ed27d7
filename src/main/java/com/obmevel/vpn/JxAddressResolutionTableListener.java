/*
 * Callbacks that a JxAddressResolutionTable sends to its listeners, passing itself as arpTable:
 * onMappingEntryAdded for each newly seen IP, and the network callbacks from addInternalNetwork
 * and removeInternalNetwork.
 */
package com.obmevel.vpn;

import com.obmevel.net.JxNetwork;

public interface JxAddressResolutionTableListener {

    public void onMappingEntryAdded(JxAddressResolutionTable arpTable,
            long macAddress, long ipAddress);

    public void onMappingEntryRemoved(JxAddressResolutionTable arpTable,
            long macAddress, long ipAddress);

    public void onInternalNetworkAdded(JxAddressResolutionTable arpTable,
            JxNetwork network);

    public void onInternalNetworkRemoved(JxAddressResolutionTable arpTable,
            JxNetwork network);
}
