package com.obmevel.net;

import com.obmevel.util.log.JxLogger;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.vpn.JxIPRouter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.logging.Level;

import net.ateb.xjpcap.NetworkAdapter;

/**
 * Reachability checks for addresses on the local network. Each check returns false instead of
 * throwing when its probe fails.
 */
public class NetworkUtil {

	private static final JxLogger logger = new JxLogger(
			NetworkUtil.class.getName());

	public static final int TIMEOUT = 4000;

	private static final String PING_COMMAND = "ping {0} -n 1";

	/**
	 * Checks if an ip address could responds to an ARP Request or to an ICMP
	 * Ping (multiple approach).
	 * <p>
	 * This method is to be used when the router is seeked, it might use the
	 * router to check itself
	 * <p>
	 * 
	 * @param ip
	 *            the address to check.
	 * @return true if the address can respond, false otherwise.
	 */
	public static boolean isAddressAccessibleFromLAN(long ip) {
		// With no router the ARP step always answers false, so the result comes from the ping,
		// Java and TCP checks alone.
		return isAddressAccessibleFromLAN(ip, null);
	}

	/**
	 * Asks the same question as isAddressAccessibleFromLAN, but the answer comes from
	 * NetworkLANAccessMultipleChecker; this method only adds logging around it.
	 */
	public static boolean isAddressAccessibleFromLANAsynchron(long ip,
			JxIPRouter router) {

		logger.logFine("isAddressAccessibleFromLAN", "Asynchron Check",
				"Address", IPAddressUtil.toString(ip));
		NetworkLANAccessMultipleChecker checker = new NetworkLANAccessMultipleChecker();
		boolean result = checker.isAddressAccessibleFromLAN(ip, router);
		logger.logFine("isAddressAccessibleFromLAN", "Asynchron Check Done: "
				+ (result ? "Yes" : "No"), "Address", IPAddressUtil
				.toString(ip));
		return result;

	}

	/**
	 * Checks if an ip address could responds to an ARP Request or to an ICMP
	 * Ping (multiple approach).
	 * <p>
	 * This method is to be used when the router is seeked, it might use the
	 * router to check itself
	 * <p>
	 * 
	 * @param ip
	 *            the address to check.
	 * @return true if the address can respond, false otherwise.
	 */
	public static boolean isAddressAccessibleFromLAN(long ip,
			JxIPRouter router) {

		// Public addresses are refused before any probe is sent, so none of the four checks runs
		// for them.
		if (IPAddressUtil.isPublicAddress(ip)) {
			logger.logFine("isAccessibleFromLAN", "No: Public Address",
					"Address", IPAddressUtil.toString(ip));
			return false;
		}

		// Checks run in this order and stop at the first positive answer. For a silent host each
		// one can wait its own timeout (TIMEOUT is 4000 ms), plus the time the ping process takes.
		boolean result = NetworkUtil.isAddressAccessibleFromLANUsingARP(ip,
				router, TIMEOUT);
		if (!result)
			result = NetworkUtil.isAddressAccessibleFromLANUsingPing(ip);
		if (!result)
			result = NetworkUtil.isAddressAccessibleFromLANUsingJava(ip,
					TIMEOUT);
		// Port 7 is neither 80 nor 8080, so this probe only connects and never writes.
		if (!result)
			result = NetworkUtil.isAddressAccessibleFromLANUsingTCPConnection(
					ip, 7, TIMEOUT);

		logger.logFine("isAccessibleFromLAN",
				"Check Result: " + (result ? "Yes" : "No"), "Address",
				IPAddressUtil.toString(ip));
		return result;
	}

	/**
	 * Checks if an ip address responds to an ARP Request (multiple approach).
	 * <p>
	 * 
	 * @param ipAddress
	 *            the address to check.
	 * @param router
	 *            the router used to be queried.
	 * @param timeout
	 *            the time out to wait for.
	 * @return true if the address can respond, false otherwise.
	 */
	public static boolean isAddressAccessibleFromLANUsingARP(long ipAddress,
			JxIPRouter router, int timeout) {

		boolean result = false;

		logger.logFiner("isAccessibleFromLAN", "ARP Check...", "Address",
				IPAddressUtil.toString(ipAddress));

		// ARP is only tried for an address inside the adapter's subnet; otherwise the result stays
		// false without a query.
		if (router != null) {
			NetworkAdapter networkAdapter = router.getNetworkAdapter();
			if (networkAdapter != null
					&& IPAddressUtil.checkSubNetBelonging(ipAddress,
							networkAdapter.getIPAddress(), networkAdapter
									.getSubnetMask())) {
				result = router.getDHCPManager()
						.isAddressInUseOnTheNetwork(ipAddress, timeout);
			}
		}

		logger
				.logFine("isAccessibleFromLAN",
						"ARP Check: " + (result ? "Yes" : "No"), "Address",
						IPAddressUtil.toString(ipAddress));
		return result;
	}

	/**
	 * Checks if an ip address responds to a Java ICMP Ping (multiple approach).
	 * 
	 * @param ipAddress
	 *            the address to check.
	 * @param timeout
	 *            the time out to wait for.
	 * @return true if the address can respond, false otherwise.
	 */
	public static boolean isAddressAccessibleFromLANUsingJava(long ipAddress,
			int timeout) {

		boolean result = false;
		logger.logFiner("isAccessibleFromLAN", "JavaCheck...", "Address",
				IPAddressUtil.toString(ipAddress));

		String strIP = IPAddressUtil.toString(ipAddress);
		try {
			InetAddress inetAddress = InetAddress.getByAddress(IPAddressUtil
					.toAddress(strIP));
			// A null interface lets the platform pick one; 30 is the TTL. Any exception counts as
			// unreachable.
			boolean isReachable = inetAddress.isReachable(null, 30, timeout);
			if (isReachable) {
				result = true;
			}
		} catch (Exception e1) {
		}

		logger.logFine("isAccessibleFromLAN",
				"JavaCheck: " + (result ? "Yes" : "No"), "Address",
				IPAddressUtil.toString(ipAddress));

		return result;
	}

	/**
	 * Checks if an ip address answer to a TCP Connection (multiple approach).
	 * 
	 * @param ipAddress
	 *            the address to check.
	 * @param port
	 *            the port to connect to.
	 * @param timeout
	 *            the time out to wait for.
	 * @return true if the address can respond, false otherwise.
	 */

	public static boolean isAddressAccessibleFromLANUsingTCPConnection(
			long ipAddress, int port, int timeout) {

		boolean result = false;

		logger.logFiner("isAccessibleFromLAN", "TCP Check (" + port + ")...",
				"Address", IPAddressUtil.toString(ipAddress));

		try {

			Socket socket = new Socket();
			// The read timeout is always TIMEOUT, not the timeout parameter, so the read on port
			// 80 or 8080 can wait 4000 ms whatever the caller passed.
			socket.setSoTimeout(TIMEOUT);
			socket.connect(new InetSocketAddress(IPAddressUtil
					.toString(ipAddress), port), timeout);

			// For ports 80 and 8080 one byte is sent and one reply byte is awaited. A read timeout
			// lands in the catch, and since its message lacks "refused" it counts as No.
			if (port == 80 || port == 8080) {
				socket.getOutputStream().write(1);
				socket.getOutputStream().flush();
				socket.getInputStream().read();
			}

			socket.close();
			result = true;

		} catch (Exception e1) {

			// If a device is present, a connection from port xx to port xy might
			// be refused
			if (e1.getMessage().indexOf("refused") > 0) {
				logger.log(Level.FINE, "isAccessibleFromLAN", "Yes : Details",
						"Address", IPAddressUtil.toString(ipAddress) + ":"
								+ port, e1);
				result = true;
				logger.logFine("isAccessibleFromLAN", "TCP Check (" + port
						+ "): Yes", "Address", IPAddressUtil
						.toString(ipAddress));
			} else {
				logger.log(Level.FINE, "isAccessibleFromLAN", "TCP Check ("
						+ port + "): No", "Address", IPAddressUtil
						.toString(ipAddress)
						+ ":" + port, e1);
			}
		}

		return result;
	}

	/**
	 * Returns 0 when the name cannot be resolved or any error occurs, so 0 is also the failure
	 * value.
	 */
	public static long resolveDNS(String name) {
		long ip = 0;
		try {
			InetAddress inetAddress = InetAddress.getByName(name);
			String strIPAddress = inetAddress.getHostAddress();
			if (strIPAddress != null) {
				ip = IPAddressUtil.toLong(strIPAddress);
			}
		} catch (Exception e) {
		}
		return ip;
	}

	public static boolean isAddressAccessibleFromLANUsingPing(long ipAddress) {

		boolean result = false;

		logger.logFiner("isAccessibleFromLAN", "Ping...", "Address",
				IPAddressUtil.toString(ipAddress));

		String strIP = IPAddressUtil.toString(ipAddress);
		String strCmd = MessageFormat.format(PING_COMMAND, strIP);

		try {

			Process process = Runtime.getRuntime().exec(strCmd);
			InputStream input = process.getInputStream();
			BufferedReader bf = new BufferedReader(
					new InputStreamReader(input));
			String strLine;
			int nFound = 0;

			// Output is read until end of stream or until the third matching line.
			while ((strLine = bf.readLine()) != null) {

				// Count the output lines that mention the address
				if (strLine.indexOf(strIP) > 0) {
					nFound++;
					// More than two mentions means a reply was received
					if (nFound > 2) {
						result = true;
						logger.logFine("Exec", ">> Ping OK", "Address", strIP);
						break;
					}
				}
			}

			process.destroy();

		} catch (IOException e) {
			// Only IOException is caught here; the result stays false.
			logger.log(Level.WARNING, "Exec", ">> Ping Failed", "Address",
					strIP, e);
		}

		logger.logFine("isAccessibleFromLAN",
				"Ping: " + (result ? "Yes" : "No"), "Address", IPAddressUtil
						.toString(ipAddress));

		return result;
	}

	public static void main(String[] args) {
		System.out.println("TIMEOUT=" + TIMEOUT);

		// Milliseconds derived from nanoTime, used only to measure elapsed time.
		long startTime = System.nanoTime() / 1000000;
		// The address must be the first argument; without it this line throws.
		String strAddress = args[0];
		long address = IPAddressUtil.toLong(strAddress);

		System.out.println("Check IP: " + strAddress + "...");

		boolean bOK = NetworkUtil.isAddressAccessibleFromLANAsynchron(address,
				null/* IPRouter */);

		long endTime = System.nanoTime() / 1000000;
		long elapsed = endTime - startTime;
		System.out.println("Result: " + bOK + " (" + elapsed + " ms)");

	}

}
