/*
 * Describes an IPv4 network as an address and a netmask, keeping each as the given string and as
 * the numeric form from IPAddressUtil. The setters update both forms together, and membership
 * tests, masking and equality all work on the numeric forms.
 */
package com.obmevel.net;

import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.util.xml.XMLSerializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JxNetwork implements XMLSerializable
{


  private String network = null;
  private long networkAsLong = -1;
  private String netmask = null;
  private long netmaskAsLong = -1;

  public static final String XML_TAG_ROOT = "Network";
  public static final String XML_ATTR_NETWORK = "Network";
  public static final String XML_ATTR_NETMASK = "Netmask";

  public JxNetwork(String network, String netmask)
  {
    this.setNetwork(network);
    this.setNetmask(netmask);
  }

  public JxNetwork(long network, long netmask)
  {
    // Numeric arguments are turned into strings and then parsed back by the setters, so both forms
    // stay paired.
    this(IPAddressUtil.toString(network), IPAddressUtil.toString(netmask));
  }


  public void setNetwork(String network)
  {
    this.network = network;
    this.networkAsLong = IPAddressUtil.toLong(network);
  }

  public String getNetwork()
  {
    return this.network;
  }

  public long getNetworkAsLong()
  {
    return this.networkAsLong;
  }

  public void setNetmask(String netmask)
  {
    this.netmask = netmask;
    this.netmaskAsLong = IPAddressUtil.toLong(netmask);
  }

  public String getNetmask()
  {
    return this.netmask;
  }

  public long getNetmaskAsLong()
  {
    return this.netmaskAsLong;
  }

  public boolean isAddressIncluded(long address)
  {
    return IPAddressUtil.checkSubNetBelonging(address, this.getNetworkAsLong(), this.getNetmaskAsLong());
  }

  public boolean isSingleAddressOnly()
  {
    // 4294967295 has all 32 bits set, so the mask matches exactly one address.
    return this.getNetmaskAsLong() == 4294967295L;
  }

  public String getCleanNetwork()
  {
    return IPAddressUtil.toString(this.getCleanNetworkAsLong());
  }

  /**
   * logical AND from networkAsLong and netmaskAsLong
   * @return long
   */
  public long getCleanNetworkAsLong()
  {
    // e.g. network 3232235853 ANDed with mask 4294967040 clears the low 8 bits, giving 3232235776.
    return (this.getNetworkAsLong() & this.getNetmaskAsLong());
  }

  public boolean equals(Object object)
  {
    if (object instanceof JxNetwork)
    {
      JxNetwork other = (JxNetwork)object;
      // Only the numeric forms are compared, so two networks whose strings are written differently
      // but parse to the same values are equal.
      return (this.getNetworkAsLong() == other.getNetworkAsLong() &&
              this.getNetmaskAsLong() == other.getNetmaskAsLong());
    }

    return false;
  }

  public String getRootNodeName()
  {
    return XML_TAG_ROOT;
  }

  public void serialize(Document doc, Element root)
  {
  }

  public void unserialize(Document doc, Element root)
  {
  }
}
