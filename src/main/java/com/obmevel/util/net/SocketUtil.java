package com.obmevel.util.net;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;

public class SocketUtil {
	/** Abortive close (RST): drops unsent data and does not linger. */
	public static void closeImmediately(Socket socket) {
		if (socket == null) {
			return;
		}
		try {
			// Linger on with a zero timeout makes close send a reset.
			socket.setSoLinger(true, 0);
		} catch (IOException e) {
			// already closed or reset: close anyway
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/** The local IPv4 address of a connected socket, or 0. */
	public static long getSocketSrcAddress(Socket socket) {
		if (socket == null) {
			return 0;
		}
		InetAddress address = socket.getLocalAddress();
		// An IPv6 local address gives 0.
		return !(address instanceof Inet4Address) ? 0 : IPAddressUtil.toLong(address.getAddress());
	}
}
