/*
 * Stand-in for net.ateb.xjpcap.NetworkAdapterHook (the maker's WinPcap-based capture and injection library cannot
 * be had here): a plain device stand-in. Pure Java cannot capture or inject raw Ethernet frames, so frames travel
 * as UDP datagrams on 127.0.0.1, one frame per datagram. System properties:
 *
 *   -DWCAdapter=name,ip,mask,mac,description[,gateway]
 *       the one adapter listed, e.g. -DWCAdapter=eth0,192.168.10.5,255.255.255.0,02:00:00:00:10:05,Test Ethernet
 *       (MAC with ':' or '-'; no gateway = none). Unset, the adapters are the interfaces of java.net.NetworkInterface
 *       that are up, not loopback, with a MAC and an IPv4 address (description = display name; the gateway is
 *       the default route of /proc/net/route, else none).
 *   -DWCCaptureIn=port
 *       datagrams arriving on 127.0.0.1:port are the captured frames. Each goes to every open hook whose filter
 *       accepts it (a copy each, as pcap gives every handle its own). Unset, capture blocks until close.
 *   -DWCCaptureOut=port
 *       every frame sent is written as a datagram to 127.0.0.1:port. Unset, sent frames are dropped.
 *
 * Sent frames are not captured back by the other hooks. Filters use the pcap syntax subset of CaptureFilter.
 */
package net.ateb.xjpcap;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import net.ateb.xjpcap.util.MACAddressUtil;
import net.sourceforge.jpcap.CaptureDeviceLookupException;
import net.sourceforge.jpcap.CaptureDeviceOpenException;
import net.sourceforge.jpcap.CapturePacketException;
import net.sourceforge.jpcap.InvalidFilterException;
import net.sourceforge.jpcap.net.EthernetPacket;
import net.sourceforge.jpcap.net.Packet;
import net.sourceforge.jpcap.net.PacketFactory;

public class NetworkAdapterHook {
	private static int nextID = 1;
	/** Open hooks, which the capture receiver feeds. */
	private static final Vector<NetworkAdapterHook> openHooks = new Vector<NetworkAdapterHook>();
	private static DatagramSocket captureSocket = null;
	private static DatagramSocket sendSocket = null;

	private final int id;
	private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>(1000);
	private volatile boolean open = false;
	private volatile CaptureFilter filter = null;

	public NetworkAdapterHook() {
		synchronized (NetworkAdapterHook.class) {
			id = nextID++;
		}
	}

	/** Unique id of this hook. */
	public int getID() {
		return id;
	}

	public static NetworkAdapter[] getNetworkAdapters() throws CaptureDeviceLookupException {
		Vector<NetworkAdapter> adapters = new Vector<NetworkAdapter>();
		String spec = System.getProperty("WCAdapter");
		try {
			if (spec != null) {
				String[] fields = spec.split(",");
				NetworkAdapter adapter = new NetworkAdapter();
				adapter.setName(fields[0].trim());
				adapter.setIPAddress(fields[1]);
				adapter.setSubnetMask(fields[2]);
				adapter.setMacAddress(fields[3].replace('-', ':'));
				adapter.setDescription(fields[4].trim());
				if (fields.length > 5) {
					adapter.setGatewayAddress(fields[5]);
				}
				adapters.addElement(adapter);
			} else {
				for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					byte[] mac = ni.getHardwareAddress();
					if (!ni.isUp() || ni.isLoopback() || mac == null || mac.length != 6) {
						continue;
					}
					for (InterfaceAddress address : ni.getInterfaceAddresses()) {
						if (address.getAddress() instanceof Inet4Address) {
							NetworkAdapter adapter = new NetworkAdapter();
							adapter.name = ni.getName();
							adapter.description = ni.getDisplayName();
							adapter.ipAddress = NetworkAdapter.parseDotted(address.getAddress().getHostAddress());
							adapter.subnetMask = (0xFFFFFFFF00000000L >>> address.getNetworkPrefixLength()) & 0xFFFFFFFFL;
							adapter.macAddress = MACAddressUtil.toLong(mac);
							adapter.gatewayAddress = defaultGateway(ni.getName());
							adapters.addElement(adapter);
							break;
						}
					}
				}
			}
		} catch (SocketException | RuntimeException e) {
			throw new CaptureDeviceLookupException("Cannot list adapters: " + e);
		}
		return adapters.toArray(new NetworkAdapter[adapters.size()]);
	}

	/** The default gateway of a device from /proc/net/route (Linux), or 0. */
	private static long defaultGateway(String device) {
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
				String[] columns = line.trim().split("\\s+");
				if (columns.length > 2 && columns[0].equals(device) && columns[1].equals("00000000")) {
					return Integer.reverseBytes((int) Long.parseLong(columns[2], 16)) & 0xFFFFFFFFL;
				}
			}
		} catch (IOException | NumberFormatException e) {
			// not Linux
		}
		return 0;
	}

	public boolean isOpen() {
		return open;
	}

	/** Opens the device named by an adapter of getNetworkAdapters(). */
	public void open(String deviceName) throws CaptureDeviceOpenException {
		boolean found = false;
		try {
			for (NetworkAdapter adapter : getNetworkAdapters()) {
				found = found || adapter.getName().equals(deviceName);
			}
			if (!found) {
				throw new CaptureDeviceOpenException("No such device: " + deviceName);
			}
			startCapture();
		} catch (CaptureDeviceLookupException | IOException e) {
			throw new CaptureDeviceOpenException("Cannot open " + deviceName + ": " + e.getMessage());
		}
		frames.clear();
		open = true;
		openHooks.addElement(this);
	}

	/** Closes the device and wakes a capturePacket() waiting for a frame. */
	public void close() {
		open = false;
		openHooks.removeElement(this);
		frames.clear();
		frames.offer(new byte[0]);
	}

	/** Only frames that pass the filter are captured from now on. */
	public void setFilter(String filterText, boolean optimize) throws InvalidFilterException {
		filter = new CaptureFilter(filterText);
	}

	/**
	 * Waits for the next captured frame.
	 * @return the frame as its most specific packet class, or null if the waiting thread was interrupted.
	 */
	public Packet capturePacket() throws CapturePacketException {
		byte[] frame;
		if (!open) {
			throw new CapturePacketException("Device not open");
		}
		try {
			frame = frames.take();
		} catch (InterruptedException e) {
			return null;
		}
		if (!open) {
			throw new CapturePacketException("Device closed");
		}
		return PacketFactory.dataToPacket(14, frame);
	}

	/** Sends the frame (for IP packets, the Ethernet header and the IP total length). */
	public void sendPacket(EthernetPacket packet) throws CapturePacketException {
		if (!open) {
			throw new CapturePacketException("Device not open");
		}
		String port = System.getProperty("WCCaptureOut");
		if (port == null) {
			return;
		}
		byte[] frame = packet.getRawPacket();
		try {
			synchronized (NetworkAdapterHook.class) {
				if (sendSocket == null) {
					sendSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				}
			}
			sendSocket.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(),
					Integer.parseInt(port.trim())));
		} catch (IOException e) {
			throw new CapturePacketException("Send failed: " + e.getMessage());
		}
	}

	/** Starts, once, the receiver of -DWCCaptureIn that hands the frames to the open hooks. */
	private static synchronized void startCapture() throws IOException {
		String port = System.getProperty("WCCaptureIn");
		if (port == null || captureSocket != null) {
			return;
		}
		DatagramSocket socket = new DatagramSocket(Integer.parseInt(port.trim()), InetAddress.getLoopbackAddress());
		captureSocket = socket;
		Thread receiver = new Thread("NetworkAdapterHook capture") {
			@Override
			public void run() {
				byte[] buffer = new byte[65536];
				DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
				while (true) {
					try {
						datagram.setLength(buffer.length);
						socket.receive(datagram);
					} catch (IOException e) {
						return;
					}
					byte[] frame = Arrays.copyOf(buffer, datagram.getLength());
					if (frame.length < 14) {
						continue;
					}
					for (NetworkAdapterHook hook : openHooks.toArray(new NetworkAdapterHook[0])) {
						CaptureFilter f = hook.filter;
						if (f == null || f.accept(frame)) {
							hook.frames.offer(frame.clone());
						}
					}
				}
			}
		};
		receiver.setDaemon(true);
		receiver.start();
	}
}
