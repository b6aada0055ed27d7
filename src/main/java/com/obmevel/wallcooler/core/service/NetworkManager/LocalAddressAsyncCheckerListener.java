/*
 * Callbacks through which LocalAddressAsyncChecker delivers LAN-access results and name-lookup
 * results.
 */
package com.obmevel.wallcooler.core.service.NetworkManager;

public interface LocalAddressAsyncCheckerListener {
    public void onLocalAddressCheckDone(long address, boolean status);

    public void onLocalDNSNameCheckDone(String dnsName, long address);
}
