/*
 * Static helpers that turn packets, sockets, adapters, bridges, services, statuses and integer
 * state codes into short readable strings for log lines, plus shared string constants for log
 * entry types, messages and parameter labels. The methods are independent and hold no state. The
 * object formatters build their text by string concatenation from the argument's getters. Some
 * return a placeholder for null, while others dereference the argument directly, so callers must
 * pass non-null there. The int-code formatters compare against fixed literal codes and fall back
 * to a default string for any code they do not list.
 */
package com.obmevel.wallcooler.log;

import com.obmevel.net.JxNetwork;
import com.obmevel.net.JxSocket;
import com.obmevel.net.tcp.SNDPacketDescriptor;
import com.obmevel.net.tcp.TCPConnection;
import com.obmevel.util.DateTimeUtil;
import com.obmevel.util.IntegerUtils;
import com.obmevel.util.StringUtils;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.vpn.dhcp.DHCPAddress;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.bridge.admin.BridgeAdminMsg;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkServiceTTLCacheEntry;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataFilter;
import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataProtocolFilter;
import com.obmevel.wallcooler.core.service.TCPRouting.TCPSocketHandler;
import com.obmevel.wallcooler.core.service.WCService;

import java.net.Socket;
import java.util.Date;

import net.ateb.xjpcap.NetworkAdapter;
import net.sourceforge.jpcap.net.Packet;
import net.sourceforge.jpcap.net.TCPPacket;

public class WCLogUtil {

	/**
	 * TYPE_ constants label the kind of event a log entry records; TYPE_OPEN and TYPE_CLOSE are
	 * also returned as text by formatMessageBridgeConnectionNotify.
	 */
	public static final String TYPE_SEND = "Send";

	public static final String TYPE_CAPTURE = "Capture";

	public static final String TYPE_OPEN = "Open";

	public static final String TYPE_CLOSE = "Close";

	public static final String TYPE_FILTER = "Filter";

	public static final String TYPE_STATUS = "Status";

	public static final String TYPE_RECV = "Receive";

	public static final String TYPE_PUBLISH = "Publish";

	public static final String TYPE_CONNECTION = "Connection";

	public static final String TYPE_SOCKET_READER = "SocketReader";

	public static final String TYPE_START = "Start";

	public static final String TYPE_STOP = "Stop";

	public static final String TYPE_SOCKET_CREATE = "Create Connection";

	public static final String TYPE_SOCKET_INIT = "Initialize Connection";

	public static final String TYPE_SOCKET_ACCEPT = "Accept Connection";

	public static final String TYPE_SOCKET = "Socket";

	public static final String TYPE_SERIALIZE = "Serialize";

	public static final String TYPE_UNSERIALIZE = "Unserialize";

	public static final String TYPE_REQUEST_CREATE = "Request Connection";

	public static final String TYPE_REQUEST_CLOSE = "Request Close";

	public static final String TYPE_SERVICE = "Service";

	public static final String TYPE_ROUTE = "Route";

	public static final String TYPE_PACKET = "Packet";

	public static final String TYPE_EXEC = "Exec";

	public static final String TYPE_ADMIN = "Admin";

	public static final String TYPE_CHECK = "Check";

	public static final String TYPE_ADDRESS = "Address";

	public static final String TYPE_DATA = "Data";

	public static final String TYPE_HANDSHAKE = "Handshake";

	public static final String TYPE_INITIALIZE = "Initialize";

	public static final String TYPE_TTLCACHE = "TTL Cache";

	// Message

	public static final String MSG_FAILED = "Failed";

	/**
	 * MSG_OK and MSG_FAILED are the two results formatType(JxStatus) can return.
	 */
	public static final String MSG_OK = "OK";

	public static final String MSG_START = "Start";

	public static final String MSG_STOP = "Stop";

	public static final String MSG_UPDATE = "Update";

	public static final String MSG_CORRUPTED_STREAM = "Failed: corrupted stream";

	public static final String MSG_ATTACH = "Attach";

	public static final String MSG_DETACH = "Detach";

	public static final String MSG_SENT = "Sent";

	public static final String MSG_RECEIVED = "Received";

	// Parameter

	public static final String PARAM_ID = "ID";

	public static final String PARAM_FLAGS = "Flags";

	public static final String PARAM_STATUS = "Status";

	public static final String PARAM_HOOK = "HookID";

	public static final String PARAM_NETWORK = "Network";

	public static final String PARAM_TCPSOCKET = "TCPSocket";

	public static final String PARAM_OLD = "Old";

	public static final String PARAM_NEW = "New";

	public static final String PARAM_BRIDGE = "Bridge";

	public static final String PARAM_USER = "User";

	public static final String PARAM_RESULT = "Result";

	public static final String PARAM_SERVICE = "Service";

	public static final String PARAM_CONNECTION = "Connection";

	public static final String PARAM_TYPE = "Type";

	public static final String PARAM_ADDRESS = "Address";

	public static final String PARAM_NIC = "NIC";

	public static final String PARAM_SOCKET = "Socket";

	public static final String PARAM_COUNT = "Count";

	public static final String PARAM_DURATION = "Duration";

	public static final String PARAM_SIZE = "Size";

	public static final String PARAM_INDEX = "Index";

	public static final String PARAM_SPEED = "Speed";

	public static final String PARAM_DESTINATION = "Destination";

	public static final String PARAM_PACKET = "Packet";

	public static final String PARAM_NOTIFY = "Notify";

	public static final String PARAM_ACCESS = "Access";

	public static final String PARAM_NAME = "Name";

	public static final String PARAM_STEP = "Step";

	public static final String PARAM_PORT = "Port";

	public static final String PARAM_CHUNK = "Chunk";

	public static final String PARAM_MSG = "Msg";

	public static final String PARAM_ENTRY = "Entry";

	public static final String PARAM_LOCATION = "Location";

	/**
	 * Every member is static, so an instance carries no state.
	 */
	public WCLogUtil() {

	}

	/**
	 * Code 1 gives "Open", 2 gives "Close" and 3 gives "Recon"; any other value, 0 or negatives
	 * included, stays "Unknown".
	 */
	public static String formatMessageBridgeConnectionNotify(int notify) {
		String connectionNotify = "Unknown";
		if (notify == 2) {
			connectionNotify = WCLogUtil.TYPE_CLOSE;
		} else if (notify == 1) {
			connectionNotify = WCLogUtil.TYPE_OPEN;
		} else if (notify == 3) {
			connectionNotify = "Recon";
		}
		return connectionNotify;
	}

	public static String format(NetworkDataProtocolFilter filter) {
		String value = "<None>";
		// A null filter keeps "<None>"; otherwise the filter's protocol type is looked up through
		// NetworkDataFilter for its short name.
		if (filter != null) {
			value = NetworkDataFilter.getProtocolShortName(filter.getProtocolType());
		}
		return value;
	}

	public static String format(Packet packet) {

		String packetInfo = "";

		// instanceof is false for null, so a null packet skips this branch and reaches the "(No
		// Packet)" case. Non-TCP packets fall to their own toString.
		if (packet instanceof TCPPacket) {
			TCPPacket tcpPacket = (TCPPacket) packet;

			// IP
			packetInfo += "[IP";
			// The IP id goes through JxLogger.getIntH and the ports through getIntM, so the two
			// kinds of number are rendered by different JxLogger helpers.
			packetInfo += " id=" + JxLogger.getIntH(tcpPacket.getIPId());
			packetInfo += " " + IPAddressUtil.toString(tcpPacket.getIPSourceAddress());
			packetInfo += " > " + IPAddressUtil.toString(tcpPacket.getIPDestinationAddress());
			packetInfo += "]";

			// TCP
			packetInfo += "[TCP";
			packetInfo += " " + JxLogger.getIntM(tcpPacket.getTCPSourcePort());
			packetInfo += " > " + JxLogger.getIntM(tcpPacket.getTCPDestinationPort());

			packetInfo += " (";

			// Only ACK is written without a leading comma, so a packet with ACK and PSH set prints
			// "(ACK,PSH)".
			if (tcpPacket.isTCPAck()) {
				packetInfo += "ACK";
			}

			if (tcpPacket.isTCPFin()) {
				packetInfo += ",FIN";
			}

			if (tcpPacket.isTCPSyn()) {
				packetInfo += ",SYN";
			}

			if (tcpPacket.isTCPPsh()) {
				packetInfo += ",PSH";
			}

			if (tcpPacket.isTCPRst()) {
				packetInfo += ",RST";
			}

			if (tcpPacket.isTCPUrg()) {
				packetInfo += ",URG";
			}

			packetInfo += ")";

			// Sequence, acknowledgement, window and payload length are appended as plain decimal
			// numbers.
			packetInfo += " Seq=" + tcpPacket.getTCPSequenceNumber();
			packetInfo += " Ack=" + tcpPacket.getTCPAcknowledgementNumber();
			packetInfo += " Win=" + tcpPacket.getTCPWindowSize();
			packetInfo += " Len=" + tcpPacket.getTCPPayloadDataLength();

			packetInfo += "]";
		} else if (packet == null) {
			packetInfo = "(No Packet)";
		} else {
			packetInfo = packet.toString();
		}

		return packetInfo;
	}

	/**
	 * No null check here, so packet must be non-null. The fields are joined with " | " separators.
	 */
	public static String format(SNDPacketDescriptor packet) {
		String packetInfo = "";
		packetInfo += "" + packet.getIPID();
		packetInfo += " | ";
		packetInfo += "Flags=" + packet.getFlags();
		packetInfo += " | ";
		packetInfo += "SeqNumber=" + packet.getSeqNumber();
		packetInfo += " | ";
		packetInfo += "AckNumber=" + packet.getAckNumber();
		packetInfo += " | ";
		packetInfo += "DataSize=" + packet.getDataSize();
		packetInfo += " | ";
		packetInfo += "SendCount=" + packet.getSendCount();
		packetInfo += " | ";
		// Both send times are printed as ages: the current clock minus the stored time. A stored
		// time 250 below System.currentTimeMillis() prints "FirstSent=250 ms".
		packetInfo += "FirstSent=" + (System.currentTimeMillis() - packet.getFirstSendTime()) + " ms";
		packetInfo += " | ";
		packetInfo += "LastSent=" + (System.currentTimeMillis() - packet.getLastSendTime()) + " ms";
		return packetInfo;
	}

	public static String formatAddress(long address) {
		return StringUtils.generateFormattedString(IPAddressUtil.toString(address), 15, false);
	}

	public static String format(NetworkAdapter adapter) {

		// A null adapter yields "(None)". Otherwise each field is wrapped as [Label='value'], and
		// the mask is appended from getSubnetMask rather than an AsString getter.
		String adapterInfo = "(None)";

		if (adapter != null) {

			adapterInfo = "";
			adapterInfo += "[MAC='" + adapter.getMacAddressAsString() + "']";
			adapterInfo += "[IP='" + adapter.getIPAddressAsString() + "']";
			adapterInfo += "[Mask='" + adapter.getSubnetMask() + "']";
			adapterInfo += "[Gateway='" + adapter.getGatewayAddressAsString() + "']";
			adapterInfo += "[Name='" + adapter.getName() + "']";
			adapterInfo += "[Desc='" + adapter.getDescription() + "']";
		}

		return adapterInfo;
	}

	/**
	 * Codes 1 to 4 map to Static, Use Remote, DHCP and Detect; any other code yields "<None>".
	 */
	public static String formatRemoteAddressAssignType(int type) {
		String typeName = "<None>";
		if (type == 4) {
			typeName = "Detect";
		} else if (type == 3) {
			typeName = "DHCP";
		} else if (type == 2) {
			typeName = "Use Remote";
		} else if (type == 1) {
			typeName = "Static";
		}
		return typeName;
	}

	public static String format(WCService service) {
		String serviceInfo = "";
		// A null service gives an empty string; otherwise its type is appended through string
		// concatenation.
		if (service != null) {
			serviceInfo += service.getType();
		}
		return serviceInfo;
	}

	public static String format(JxSocket socket) {
		// Delegates to WCCLogUtil, so JxSocket text comes from that class's format.
		return WCCLogUtil.format(socket);
	}

	public static String format(Socket socket) {
		String socketInfo = "";

		// The hex hash code tells apart socket objects that share the same endpoints. The line
		// reads remote address and port, then "->", then local address and port. For an
		// unconnected socket, java.net.Socket gives a null remote address and port 0.
		if (socket != null) {
			socketInfo += IntegerUtils.toHexString(socket.hashCode(), true) + " ";
			socketInfo += socket.getInetAddress() + ":" + socket.getPort();
			socketInfo += " -> ";
			socketInfo += socket.getLocalAddress() + ":" + socket.getLocalPort() + "";
		} else {
			socketInfo = "(No Socket)";
		}

		return socketInfo;
	}

	public static String format(TCPSocketHandler socket) {
		String socketInfo = "";
		// A null handler gives an empty string. Otherwise its ID is shown via JxLogger.getID, and
		// formatTCPSocketType labels client or server.
		if (socket != null) {
			socketInfo += "" + JxLogger.getID(socket.getID());
			socketInfo += " | Type=" + formatTCPSocketType(socket.isClientSocket());
		}
		return socketInfo;
	}

	/**
	 * Codes 0 to 5 are mapped, with 0 spelled "Unknown". Any other code returns an empty string,
	 * not "Unknown".
	 */
	public static String formatTTLCacheEntryStatus(int status) {
		String str = "";
		if (status == 0) {
			str = "Unknown";
		} else if (status == 3) {
			str = "Checking";
		} else if (status == 1) {
			str = "Pending";
		} else if (status == 2) {
			str = "Excluded";
		} else if (status == 4) {
			str = "Yes";
		} else if (status == 5) {
			str = "No";
		}
		return str;
	}

	public static String format(NetworkServiceTTLCacheEntry entry) {
		String str = "";

		// Entry must be non-null. An entry counts as a DNS entry exactly when it has a DNS name,
		// and only then is "DNS=" appended.
		boolean dnsEntry = (entry.getDNSName() != null);

		str += "" + (dnsEntry ? "DNS" : "Address");

		// Both statuses are formatted to width 10, which fits the longest labels "Checking" and
		// "Excluded" (8 characters), so the columns line up across entries.
		str += " | Local=" + StringUtils.generateFormattedString(WCLogUtil.formatTTLCacheEntryStatus(entry.getLocalStatus()), 10, false);
		str += " | Remote=" + StringUtils.generateFormattedString(WCLogUtil.formatTTLCacheEntryStatus(entry.getRemoteStatus()), 10, false);
		str += " | Address=" + IPAddressUtil.toString(entry.getAddress());

		if (dnsEntry) {
			str += " | DNS=" + entry.getDNSName();
		}
		return str;
	}

	/**
	 * Msg must be non-null. formatAdminMsgType returns "Request " with a trailing space, making it
	 * the same 8 characters as "Response" so the following fields align.
	 */
	public static String format(BridgeAdminMsg msg) {
		String value = "";
		// Appending an empty string leaves value unchanged.
		value += "";
		value += formatAdminMsgType(msg);
		value += " | Size=" + JxLogger.getIntM(msg.getSize());
		value += " | Destination=" + msg.getDestinationID();
		return value;
	}

	public static String formatTCPSocketType(boolean clientSocket) {
		return clientSocket ? "ClientSocket" : "ServerSocket";
	}

	/**
	 * Network must be non-null. A single-address network prints only its address; otherwise the
	 * clean network and netmask are joined by "/".
	 */
	public static String format(JxNetwork network) {
		String formattedNetwork = "";

		if (network.isSingleAddressOnly()) {
			formattedNetwork += network.getNetwork();
		} else {
			formattedNetwork += network.getCleanNetwork() + "/" + network.getNetmask();
		}
		return formattedNetwork;
	}

	/**
	 * Status must be non-null. The result depends only on isSuccess, never on the message.
	 */
	public static String formatType(JxStatus status) {
		String statusMsg = null;
		if (status.isSuccess()) {
			statusMsg = MSG_OK;
		} else {
			statusMsg = MSG_FAILED;
		}
		return statusMsg;
	}

	public static String format(JxStatus status) {
		String statusMsg = "";
		// String concatenation turns a null message into the text "null" rather than throwing.
		statusMsg += status.getMessage();
		return statusMsg;
	}

	public static String format(TCPConnection connection) {
		String value = "";
		if (connection != null) {
			value = IPAddressUtil.toString(connection.getSrcIP()) + ":" + connection.getSrcPort();
			value += "->" + IPAddressUtil.toString(connection.getDstIP()) + ":" + connection.getDstPort();
		}
		return value;
	}

	public static String format(Bridge bridge) {
		// Bridge must be non-null.
		return bridge.getName();
	}

	/**
	 * Here 0 means "Started" and 1 means "Stopped", the reverse of formatIPRouterStatus, so the
	 * two code sets cannot be swapped.
	 */
	public static String formatServiceStatus(int status) {
		String statusStr = "Unknown";
		if (status == 1) {
			statusStr = "Stopped";
		} else if (status == 0) {
			statusStr = "Started";
		} else if (status == 2) {
			statusStr = "Running";
		}
		return statusStr;
	}

	public static String formatBridgeAdminType(Bridge bridge) {
		String result = "(None)";
		// Client is tested first, so a bridge that reports both admin roles prints "Client".
		if (bridge.isAdminClient()) {
			result = "Client";
		} else if (bridge.isAdminServer()) {
			result = "Server";
		}
		return result;
	}

	public static String formatRouteStatus(int status) {
		String result = "Unknown";
		// Codes 0, 1 and 2 map to Close, Open and Capture; other codes stay "Unknown".
		if (status == 0) {
			result = "Close";
		} else if (status == 1) {
			result = "Open";
		} else if (status == 2) {
			result = "Capture";
		}
		return result;
	}

	public static String formatIPRouterStatus(int status) {
		String statusStr = "Unknown";
		// Codes 0, 1 and 2 map to Stopped, Started and Connected; other codes stay "Unknown".
		if (status == 0) {
			statusStr = "Stopped";
		} else if (status == 1) {
			statusStr = "Started";
		} else if (status == 2) {
			statusStr = "Connected";
		}
		return statusStr;
	}

	public static String formatBridgeStatus(int status) {
		String statusStr = "Unknown";
		// Branches are not in numeric order. By value they read 0 Stopped, 1 Started, 2 Opening, 3
		// Opened, 4 Running.
		if (status == 0) {
			statusStr = "Stopped";
		} else if (status == 2) {
			statusStr = "Opening";
		} else if (status == 3) {
			statusStr = "Opened";
		} else if (status == 1) {
			statusStr = "Started";
		} else if (status == 4) {
			statusStr = "Running";
		}
		return statusStr;
	}

	public static String formatTCPConnectionStatus(int status) {

		String statusStr = "Unknown";

		// Codes 0 and 2 through 9 are mapped. Any other value, 1 included, returns "Unknown".
		if (status == 9) {
			statusStr = "Closed";
		} else if (status == 0) {
			statusStr = "Opening";
		} else if (status == 3) {
			statusStr = "Established";
		} else if (status == 2) {
			statusStr = "Syn Received";
		} else if (status == 4) {
			statusStr = "Client FIN-WAIT-1";
		} else if (status == 5) {
			statusStr = "Client FIN-WAIT-2";
		} else if (status == 6) {
			statusStr = "Client TIME-WAIT";
		} else if (status == 7) {
			statusStr = "Server CLOSE-WAIT";
		} else if (status == 8) {
			statusStr = "Server LAST-ACK";
		}
		return statusStr;
	}

	public static String formatAdminMsgType(BridgeAdminMsg msg) {
		return msg.isRequest() ? "Request " : "Response";
	}

	public static String format(DHCPAddress address) {
		String str = "";
		// A null address gives an empty string. The assigned time is passed to Date(long), which
		// reads it as milliseconds since the epoch.
		if (address != null) {
			// A fresh DateTimeUtil is created on each call; none is kept in the class.
			DateTimeUtil dateTimeUtil = new DateTimeUtil();
			str = IPAddressUtil.toString(address.getIPAddress());
			str += " (" + dateTimeUtil.formatDateTime(new Date(address.getAssignedTime())) + ")";
		}
		return str;
	}
}
