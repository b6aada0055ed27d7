/*
 * Turns a bridge's numeric type, location and status codes, and the state of its routing, DHCP and
 * other services, into display text and Swing icons. Every method is a static lookup with no
 * shared state, so calls can come in any order. Most overloads that take a Bridge read one code
 * from it and forward to the int overload, so both give the same answer. Icons come from
 * IconFactory by resource name and size key. When no branch matches, labels fall back to a literal
 * default such as "" or "(Unknown)", and icons to null. A few helpers also read live data: summed
 * socket data rates, and the remote adapter's name and address through NetworkManagerService.
 */
package com.obmevel.wallcooler.ui2.bridge;

import com.obmevel.net.JxSocket;
import com.obmevel.net.JxSocketStatistics;
import com.obmevel.net.https.JxHttpsProtocol;
import com.obmevel.util.StringUtils;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.vpn.JxIPRouter;
import com.obmevel.vpn.JxRoute;
import com.obmevel.vpn.dhcp.DHCPManager;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.bridge.BridgeSpeedCheckerStatistics;
import com.obmevel.wallcooler.core.service.IPRouting.IPRoutingService;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkManagerService;
import com.obmevel.wallcooler.core.service.WCService;
import com.obmevel.wallcooler.log.WCLogUtil;
import com.obmevel.wallcooler.ui2.IconFactory;

import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import net.ateb.xjpcap.NetworkAdapter;

/*
 * Bridge type codes: 0 = office (direct), 1 = home (direct), 2 = online.
 * Bridge location codes: 1 = home, 2 = office, 3 = mobile.
 * Bridge status codes: 0 = off, 1..3 = intermediate states, 4 = connected.
 */
public class BridgeUIUtil {

	/**
	 * Adds rate indices 0 and 1 of every socket the bridge's socket manager holds. For example,
	 * sockets with rates 100+50 and 20+0 give 170. An empty enumeration gives 0. The int sum can
	 * overflow on very large rates.
	 */
	public static int getBridgeBandwidth(Bridge bridge) {
		int bandwidth = 0;
		// A raw Enumeration is used, so each element is cast to JxSocket. An element of another
		// type throws ClassCastException.
		Enumeration e = bridge.getSocketManager().getSockets();
		while (e.hasMoreElements()) {
			JxSocket socket = (JxSocket)e.nextElement();
			// Null sockets are skipped rather than counted as zero, so they add nothing to the
			// total.
			if (socket != null) {
				JxSocketStatistics stat = socket.getStats();
				bandwidth += stat.getIODataRate(0);
				bandwidth += stat.getIODataRate(1);
			}
		}
		return bandwidth;
	}

	/**
	 * Any null along the chain gives a null result: the bridge, the service lookup or the remote
	 * adapter. The remote name is only read once all three are present.
	 */
	public static String getBridgeRemoteComputerName(Bridge bridge) {
		String remoteComputerName = null;
		if (bridge != null) {
			NetworkManagerService netManager = 
				(NetworkManagerService)bridge.getServiceBySignature("NetworkManagerService");
			if (netManager != null) {
				NetworkAdapter remoteAdapter = netManager.getRemoteNetworkAdapter();
				if (remoteAdapter != null) {
					remoteComputerName = StringUtils.getString(remoteAdapter.getComputerName());
				}
			}
		}
		return remoteComputerName;
	}

	/**
	 * Unlike the name lookup, this dereferences bridge at once, so callers must pass a non-null
	 * bridge. A missing NetworkManagerService still gives null.
	 */
	public static String getBridgeRemoteComputerAddress(Bridge bridge) {
		String remoteAddress = null;
		NetworkManagerService netManager = 
			(NetworkManagerService)bridge.getServiceBySignature("NetworkManagerService");
		if (netManager != null) {
			remoteAddress = IPAddressUtil.toString(netManager.getRemoteMachineLocalAddress());
		}
		return remoteAddress;
	}

	/**
	 * Builds "host:port" for home-direct (type 1) and online (type 2) bridges. Any other type,
	 * including office-direct 0, gives "".
	 */
	public static String getBridgeDestination(Bridge bridge) {
		String destination = "";
		int type = bridge.getType();
		// For type 1 the protocol must be a JxHttpsProtocol, or the cast throws
		// ClassCastException. Only the port comes from the protocol; the host comes from the
		// bridge's socket host.
		if (type == 1) {
			destination += bridge.getSocketHost() + ":" + 
			((JxHttpsProtocol)bridge.getProtocol()).getProtocolPort();
		}
		else if (type == 2) {
			destination += bridge.getProtocol().getOnlineHost() + ":" + 
				bridge.getProtocol().getOnlinePort();
		}
		return destination;
	}

	public static String getBridgeSource(Bridge bridge, JxSocket sourceSocket) {
		
		String source = "";
		int type = bridge.getType();
		if (type == 0) {

		}
		
		return source;
	}

	/**
	 * Key index 5 is the default key, and higher indices count up from it. For example, 7 gives
	 * "Bridge 2" and 5 gives "(Default)". Indices below 5 give zero or negative numbers, such as 3
	 * giving "Bridge -2".
	 */
	public static String getBridgeKeyLabel(int keyIndex) {
		return keyIndex == 5 ? "(Default)" : "Bridge " + Integer.toString(keyIndex - 5);
	}
	
	public static String getBridgeLocationLabel(Bridge bridge) {
		return getBridgeLocationLabel(bridge.getLocation());
	}

	/**
	 * Codes outside 1..3 give an empty label, not null.
	 */
	public static String getBridgeLocationLabel(int bridgeLocation) {
		String label = "";
		if (bridgeLocation == 1) {
			label = "Home";
		}
		else if (bridgeLocation == 2) {
			label = "Office";
		}
		else if (bridgeLocation == 3) {
			label = "Mobile";
		}
		return label;
	}

	public static Icon getBridgeLocationIcon(Bridge bridge, String size) {
		return getBridgeLocationIcon(bridge.getLocation(), size);
	}

	/**
	 * Codes outside 1..3 give a null icon, so callers that render it must allow for null.
	 */
	public static Icon getBridgeLocationIcon(int bridgeLocation, String size) {
		ImageIcon icon = null;
		if (bridgeLocation == 1) {
			icon = IconFactory.getImageIcon("icons/bridge_location_home", size);
		}
		else if (bridgeLocation == 2) {
			icon = IconFactory.getImageIcon("icons/bridge_location_office", size);
		}
		else if (bridgeLocation == 3) {
			icon = IconFactory.getImageIcon("icons/bridge_location_mobile", size);
		}
		return icon;
	}

	public static String getBridgeTypeLabel(Bridge bridge) {
		return getBridgeTypeLabel(bridge.getType());
	}

	/**
	 * Both direct types (0 office, 1 home) share the "Direct" label, so location is not shown
	 * here; getBridgeType adds it.
	 */
	public static String getBridgeTypeLabel(int bridgeType) {
		String label = "";
		if ((bridgeType == 1) ||
			(bridgeType == 0)) {
			label = "Direct";
		}
		else if (bridgeType == 2) {
			label = "Online";
		}
		return label;
	}

	public static Icon getBridgeTypeIcon(Bridge bridge, String size) {
		return getBridgeTypeIcon(bridge.getType(), size);
	}

	public static Icon getBridgeTypeIcon(int bridgeType, String size) {
		ImageIcon icon = null;
		if ((bridgeType == 1) ||
			(bridgeType == 0)) {
			icon = IconFactory.getImageIcon("icons/bridge_type_direct", size);
		}
		else if (bridgeType == 2) {
			icon = IconFactory.getImageIcon("icons/bridge_type_online", size);
		}
		return icon;
	}

	/**
	 * The dual-SSL icon needs both a trusted certificate alias and an online bridge. A direct
	 * bridge with an alias still gets the plain SSL icon. The icon is always loaded at the "small"
	 * size key, whatever size is passed.
	 */
	public static Icon getBridgeSecurityIcon(Bridge bridge, String size) {
		ImageIcon icon = null;
		boolean isBRIDGE_DSSL = bridge.getTrustedCertificateAlias() != null;
		boolean isBridgeONLINE = bridge.getType() == 2;
		if (isBRIDGE_DSSL && isBridgeONLINE) {
			icon = IconFactory.getImageIcon("icons/dbssl", "small");
		}
		else {
			icon = IconFactory.getImageIcon("icons/ssl", "small");
		}
		return icon;
	}

	/**
	 * The certificate alias only changes the label for online bridges. Every non-online bridge
	 * reads "Dual SSL", with or without an alias.
	 */
	public static String getBridgeSecurityLabel(Bridge bridge) {
		String label = "";
		boolean isBRIDGE_DSSL = bridge.getTrustedCertificateAlias() != null;
		boolean isBridgeONLINE = bridge.getType() == 2;
		if (isBridgeONLINE && isBRIDGE_DSSL) {
			label = "Online Dual SSL + Bridge Dual SSL"; 	 
		}
		else if (isBridgeONLINE) {
			label = "Online Dual SSL";
		}
		else {
			label = "Dual SSL";
		}
		return label;
	}
	
	public static String getBridgeType(Bridge bridge) {
		return getBridgeType(bridge.getType(), bridge.getLocation());
	}
	
	/**
	 * Type 1 is labelled Home without a location check, and type 0 is labelled Office. Type 2
	 * needs location 1, 2 or 3 to get a label; any other pairing gives "".
	 */
	public static String getBridgeType(int bridgeType, int bridgeLocation) {
		String label = "";
		if (bridgeType == 1) {
			label = "Home (Direct)";
		}
		else if(bridgeType == 2 && bridgeLocation == 1) {
			label = "Home (Online)";
		}
		else if(bridgeType == 0) {
			label = "Office (Direct)";
		}
		else if(bridgeType == 2 && bridgeLocation == 2) {
			label = "Office (Online)";
		}
		else if(bridgeType == 2 && bridgeLocation == 3) {
			label = "Mobile (Online)";
		}
		return label;
	}

	/**
	 * Icon choice goes by type, then status: 0 off, 4 connected, anything else in between. For
	 * direct bridges (types 0 and 1) location is ignored. An unknown type gives null.
	 */
	public static Icon getBridgeIcon(Bridge bridge, String size) {

		int status = bridge.getStatus();
		int type = bridge.getType();
		int location = bridge.getLocation();
		
		ImageIcon icon = null;
		if (type == 1) {
			if (status == 0) {
				icon = IconFactory.getImageIcon("icons/bridge_client_home_off", size);
			}
			else if (status == 4) {
				icon = IconFactory.getImageIcon("icons/bridge_client_home_con", size);
			}
			else {
				icon = IconFactory.getImageIcon("icons/bridge_client_home_on", size);
			}
		}
		else if (type == 0) {
			if (status == 0) {
				icon = IconFactory.getImageIcon("icons/bridge_server_office_off", size);
			}
			else if (status == 4) {
				icon = IconFactory.getImageIcon("icons/bridge_server_office_con", size);
			}
			else {
				icon = IconFactory.getImageIcon("icons/bridge_server_office_on", size);
			}
		}
		else if (type == 2) {
			// Online bridges pick the icon by location as well. A location outside 1..3 leaves
			// icon null for any status.
			if (status == 0) {
				if (location == 1) {
					icon = IconFactory.getImageIcon("icons/bridge_online_home_off", size);
				}
				if (location == 2) {
					icon = IconFactory.getImageIcon("icons/bridge_online_office_off", size);
				}
				if (location == 3) {
					icon = IconFactory.getImageIcon("icons/bridge_online_mobile_off", size);
				}
			}
			else if (status == 4) {
				if (location == 1) {
					icon = IconFactory.getImageIcon("icons/bridge_online_home_con", size);
				}
				if (location == 2) {
					icon = IconFactory.getImageIcon("icons/bridge_online_office_con", size);
				}
				if (location == 3) {
					icon = IconFactory.getImageIcon("icons/bridge_online_mobile_con", size);
				}
			}
			else if (status == 1 || status == 2) {
				if (location == 1) {
					icon = IconFactory.getImageIcon("icons/bridge_online_home_on", size);
				}
				if (location == 2) {
					icon = IconFactory.getImageIcon("icons/bridge_online_office_on", size);
				}
				if (location == 3) {
					icon = IconFactory.getImageIcon("icons/bridge_online_mobile_on", size);
				}
			}
			else if (status == 3) {
				if (location == 1) {
					icon = IconFactory.getImageIcon("icons/bridge_online_home_server", size);
				}
				if (location == 2) {
					icon = IconFactory.getImageIcon("icons/bridge_online_office_server", size);
				}
				if (location == 3) {
					icon = IconFactory.getImageIcon("icons/bridge_online_mobile_server", size);
				}
			}
		}
		return icon;
	}

	/**
	 * Each type has its own wording for statuses 1 to 3. For example, status 2 reads "Connecting
	 * to remote HOME..." for type 1 but "Initializing..." for type 0. Unknown types or codes keep
	 * "(Unknown)".
	 */
	public static String getBridgeStatus(Bridge bridge) {
		int status = bridge.getStatus();
		int type = bridge.getType();
		int location = bridge.getLocation();
		
		String statusLabel = "(Unknown)";
		if (type == 1) {
			if (status == 0) {
				statusLabel = "Disconnected";
			}
			else if (status == 1) {	
				statusLabel = "Waiting...";
			}
			else if (status == 2) {
				statusLabel = "Connecting to remote HOME...";
			}
			else if (status == 3) {	
				statusLabel = "Initializing...";
			}
			else if (status == 4) {
				statusLabel = "Connected";
			}
		}
		
		if (type == 0) {
			if (status == 0) {
				statusLabel = "Disconnected";
			}
			else if (status == 1) {
				statusLabel = "Waiting...";
			}
			else if (status == 2) {
				statusLabel = "Initializing...";
			}
			else if (status == 3) {
				statusLabel = "Waiting for remote OFFICE connection...";
			}
			else if (status == 4) {
				statusLabel = "Connected";
			}
		}
		
		// For online bridges the initializing and uninitializing flags come before the status
		// code. A bridge that is initializing shows "Initializing..." whatever its status.
		if (type == 2) {
			if (bridge.isInitializing()) {
				statusLabel = "Initializing...";
			}
			else if (bridge.isUninitializing()) {
				statusLabel = "Uninitializing...";
			}
			else if (status == 0) {
				statusLabel = "Disconnected";
			}
			else if (status == 1) {
				statusLabel = "Waiting...";
			}
			else if (status == 2) {
				statusLabel = "Connecting to Online Server...";
			}
			else if (status == 4) {
				statusLabel = "Connected";
			}
			else if (status == 3) {	
				if (location == 1) {
					statusLabel = "Waiting for remote HOME connection...";
				}
				if (location == 2) {
					statusLabel = "Waiting for remote OFFICE connection...";
				}
				if (location == 3) {
					statusLabel = "Waiting for remote MOBILE connection...";
				}
			}
		}
		return statusLabel;
	}

	public static Icon getIPRoutingIcon(Bridge bridge, String size) {
		// The IPRoutingService lookup is not null-checked, so the bridge must carry that service
		// or this throws NullPointerException.
		IPRoutingService ipRoutingService = 
			(IPRoutingService)bridge.getServiceBySignature("IPRoutingService");
		int status = ipRoutingService.getStatus();
		
		ImageIcon icon = null;
		if (status == 2) {
			icon = IconFactory.getImageIcon("icons/iprouter", size);
		}
		else {
			icon = IconFactory.getImageIcon("icons/iprouter_off", size);
		}
		return icon;
	}

	/**
	 * Uses the same service lookup and precondition as getIPRoutingIcon. Only status 2 counts as
	 * connected; every other code reads "Disconnected".
	 */
	public static String getIPRoutingStatus(Bridge bridge) {
		IPRoutingService ipRoutingService = 
			(IPRoutingService)bridge.getServiceBySignature("IPRoutingService");
		int status = ipRoutingService.getStatus();
		String statusLabel = "";
		if (status == 2) {
			statusLabel = "Connected";
		}
		else {
			statusLabel = "Disconnected";
		}
		return statusLabel;
	}
	
	/**
	 * A null service reads "Disabled". Codes 0, 1 and 2 map to Started, Disconnected and
	 * Connected, and any other code also reads "Disabled".
	 */
	public static String getServiceStatus(WCService service) {
		String status = "Disabled";
		if (service != null) {
			int serviceStatus = service.getStatus();
			if (serviceStatus == 1) {
				status = "Disconnected";
			}
			else if (serviceStatus == 0) {
				status = "Started";
			}
			else if (serviceStatus == 2) {
				status = "Connected";
			}
		}
		return status;
	}

	/**
	 * The mapping differs from getServiceStatus: any code other than 0 or 1 gets the OK icon, so
	 * an unknown code shows OK while its label reads "Disabled".
	 */
	public static Icon getServiceStatusIcon(WCService service) {
		ImageIcon icon = IconFactory.getImageIcon("icons/service_disabled", "small");
		if (service != null) {
			int status = service.getStatus();
			if (status == 1) {
				icon = IconFactory.getImageIcon("icons/service_stop", "small");
			}
			else if (status == 0) {
				icon = IconFactory.getImageIcon("icons/service_warn", "small");
			}
			else {
				icon = IconFactory.getImageIcon("icons/service_ok", "small");
			}
		}
		return icon;
	}

	public static Icon getIPRouterIcon(JxIPRouter ipRouter, String size) {
		ImageIcon icon = null;
		if (ipRouter.isStarted()) {
			icon = IconFactory.getImageIcon("icons/iprouter", size);
		}
		else {
			icon = IconFactory.getImageIcon("icons/iprouter_off", size);
		}
		return icon;
	}

	/**
	 * The status text is formatted by WCLogUtil, so it matches the wording used in the logs.
	 */
	public static String getIPRouterStatus(JxIPRouter ipRouter) {
		return WCLogUtil.formatIPRouterStatus(ipRouter.getStatus());
	}

	/**
	 * Null routes and unknown codes both read "Disabled". Codes 0, 1 and 2 map to Closed, Open and
	 * Capturing.
	 */
	public static String getRouteStatus(JxRoute route) {
		String status = "Disabled";
		if (route != null) {
			int routeStatus = route.getStatus();
			if (routeStatus == 1) {
				status = "Open";
			}
			else if (routeStatus == 0) {
				status = "Closed";
			}
			else if (routeStatus == 2) {
				status = "Capturing";
			}
		}
		return status;
	}

	public static Icon getDHCPIcon(DHCPManager dhcpManager, String size) {
		ImageIcon icon = null;
		boolean isStarted = dhcpManager.isStarted();
		if (isStarted) {
			icon = IconFactory.getImageIcon("icons/dhcp", size);
		}
		else {
			icon = IconFactory.getImageIcon("icons/dhcp_off", size);
		}
		return icon;
	}

	/**
	 * Gives a lowercase "on" or "off", unlike the capitalised labels elsewhere, for use inside
	 * longer text.
	 */
	public static String getDHCPStatus(DHCPManager dhcpManager) {
		boolean isStarted = dhcpManager.isStarted();
		String status = "";
		if (isStarted) {
			status = "on";
		}
		else {
			status = "off";
		}
		return status;
	}

	/**
	 * Only the three named checker constants change the text. Any other status, including unknown
	 * ones, reads "OK".
	 */
	public static String getBridgeSpeedStatus(int status) {
		String strSpeed = "OK";
		if (status == BridgeSpeedCheckerStatistics.STATUS_FAILED) {
			strSpeed = "(Check Failed)";
		}
		else if (status == BridgeSpeedCheckerStatistics.STATUS_NOT_AVAILABLE) {
			strSpeed = "(Not Available)";
		}
		else if (status == BridgeSpeedCheckerStatistics.STATUS_PROCESSING) {
			strSpeed = "Checking...";
		}
		return strSpeed;
	}
	
}
