/*
 * Holds one network adapter, possibly null, and turns it into display text through toString.
 */
package com.obmevel.wallcooler.ui2.routing;

import net.ateb.xjpcap.NetworkAdapter;

/**
 * Wraps a NetworkAdapter and provides its description as display text.
 */
public class NetworkInterfaceItem {
  private NetworkAdapter adapter = null;

  public NetworkInterfaceItem(NetworkAdapter adapter) {
    this.adapter = adapter;
  }

  public NetworkAdapter getNetworkAdapter() {
    return adapter;
  }

  public String toString() {
    String s = "";
    if (getNetworkAdapter() != null) {
      s += getNetworkAdapter().getDescription();
    } else {
      // A null adapter gives this fixed placeholder instead of a description.
      s = "<No Adapter Available>";
    }
    return s;
  }
}
