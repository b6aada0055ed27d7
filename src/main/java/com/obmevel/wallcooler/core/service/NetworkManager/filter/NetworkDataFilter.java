package com.obmevel.wallcooler.core.service.NetworkManager.filter;

import com.obmevel.net.JxNetwork;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.util.xml.XMLSerializable;
import com.obmevel.util.xml.XMLUtils;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.protocols.ApplicationLayerProtocol;

import java.util.Vector;

import net.sourceforge.jpcap.net.EthernetPacket;
import net.sourceforge.jpcap.net.ICMPPacket;
import net.sourceforge.jpcap.net.IPPacket;
import net.sourceforge.jpcap.net.TCPPacket;
import net.sourceforge.jpcap.net.UDPPacket;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Filters the packets a bridge carries between the local network and the
 * remote computer: the protocols allowed and their directions, the capture
 * filter of the routes, and the addresses of both sides.
 */
public class NetworkDataFilter implements XMLSerializable
{
	public static final String XML_TAG_ROOT = "NetworkDataFilter";
	public static final String XML_TAG_PROTOCOL = "ProtocolFilter";
	public static final String XML_ATTR_ENABLED = "Enabled";
	public static final String XML_ATTR_OUTGOING_ALLOWED = "OutgoingAllowed";
	public static final String XML_ATTR_INCOMING_ALLOWED = "IncomingAllowed";

	// protocol types, the packet type flags of JxRoute
	public static final int PROTOCOL_UDP = 1;
	public static final int PROTOCOL_TCP = 2;
	public static final int PROTOCOL_ICMP = 4;

	// address slots; 0 = not set
	public static final int ADDRESS_LOCAL_IP = 0;
	public static final int ADDRESS_LOCAL_MASK = 1;
	public static final int ADDRESS_REMOTE_IP = 2;
	public static final int ADDRESS_REMOTE_MASK = 3;
	public static final int ADDRESS_REMOTE_MACHINE_LOCAL_IP = 4;

	/**
	 * Indexed by the ADDRESS_* constants, 0 to 4; any other index throws
	 * ArrayIndexOutOfBoundsException. broadcastOf() treats the values as 32-bit addresses held in
	 * a long.
	 */
	private long[] addresses = new long[5];
	private Vector<NetworkDataProtocolFilter> protocols = new Vector<NetworkDataProtocolFilter>();
	private Vector<NetworkDataFilterListener> listeners = new Vector<NetworkDataFilterListener>();

	public static String getProtocolShortName(int protocolType)
	{
		switch (protocolType)
		{
		case PROTOCOL_UDP:
			return "UDP";
		case PROTOCOL_TCP:
			return "TCP";
		case PROTOCOL_ICMP:
			return "ICMP";
		default:
			return "Unknown";
		}
	}

	public long getAddress(int index)
	{
		return addresses[index];
	}

	public void setAddress(int index, long address)
	{
		addresses[index] = address;
	}

	/**
	 * Also points the protocol back at this filter, which its updateFilter() and filterPacket()
	 * need. unserialize() only updates protocols added here first.
	 */
	public void addProtocol(NetworkDataProtocolFilter protocol)
	{
		protocol.setDataFilter(this);
		protocols.addElement(protocol);
	}

	/**
	 * @return the filter of the given protocol type, or null
	 */
	public NetworkDataProtocolFilter getProtocol(int protocolType)
	{
		// Returns the first match; type 0 matches only a filter of type 0.
		for (int i = 0; i < protocols.size(); i++)
		{
			if (protocols.elementAt(i).getProtocolType() == protocolType)
				return protocols.elementAt(i);
		}
		return null;
	}

	public synchronized void addListener(NetworkDataFilterListener listener)
	{
		if (!listeners.contains(listener))
			listeners.addElement(listener);
	}

	void fireProtocolFilterModified(NetworkDataProtocolFilter protocol)
	{
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++)
			((NetworkDataFilterListener) all[i]).onProtocolFilterModified(this, protocol);
	}

	long getLocalBroadcast()
	{
		return broadcastOf(getAddress(ADDRESS_LOCAL_IP), getAddress(ADDRESS_LOCAL_MASK));
	}

	boolean isRemoteBroadcast(long address)
	{
		return (address == IPAddressUtil.BROADCAST_ADDRESS)
				|| (address == broadcastOf(getAddress(ADDRESS_REMOTE_IP), getAddress(ADDRESS_REMOTE_MASK)));
	}

	private static long broadcastOf(long address, long mask)
	{
		return (address & mask) | (~mask & 0xffffffffL);
	}

	/**
	 * Builds the capture filter of a route: the enabled protocols among
	 * packetTypes sent to the remote machine's local address or to a remote
	 * network, and the broadcasts of their application protocols.
	 *
	 * @return the filter, or null when no protocol applies
	 */
	public String getPacketFilter(int packetTypes, Vector<JxNetwork> networks)
	{
		String protocolPart = "";
		String broadcastPart = "";
		for (int i = 0; i < protocols.size(); i++)
		{
			NetworkDataProtocolFilter protocol = protocols.elementAt(i);
			// packetTypes is a bit set of PROTOCOL_* values: 3 selects UDP and TCP, 7 all three.
			if (!protocol.getEnabled() || (protocol.getProtocolType() & packetTypes) == 0)
				continue;

			String name = getProtocolShortName(protocol.getProtocolType()).toLowerCase();
			protocolPart += (protocolPart.length() > 0 ? " or " : "") + name;

			Vector<ApplicationLayerProtocol> applications = protocol.getApplicationLayerProtocols();
			for (int j = 0; j < applications.size(); j++)
			{
				if (!applications.elementAt(j).acceptBroadcasts())
					continue;
				int[] ports = applications.elementAt(j).getPorts();
				String portPart = "";
				for (int k = 0; k < ports.length; k++)
					portPart += (k > 0 ? " or " : "") + ports[k];
				// One clause per application protocol that accepts broadcasts: its ports, sent to
				// the local network's broadcast or to IPAddressUtil.BROADCAST_ADDRESS.
				broadcastPart += " or (" + name + " and port (" + portPart + ") and (dst host "
						+ IPAddressUtil.toString(getLocalBroadcast()) + " or dst host "
						+ IPAddressUtil.toString(IPAddressUtil.BROADCAST_ADDRESS) + "))";
			}
		}
		// No enabled protocol among packetTypes gives null, even when networks are given.
		if (protocolPart.length() == 0)
			return null;

		String destinationPart = "dst host " + IPAddressUtil.toString(getAddress(ADDRESS_REMOTE_MACHINE_LOCAL_IP));
		// networks may be null; the remote machine's local address is always a destination.
		for (int i = 0; networks != null && i < networks.size(); i++)
		{
			JxNetwork network = networks.elementAt(i);
			if (network.isSingleAddressOnly())
				destinationPart += " or dst host " + network.getCleanNetwork();
			else
				destinationPart += " or dst net " + network.getCleanNetwork() + " mask " + network.getNetmask();
		}
		return "((" + protocolPart + ") and (" + destinationPart + "))" + broadcastPart;
	}

	/**
	 * @param localSide true for a packet captured on the local network (going
	 *            to the remote computer), false for a packet received from the
	 *            remote computer (going to the local network)
	 * @return true if the packet may pass
	 */
	public boolean filterPacket(EthernetPacket packet, boolean localSide)
	{
		int protocolType = 0;
		// Any other packet keeps type 0 and passes only if a protocol filter of type 0 was added.
		if (packet instanceof UDPPacket)
			protocolType = PROTOCOL_UDP;
		else if (packet instanceof TCPPacket)
			protocolType = PROTOCOL_TCP;
		else if (packet instanceof ICMPPacket)
			protocolType = PROTOCOL_ICMP;

		NetworkDataProtocolFilter protocol = getProtocol(protocolType);
		return (protocol != null) && protocol.filterPacket((IPPacket) packet, localSide);
	}

	/**
	 * Writes the protocol settings only; addresses and application protocols are not saved.
	 */
	@Override
	public void serialize(Document doc, Element parent)
	{
		for (int i = 0; i < protocols.size(); i++)
		{
			NetworkDataProtocolFilter protocol = protocols.elementAt(i);
			Element node = doc.createElement(XML_TAG_PROTOCOL);
			XMLUtils.setIntAttribute(node, XML_ATTR_TYPE, protocol.getProtocolType());
			XMLUtils.setBooleanAttribute(node, XML_ATTR_ENABLED, protocol.getEnabled());
			XMLUtils.setBooleanAttribute(node, XML_ATTR_OUTGOING_ALLOWED, protocol.isOutgoingConnectionFromNetworkAllowed());
			XMLUtils.setBooleanAttribute(node, XML_ATTR_INCOMING_ALLOWED, protocol.isIncomingConnectionToNetworkAllowed());
			parent.appendChild(node);
		}
	}

	@Override
	public void unserialize(Document doc, Element parent)
	{
		// getElementsByTagName matches all descendants, not only direct children. Types with no
		// added protocol are skipped, and missing attributes keep the current settings.
		NodeList nodes = parent.getElementsByTagName(XML_TAG_PROTOCOL);
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element node = (Element) nodes.item(i);
			NetworkDataProtocolFilter protocol = getProtocol(XMLUtils.getIntAttribute(node, XML_ATTR_TYPE, 0));
			if (protocol != null)
			{
				protocol.setEnabled(XMLUtils.getBooleanAttribute(node, XML_ATTR_ENABLED, protocol.getEnabled()));
				protocol.setOutgoingConnectionFromNetworkAllowed(XMLUtils.getBooleanAttribute(node, XML_ATTR_OUTGOING_ALLOWED,
						protocol.isOutgoingConnectionFromNetworkAllowed()));
				protocol.setIncomingConnectionToNetworkAllowed(XMLUtils.getBooleanAttribute(node, XML_ATTR_INCOMING_ALLOWED,
						protocol.isIncomingConnectionToNetworkAllowed()));
			}
		}
	}

	@Override
	public String getRootNodeName()
	{
		return XML_TAG_ROOT;
	}
}
