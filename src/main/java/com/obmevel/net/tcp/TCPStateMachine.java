/*
 * Routes captured TCP packets to connections keyed by a source-to-destination address and port
 * string. A packet with no matching connection opens a new one only if its flags are exactly SYN
 * and the count is under maxConnections. Connections are added and removed through the map and
 * list together under lock, and listeners hear of each accept and close. A timer started with the
 * first added connection periodically runs every listed connection's resend check and close
 * timeout.
 */
package com.obmevel.net.tcp;

import com.obmevel.util.log.JxLogger;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.util.thread.JxTimer;
import com.obmevel.util.thread.JxTimerListener;
import com.obmevel.vpn.JxRoute;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import net.sourceforge.jpcap.net.TCPPacket;

public class TCPStateMachine {

	/**
	 * 日志
	 */
	private final JxLogger logger = new JxLogger(this);

	/**
	 * 默认最大TCP链接数 {@value}
	 */
	public static final int DEFAULT_MAX_CONNECTIONS = 100;

	/**
	 * IP路由器
	 */
	private JxRoute ipRoute = null;
	public void setIPRoute(JxRoute ipRoute) {
		this.ipRoute = ipRoute;
	}

	public JxRoute getIPRoute() {
		return ipRoute;
	}


	/**
	 * 计时器
	 */
	private JxTimer timer = new JxTimer(500, true);

	/**
	 * 最大连接数
	 */
	private int maxConnections = DEFAULT_MAX_CONNECTIONS;
	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}
	public int getMaxConnections() {
		return maxConnections;
	}

	/**
	 * TCP连接集合
	 */
	private Hashtable<String, TCPConnection> connections = new Hashtable<String, TCPConnection>();
	/**
	 * Holds the same connections as the map, in insertion order, for the timer and
	 * closeAllConnections to walk by index; lock keeps the two in step.
	 */
	private Vector<TCPConnection> connectionList = new Vector<TCPConnection>();
	private final Object lock = new Object();

	class ResendTimerWatcher implements JxTimerListener{
		@Override
		public void onTimer() {
			// The lock is held across the whole pass, so adds and removes from other threads wait
			// for it.
			synchronized (lock) {
				int size = connectionList.size();
				if(size > 0) {
					TCPConnection connection;
					//遍历所有写队列，重新发送所有pending包
					for(int t = 0; t < size; t ++) {
						connection = connectionList.elementAt(t);
						// false, false asks the queue for its periodic resend check, unlike
						// write's paused re-check with true, false.
						connection.getSendQueue().checkAcksPending(false, false);
						connection.checkCloseTimeout();
					}
				}
			}
		}
	}

	/**
	 * TCP状态机监听器
	 */
	private Vector<TCPStateMachineListener> listeners = new Vector<TCPStateMachineListener>();

	/**
	 * 构造方法
	 */
	public TCPStateMachine() {
		timer.addTimerListener(new ResendTimerWatcher());
	}

	private String buildConnectionKey(long srcAddr, int srcPort, long dstAddr, int dstPort) {
		// The key is direction-sensitive, "src:port=>dst:port" with addresses as IPAddressUtil
		// renders them, so the reversed tuple is a different connection.
		StringBuffer key = new StringBuffer();
		key.append(IPAddressUtil.toString(srcAddr)).append(':').append(srcPort);
		key.append("=>");
		key.append(IPAddressUtil.toString(dstAddr)).append(':').append(dstPort);
		return key.toString();
	}

	/**
	 * 按地址和端口查找TCP连接
	 * @param srcAddr
	 * @param srcPort
	 * @param dstAddr
	 * @param dstPort
	 * @return
	 */
	public TCPConnection getTCPConnection(long srcAddr, int srcPort, long dstAddr, int dstPort) {
		// Not taken under lock; Hashtable's own methods are synchronized.
		return connections.get(buildConnectionKey(srcAddr, srcPort, dstAddr, dstPort));
	}

	/**
	 * 获得所有连接数量
	 * @return
	 */
	public int getTCPConnectionCount() {
		return connections.size();
	}

	/**
	 * 关闭所有连接
	 */
	public void closeAllConnections() {
		long start = System.currentTimeMillis();
		logger.logFine("Connection", "Close All Connections...");
		synchronized (lock) {
			for(int index = 0; index < connectionList.size(); index++) {
				connectionList.elementAt(index).close();
			}
		}
		logger.logInfo("Connection", "Close All Connections OK", //
				"Duration", JxLogger.getElapsedTime(start));
	}

	/**
	 * 添加TCP连接，须在收到SYN包时调用
	 * @param connection
	 */
	void addTCPConnection(TCPConnection connection) {
		// Built from the connection's current addresses; removal rebuilds the key the same way, so
		// the addresses must not change in between.
		String key = buildConnectionKey(connection.getSrcIP(), connection.getSrcPort(),
				connection.getDstIP(), connection.getDstPort());
		long start = System.currentTimeMillis();

		// The state machine is set before the first status change because the CLOSED transition
		// needs it; OPENING also makes isClosing false.
		connection.setStateMachine(this);
		connection.setStatus(TCPConnection.STATUS_OPENING);

		synchronized (lock) {
			connections.put(key, connection);
			connectionList.addElement(connection);
		}

		if(logger.isLoggable(Level.FINE)) {
			logger.logFine("Connection", "Add Connection OK", //
				new String[]{"Connection", "Duration"}, //
				new Object[]{WCLogUtil.format(connection), JxLogger.getElapsedTime(start)});
		}

		//通知监听者
		notifyAcceptConnection(connection);

		// Started lazily on the first add.
		if(!timer.isRunning()) {
			timer.start();
		}
	}

	/**
	 * 移除TCP连接
	 * @param connection
	 */
	void removeTCPConnection(TCPConnection connection) {
		String key = buildConnectionKey(connection.getSrcIP(), connection.getSrcPort(),
				connection.getDstIP(), connection.getDstPort());
		long start = System.currentTimeMillis();
		boolean fRemoved;
		synchronized (lock) {
			// A missing key is logged as a warning, but listeners are notified of the close either
			// way.
			fRemoved = connections.remove(key) != null;
			connectionList.removeElement(connection);
		}
		if(fRemoved) {
			logger.logFine("Connection", "Remove Connection OK", //
				new String[]{"Connection", "Duration"}, //
				new Object[]{WCLogUtil.format(connection), JxLogger.getElapsedTime(start)});
		} else {
			logger.logWarn("Connection", "Connection Remove Failed: No such connection", //
				new String[]{"Connection", "Duration"}, //
				new Object[]{WCLogUtil.format(connection), JxLogger.getElapsedTime(start)});
		}
		//通知监听者
		notifyCloseConnection(connection);
	}

	/**
	 * 处理数据包
	 * @param packet
	 */
	public boolean processPacket(TCPPacket packet) {

		boolean processed = false;

		//查看是否已存在连接
		long srcAddr = packet.getIPSourceAddress();
		int srcPort = packet.getTCPSourcePort();
		long dstAddr = packet.getIPDestinationAddress();
		int dstPort = packet.getTCPDestinationPort();

		TCPConnection connection = getTCPConnection(srcAddr, srcPort, dstAddr, dstPort);
		if(connection == null) {
			//只有SYN标志的包才建立新连接
			if(packet.getTCPAllFlags() == 2) {
				// With the default 100 and 100 entries already in the map, the SYN is refused and
				// only logged.
				if(getTCPConnectionCount() < getMaxConnections()) {
					// The packet's destination becomes the connection's destination and its source
					// the connection's source, so the key built on add matches the one used for
					// lookup.
					connection = new TCPConnection(dstAddr, dstPort);
					connection.setSrcIP(srcAddr);
					connection.setSrcPort(srcPort);
					//增加至状态机
					addTCPConnection(connection);
				} else {
					logger.logInfo("Packet", "TCP SYN refused, Max reached",//
							new String[]{"Count", "Max", "Packet"}, //
							new Object[]{getTCPConnectionCount(), getMaxConnections(), packet});
				}
			} else {
				logger.logInfo("Packet", "Invalid packet (No TCP connection for it)", "Packet", packet);
			}
		}

		if(connection != null) {
			//处理数据包
			connection.dispatch(packet);
			processed = true;
		}
		return processed;
	}

	/**
	 * 添加TCP状态机监听者
	 * @param listener
	 */
	public synchronized void addListener(TCPStateMachineListener listener) {
		// Adding the same listener twice has no effect; these two methods synchronize on this, not
		// on lock.
		if(!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}
	/**
	 * 移除TCP状态机监听者
	 * @param listener
	 */
	public synchronized void removeListener(TCPStateMachineListener listener) {
		listeners.removeElement(listener);
	}

	private void notifyAcceptConnection(TCPConnection connection) {
		for(int i = 0; i < listeners.size(); i++) {
			listeners.elementAt(i).onAcceptConnection(this, connection);
		}
	}

	private void notifyCloseConnection(TCPConnection connection) {
		for(int i = 0; i < listeners.size(); i++) {
			listeners.elementAt(i).onCloseConnection(this, connection);
		}
	}
}
