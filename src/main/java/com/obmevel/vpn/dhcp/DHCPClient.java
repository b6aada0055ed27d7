package com.obmevel.vpn.dhcp;

import com.obmevel.util.SystemUtil;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.vpn.JxIPRouter;
import com.obmevel.vpn.JxRoute;
import com.obmevel.vpn.JxRouteListener;
import com.obmevel.vpn.JxRoutePacketListener;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.io.IOException;
import java.util.Random;

import net.ateb.dhcp.DHCPInfo;
import net.ateb.dhcp.DHCPMessage;
import net.ateb.xjpcap.NetworkAdapter;
import net.ateb.xjpcap.util.ChecksumUtil;
import net.ateb.xjpcap.util.MACAddressUtil;
import net.sourceforge.jpcap.net.EthernetPacket;
import net.sourceforge.jpcap.net.UDPPacket;
import net.sourceforge.jpcap.util.ArrayHelper;

/**
* This class implements an easy to use DHCP client.
* It can be used to request an IP address from a DHCP server.
*
* It sends DISCOVER messages through its own JxRoute
* and will make sense of the OFFER/ACK/NAK responses.
*/
public class DHCPClient {
	
	private static final int DISCOVER_DELAY = 3000;
	/**
	 * Only UDP packets to port 68, the DHCP client port, reach the watcher.
	 */
	private static final String DHCP_FILTER = "udp dst port 68";
	
	/**
	 * Each attempt waits up to 5 s and MAX_RETRIES is the total number of sends, so an exchange
	 * gives up after about 10 s.
	 */
	private static final int RESPONSE_TIMEOUT_MS = 5*1000;
	private static final int MAX_RETRIES = 2;
	
	/**
	 * Every DHCPClient adds its own route to the router's route table in the constructor.
	 */
	private JxRoute route = new JxRoute();
	private DHCPMessage pendingRequest = null;
	private int[] expectedTypes = null;
	private DHCPMessage response = null;
	private final Object lock = new Object();

    // DHCP option codes
    static final int OPTION_SUBNET_MASK = 1;
    static final int OPTION_REQUESTED_IP = 50;
    static final int OPTION_LEASE_TIME = 51;
    static final int OPTION_MESSAGE_TYPE = 53;
    static final int OPTION_T1_TIME = 58;
    static final int OPTION_T2_TIME = 59;

	
	/**
	 * Wrap a new DHCP listener to a JxRoute.
	 */
	public DHCPClient() {
		//inject the route
		getIPRouter().getRouteTable().addRoute(route);
		getRoute().addRoutePacketListener(new DHCPPacketWatcher());
		getRoute().setFilter(DHCP_FILTER);
	}

	private JxIPRouter getIPRouter() {
		return WallCoolerManager.getDefaultInstance().getIPRouter();
	}
	
	private JxRoute getRoute() {
		return route;
	}

	private NetworkAdapter getNetworkAdapter() {
		return getIPRouter().getNetworkAdapter();
	}
	
	
	public synchronized void start(JxStatus status) {
		status.setStatusCode(JxStatus.STATUS_CODE_SUCCESS);
		// Reopening from closed gives each start a fresh capture.
		if (route.isOpen()) {
			route.close();
		}
		route.open(status);
		if (status.isSuccessOrWarning()) {
			route.capture(status);
		}
		// A warning also leaves the route closed, since only full success keeps it open.
		if (!status.isSuccess()) {
			route.close();
		}
		if (status.isSuccess()) {
			System.out.println("DHCPClient start OK");
		} else {
			System.out.println("DHCPClient start Failed: " + WCLogUtil.format(status));
		}
	} 
	
	public synchronized void stop() {	
		if (route.isOpen()) {
			route.close();
		}
		// sendAndAwaitResponse keeps this object's monitor while waiting, so stop blocks until a
		// pending exchange returns or times out.
		clear();
	}

	public void clear() {
		pendingRequest = null;
	}

    /**
    * Sends the message and waits for a response of one of the
    * expected types.
    *
    * @param msg
  	 * @param responseExpectedTypes DHCPMessage Types we expect for responses
    *
    * @return	the response, or <code>null</code> if none arrived in time.
    */
    private synchronized DHCPMessage sendAndAwaitResponse(DHCPMessage msg, int[] responseExpectedTypes) {
 		// The fields are set and the packet sent while lock is held; the watcher needs lock to
 		// deliver, so a reply cannot arrive before wait() starts and be lost.
 		synchronized(lock) {
 			// send and wait for response
 			pendingRequest = msg;
 			expectedTypes = responseExpectedTypes; 
			response = null;
			try {
				sendMessage(msg);
				try {
					// Any notifyAll wakes this, including one for a superseded request; a null
					// response then counts as a timeout.
					lock.wait(RESPONSE_TIMEOUT_MS);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				} 
			} catch (IOException e) {
				// A send failure is only logged here, so it looks like a timeout to sendWithRetry.
				System.out.println("DHCP sendMessageRequest Failed: " + e.getMessage());
	      }      
	 		// Once pendingRequest is cleared the watcher ignores late replies to this message.
	 		pendingRequest = null;
	 		DHCPMessage result = response;
	 		response = null;
			return result;
 		}
    }
    
	private DHCPMessage getPendingRequest() {
		return pendingRequest;
	}

	private int[] getExpectedTypes() {
		return expectedTypes;
	}

	private void handleResponse(DHCPMessage request, DHCPMessage m) {
		System.out.println("Response Received: " + m);
		synchronized (lock) {
			// only the request still awaited takes the reply
			if (pendingRequest == request)
				response = m;
			lock.notifyAll();			
		}
	}

   /**
    * Every attempt resends the same message with the same xid, so a reply to any copy matches.
    */
   private DHCPMessage sendWithRetry(DHCPMessage msg, int[] expectedTypes) throws IOException {
    	// re-send if response timeout, up to MAX_RETRIES times.
    	DHCPMessage result = null;
    	for (int i = 0;i < MAX_RETRIES;i++) {
    		result = sendAndAwaitResponse(msg, expectedTypes);
    		if (result != null) {
    			break;
    		} 
    		System.out.println("DHCPMessage received timeout: " + ((i < MAX_RETRIES)?"Try again":"Abandon"));
    	}
    	if (result == null) {
    		throw new IOException("Maximum number of retry (" + MAX_RETRIES + ") done, no response received.");
    	}
    	return result;
    }

    private void sendMessage(DHCPMessage msg) throws IOException {
    	byte[] bytes = msg.externalize();

		if (getNetworkAdapter() == null) {
			throw new IOException("No Valid Adpater to send DHCP Message");
		}

		// 42 = 14 Ethernet + 20 IPv4 + 8 UDP header bytes; the DHCP payload is copied after them.
		final int HEADER_SIZE = 42;
		byte[] data = new byte[HEADER_SIZE + bytes.length];			
		System.arraycopy(bytes, 0, data, HEADER_SIZE, bytes.length);
		UDPPacket newPacket = new UDPPacket(14, data);

		newPacket.setEthernetProtocol(0X0800);
		newPacket.setEthernetSourceHwAddress(getNetworkAdapter().getMacAddress());
		newPacket.setEthernetDestinationHwAddress(0XFFFFFFFFFFFFL);

		newPacket.setIPVersion(4);
		newPacket.setIPHeaderLength(20);
		newPacket.setIPTypeOfService(0x01); // 00000001 (Minimize Monetary Cost)
		// 28 = 20 IP + 8 UDP; a 300-byte payload gives IP length 328, UDP length 308 and a
		// 342-byte frame.
		newPacket.setIPTotalLength(28 + bytes.length);
		newPacket.setIPId(0);
		newPacket.setIPFragmentFlags(0);
		newPacket.setIPFragmentOffset(0);
		newPacket.setIPTimeToLive(128);
		newPacket.setIPProtocol(17); // UDP
		newPacket.setIPSourceAddress(0X00000000L);
		newPacket.setIPDestinationAddress(IPAddressUtil.toLong("255.255.255.255"));
		
		newPacket.setUDPSourcePort(68);
		newPacket.setUDPDestinationPort(67);
		newPacket.setUDPLength(8 + bytes.length);
		// Both checksums depend on the fields above, so they must be computed last and recomputed
		// after any header change.
		ChecksumUtil.updateIPChecksum(newPacket);
		ChecksumUtil.updateUDPChecksum(newPacket);

		int status = getRoute().sendPacket(newPacket);
		if (status != JxRouteListener.SEND_STATUS_OK) {
			throw new IOException("DHCP SendMessage Failed (Status:" + status + ")");
		}
    }



    //=================================================
    //Public methodes (procedural) ...
    //=================================================

    /**
    * Runs the DISCOVER/OFFER and REQUEST/ACK exchanges to obtain an IP address.
    *
    * @param unavailableAddresses addresses that must not be accepted
    * @return <code>DHCPInfo</code> object containing DHCP info (null if failure)
    */

    public DHCPInfo requestIPAddress(String[] unavailableAddresses) throws IOException
    {
    	// A null list is treated as empty.
    	if (unavailableAddresses  == null) {
    		unavailableAddresses = new String[0];
    	}
		String macStr = getNetworkAdapter().getMacAddressAsString();
   		final int MAX_WAIT_TO_RETRY_SEC = 10;

        int retryCount = 0;
   		final int MAX_RETRY_COUNT = 4;
		boolean mustRetry = true;

   		DHCPMessage msgOffer;
   		DHCPMessage msgAck;
   		long ipVal;

		// used if an IP proposed (OFFERED) is unavailable (sent DHCPDECLINEs)
		int declinedCount = 0;

		DHCPInfo dhcpInfo = null;
		// At most 4 rounds; a round only continues the loop after a DECLINE or NAK, and any other
		// non-ACK reply ends it with null.
		for (retryCount = 0;(retryCount < MAX_RETRY_COUNT) && mustRetry;retryCount++) {
			mustRetry = false;
	
			//First do the 'discover/offer exchange'
			System.out.println("Sending Discover Message...");
			// An IOException from an unanswered DISCOVER leaves this method instead of using up a
			// round.
			msgOffer = sendDiscover(MACAddressUtil.toAddress(macStr, ':'));
	
			if (getMessageType(msgOffer) != 2) { // DHCPOFFER
				System.out.println("Non-Offer Message Received: Type=" + getMessageType(msgOffer));
			} else {
				ipVal = IPAddressUtil.toLong(msgOffer.getYiaddr());

				//Now do the request/ack exchange
				System.out.println("Offer Message Received:");
				System.out.println("   IP Address=" + IPAddressUtil.toString(msgOffer.getYiaddr()));
				System.out.println("   Subnet    =" + IPAddressUtil.toString(msgOffer.getOption(OPTION_SUBNET_MASK)));
				System.out.println("   Lease Time=" + getLeaseTime(msgOffer));
				
				// Check if this address is in the exclusion list
				boolean isUnavailableAddress = false;
				if (unavailableAddresses.length > 0) {
					for (int i = 0;i < unavailableAddresses.length;i++) {
						if (IPAddressUtil.toLong(msgOffer.getYiaddr()) 
								== IPAddressUtil.toLong(unavailableAddresses[i])) {
							isUnavailableAddress = true;
							break;
						}
					}
				}
				
				if (isUnavailableAddress) {
					declinedCount++;
					// The first excluded offer is declined and retried; the second returns null at
					// once, with no DECLINE sent.
					if (declinedCount >= 2) {
						return null;
					}
				} else {
					// check if the address is not already used on the network
					int MAX_WAIT_TO_SEND_DHCP_REQUEST_MSEC = 2000;
	            	// A random delay of 0 to 2000 ms comes before the probe for a host already
	            	// using the offered address.
	            	SystemUtil.waitRandom(0, MAX_WAIT_TO_SEND_DHCP_REQUEST_MSEC);	  
						// Addresses found in use are declined but are not counted in
						// declinedCount.
						if (getIPRouter().getDHCPManager().isAddressInUseOnTheNetwork(ipVal)) {
						isUnavailableAddress = true;
						System.out.println("Proposed IP already used (on the network)");
					}
				}

				if (isUnavailableAddress) {
					// Sending DHCPDECLINE to indicate that we find the proposed IP already used
					System.out.println("Proposed IP already used (by other adapter), Sending DHCPDECLINE...");
					sendDecline(msgOffer);
					System.out.println("DHCPDECLINE Sent.");
					mustRetry = true;
				} else {
					System.out.println("Requesting IP Address '" + IPAddressUtil.toString(msgOffer.getYiaddr()) + "'...");
					msgAck = sendRequest(msgOffer);
		            
					if (getMessageType(msgAck) == 5) { // DHCPACK
						System.out.println("Request Accepted (ACK):");
						System.out.println("   IP Address=" + IPAddressUtil.toString(msgAck.getYiaddr()));
						System.out.println("   Subnet    =" + IPAddressUtil.toString(msgOffer.getOption(OPTION_SUBNET_MASK)));
						System.out.println("   Lease Time=" + getLeaseTime(msgAck));

						dhcpInfo = new DHCPInfo();
						dhcpInfo.setIPAddress(IPAddressUtil.toLong(msgAck.getYiaddr()));
						// The subnet comes from the OFFER; the ACK's subnet option is never read.
						dhcpInfo.setIPSubnet(IPAddressUtil.toLong(msgOffer.getOption(OPTION_SUBNET_MASK)));
						dhcpInfo.setLeaseTime(getLeaseTime(msgAck));
						return dhcpInfo;
					} else if (getMessageType(msgAck) == 6) { // DHCPNAK
						mustRetry = true;
						System.out.println("Request for IP Address '" + IPAddressUtil.toString(msgAck.getYiaddr()) + "' Refused (NAK).");
					} else {
						System.out.println("Non-ACK/NAK Message Received: Type=" + getMessageType(msgAck));
					}	
				}
			}
			
			if (mustRetry) {
				System.out.println("Wait " + (MAX_WAIT_TO_RETRY_SEC * 1000 / 1000) + "s before re-trying...");
				try {
					// An interrupt only cuts the pause short; the loop goes on.
					Thread.sleep(MAX_WAIT_TO_RETRY_SEC * 1000);
				} catch (InterruptedException e) {
					//ignore
		        }
			}
		} // for					
		// Reached only when the rounds run out or a non-retry failure occurs, so this is still
		// null.
		return dhcpInfo;
    }    

    
    /**
     * @return <code>true</code> if successfully renewed
     */
    public boolean renewIPAddress(DHCPInfo dhcpInfo) throws IOException {
    	boolean result = false;
		long ipNum = dhcpInfo.getIPAddress();
		String macStr = getNetworkAdapter().getMacAddressAsString();
		// A fresh xid is used; the current address goes in yiaddr and sendRequest copies it into
		// option 50.
		DHCPMessage msgOffer = createMessage(MACAddressUtil.toAddress(macStr, ':'), 3); // DHCPREQUEST
		DHCPMessage msgAck;

		msgOffer.setYiaddr(IPAddressUtil.toAddress(ipNum));
		System.out.println("Renewing IP Address '" + IPAddressUtil.toString(msgOffer.getYiaddr()) + "'...");
        msgAck = sendRequest(msgOffer);
        
		if (getMessageType(msgAck) == 5) { // DHCPACK
			System.out.println("Renew Accepted (ACK):");
			System.out.println("   IP Address=" + IPAddressUtil.toString(msgAck.getYiaddr()));
			System.out.println("   Lease Time=" + getLeaseTime(msgAck));
			// An ACK for a different address counts as failure and leaves the lease unchanged.
			if (ipNum == IPAddressUtil.toLong(msgAck.getYiaddr())) {
				dhcpInfo.setLeaseTime(getLeaseTime(msgAck));
				dhcpInfo.incRenewedCount();
				result = true;
			} else {
				System.out.println("Renew IP Address '" + IPAddressUtil.toString(ipNum) + "' Failed (Info differ).");
			}
		} else if (getMessageType(msgAck) == 6) { // DHCPNAK
			System.out.println("Renew IP Address '" + IPAddressUtil.toString(ipNum) + "' Refused (NAK).");
		} else {
			System.out.println("Non-ACK/NAK Message Received: Type=" + getMessageType(msgAck));
		}
    	return result;
    }

    
	//==========================
	// DHCP Message
	//==========================

    /**
    * Builds a broadcast client message for the given MAC address.
    * @param chaddr client hardware address (padded to 16 bytes if shorter)
    * @param messageType DHCP message type placed in the message type option
    * @return  the new DHCP message (not sent).
    */
    private DHCPMessage createMessage(byte[] chaddr, int messageType ) {
    	// Only the first 6 bytes are copied, so chaddr needs at least 6 bytes; bytes 6 to 15 are
    	// zero.
    	if (chaddr.length < 16) {
    		byte[] tmpChaddr = new byte[16];
    		int i;
    		for (i = 0;i < 6;i++) {
    			tmpChaddr[i] = chaddr[i];
    		}
    		for (i = 6;i < tmpChaddr.length;i++) {
    			tmpChaddr[i] = 0;
    		}
    		chaddr = tmpChaddr;
    	}

		//Random any int.
        Random random = new Random();
        // A new random xid per message; the watcher accepts only replies that carry it.
        int xidval = random.nextInt();

        //Build a broadcast DHCPMessage, set the transaction
        //identifier, xid.
		DHCPMessage msgDiscover = new DHCPMessage(DHCPMessage.BROADCAST_ADDR, 67);
		msgDiscover.setOp((byte) 1); // BOOTREQUEST
		msgDiscover.setHtype((byte) 1); //1=Ethernet 10mb
		msgDiscover.setHlen((byte) 6);	//6 Byte MacAddress length
		msgDiscover.setHops((byte) 0);
		msgDiscover.setXid(xidval);
		msgDiscover.setSecs((short) 0);
		msgDiscover.setFlags((short) 0x0000);
    	msgDiscover.setChaddr(chaddr);
		
        // Set the message type option
        byte[] messageTypeBytes = new byte[1];
        messageTypeBytes[0] = (byte)messageType;
        msgDiscover.setOption(OPTION_MESSAGE_TYPE, messageTypeBytes);

        return msgDiscover;
    }
    
    /**
     * Broadcasts a DHCPDISCOVER message (with a new random xid)
     * and waits for the DHCPOFFER response.
     *
     * @return  the DHCPOFFER response.
     */
	private DHCPMessage sendDiscover(byte[] chaddr) throws IOException {
        DHCPMessage msgDiscover = createMessage(chaddr, 1); // DHCPDISCOVER
        int[] responseExpectedTypes = {2}; // DHCPOFFER
        return sendWithRetry(msgDiscover, responseExpectedTypes);
   }

    /**
    * Turns the given message into a DHCPREQUEST for its yiaddr,
    * sends it and waits for a DHCPACK or DHCPNAK response.
    */
   private DHCPMessage sendRequest(DHCPMessage msg) throws IOException {
        // request is the same as the given message,
        // with the message type set to request ...
     	 DHCPMessage request = new DHCPMessage(DHCPMessage.BROADCAST_ADDR, 67);
        // The caller's message itself is changed and sent, keeping its xid and chaddr; the offer
        // reuses the DISCOVER's xid.
        request = msg;
		request.setOp((byte) 1); // BOOTREQUEST
        
        // send a DHCPREQUEST to the server.
        byte[] messageTypeBytes = new byte[1];
        messageTypeBytes[0] = 3; // DHCPREQUEST
        request.setOption(OPTION_MESSAGE_TYPE, messageTypeBytes);
        // same IP address as from the original ...
		request.setOption(OPTION_REQUESTED_IP, msg.getYiaddr());

        System.out.println("Sending DHCPREQUEST for '" + IPAddressUtil.toString(msg.getOption(OPTION_REQUESTED_IP)) + "'...");
        
        int[] responseExpectedTypes = {5, 6}; // DHCPACK, DHCPNAK
        return sendWithRetry(request, responseExpectedTypes);
     }
    
    
    /**
    *	The client SHOULD broadcast a DHCPDECLINE message to the server
    *	when the client discovers through some other means that the
    *	supplied network address is already in use.
    *
    * @param msg the offer whose address is declined
    * @throws IOException if the message could not be sent
    */
	private void sendDecline(DHCPMessage msg) throws IOException {
		DHCPMessage request = new DHCPMessage(DHCPMessage.BROADCAST_ADDR, 67);
        // The offer itself becomes the DECLINE; it is sent once and no reply is awaited.
        request = msg;
		request.setOp((byte) 1); // BOOTREQUEST
		
        byte[] messageTypeBytes = new byte[1];
        messageTypeBytes[0] = 4; // DHCPDECLINE
        request.setOption(OPTION_MESSAGE_TYPE, messageTypeBytes);
  		request.setOption(OPTION_REQUESTED_IP, msg.getYiaddr());
		
		System.out.print("Sending DHCPDECLINE for '" + IPAddressUtil.toString(msg.getOption(OPTION_REQUESTED_IP)) + "'");
		sendMessage(request);
	}

    
	//==================================================
	// DHCPData
	//======================================================
    public int getMessageType(DHCPMessage dhcpData) {
        // The first byte of option 53, as a signed value; DHCP types 1 to 8 pass through
        // unchanged.
        return dhcpData.getOption(OPTION_MESSAGE_TYPE)[0];
    }

    public long getLeaseTime(DHCPMessage dhcpData)
    {
    	
        byte[] leaseBytes = dhcpData.getOption(OPTION_LEASE_TIME);
        // -1 when the lease option is absent or shorter than 4 bytes.
        if (leaseBytes != null && leaseBytes.length >= 4) {
        	return ArrayHelper.extractLong(leaseBytes, 0, 4);
        }
        return -1;
    }

	
	//=======================================================
	// internal Class DHCPPacketWatcher
	//=======================================================
   class DHCPPacketWatcher implements JxRoutePacketListener {

		@Override
		public boolean onPacketReceived(JxRoute theRoute, EthernetPacket rawPacket) {
			boolean fProcess = false;
			
			//UDP Packet only
			DHCPMessage req = getPendingRequest();
			int[] expectedTypes = getExpectedTypes();
			// The pending request is read without lock; handleResponse checks it again under lock
			// before storing the reply.
			if (rawPacket instanceof UDPPacket && req != null) {
				UDPPacket udp = (UDPPacket) rawPacket;
				DHCPMessage msg = new DHCPMessage();
				msg.internalize(udp.getUDPData());
			
				System.out.println("DHCPMessage received: " + msg);

				// check IDs
				if (msg.getXid() == req.getXid()) {
					// correct DHCPMessage ID
					// check if DHCPMessage is among expected types
					int msgType = getMessageType(msg);
					for (int i = 0;i < expectedTypes.length;i++) {
						if (msgType == expectedTypes[i]) {
							fProcess = true;
							break; // process in Step 2 below
						}
					}
					if (!fProcess) { 
						System.out.println("DHCPMessage outside of accepted ResponseTypes (" + msgType + ")");
					}
				} else {
					System.out.println("DHCPMessage with wrong ID received (" + msg.getXid() + " instead of " + req.getXid() + ")");
				}

				// Step 2 
				if (fProcess) {
					handleResponse(req, msg);
				}
			}
			
			// True only for a reply with the pending xid and one of the expected types.
			return fProcess;
	   }	
   }
}
