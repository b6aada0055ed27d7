/*
 * Terminates one TCP connection locally, driven by captured packets. dispatch takes each incoming
 * segment and moves the status through the handshake, data and closing states. It feeds payload
 * into the receive window and applies acknowledgements to the send window and send queue.
 * Application threads call read and write: read blocks on readLock until dispatch or close wakes
 * it, and write cuts data into segments and waits on writeLock when the send window is full. The
 * owning state machine must be set before the status becomes closed, because that transition
 * removes the connection from it; its timer also calls checkCloseTimeout.
 */
package com.obmevel.net.tcp;

import com.obmevel.util.log.JxLogger;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;

import net.sourceforge.jpcap.net.TCPPacket;

public class TCPConnection {

	//日志
	private final JxLogger logger = new JxLogger(this);

	//日志标志
	private static final String LOG_TAG = "TCP Socket";

	//状态定义
	public static final int STATUS_OPENING = 0;
	/**
	 * Value 1 is not defined, so opening goes straight from 0 to 2.
	 */
	public static final int STATUS_SYN_RECEIVED = 2;
	/**
	 * isClosing compares against this value, so every status numbered higher counts as closing;
	 * any new state must keep that numeric order.
	 */
	public static final int STATUS_ESTABLISHED = 3;
	/**
	 * 客户端发出FIN，等待对方FIN/ACK
	 */
	public static final int STATUS_CLIENT_FIN_WAIT_1 = 4;
	/**
	 * 客户端等待对方FIN
	 */
	public static final int STATUS_CLIENT_FIN_WAIT_2 = 5;
	/**
	 * 客户端等待超时关闭
	 */
	public static final int STATUS_CLIENT_TIME_WAIT = 6;
	/**
	 * 服务器端等待对方Ack
	 */
	public static final int STATUS_SERVER_CLOSE_WAIT = 7;
	/**
	 * 服务器端等待自己的Ack
	 */
	public static final int STATUS_SERVER_LAST_ACK = 8;
	/**
	 * Highest value and also the initial status, so a freshly constructed connection reports
	 * isClosing true until the state machine sets it to opening.
	 */
	public static final int STATUS_CLOSED = 9;

	/**
	 * 进入关闭状态到关闭连接的超时时间（毫秒）
	 */
	public static final int CLOSE_TIMEOUT = 5000;

	//地址
	private long srcIP = 0;
	private int srcPort = 0;
	private long dstIP = 0;
	private int dstPort = 0;

	//状态机
	private TCPStateMachine stateMachine = null;

	/**
	 * Counter for getNextIPID: each call returns the current value and then increments it, so the
	 * first ID handed out is 1.
	 */
	private int nextIPIDValue = 1;

	//状态
	private int status = STATUS_CLOSED;
	public int getStatus() {
		return status;
	}


	//接收窗口
	private RCVWindow recvWnd = null;
	public RCVWindow getRecvWnd() {
		return recvWnd;
	}

	//发送窗口
	private SNDWindow sendWnd = null;
	public SNDWindow getSendWnd() {
		return sendWnd;
	}

	//发送队列
	private SNDQueue sendQueue = null;
	public SNDQueue getSendQueue() {
		return sendQueue;
	}

	//统计信息 {
	private TCPConnectionStatistics stats = null;
	public TCPConnectionStatistics getStats() {
		return stats;
	}
	//}

	/**
	 * 读缓冲区大小.{{
	 */
	private int readBufferSize = 0x7FFF;
	/**
	 * Default is 0x7FFF = 32767 bytes; dispatch wakes readers once this many bytes have arrived
	 * since the last push, even without a PSH flag.
	 */
	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}

	public int getReadBufferSize() {
		return readBufferSize;
	}
	//}

	/**
	 * 是否正在关闭
	 * @return
	 */
	public boolean isClosing() {
		// True for the four FIN/WAIT/ACK states and for CLOSED, which is why read and write throw
		// on a connection that was never added or has already closed.
		return getStatus() > STATUS_ESTABLISHED;
	}

	//关闭超时计时器
	private long closeTimerStart = 0;
	/**
	 * Logs the old and new status, stores the new one and then runs the side effect tied to the
	 * target state.
	 */
	public void setStatus(int status) {
		logger.logFine(LOG_TAG, //
				"Status",
				"Status", WCLogUtil.formatTCPConnectionStatus(this.status)
				+ "->" + WCLogUtil.formatTCPConnectionStatus(status));

		this.status = status;

		//进入TimeWait和LastAck状态，启动关闭计时器
		if(status == STATUS_CLIENT_TIME_WAIT || status == STATUS_SERVER_LAST_ACK) {
			logger.logFine(LOG_TAG, "CloseTimer started");
			this.closeTimerStart = System.currentTimeMillis();
		}

		//以关闭，则清除连接
		if(status == STATUS_CLOSED) {
			// Removes the connection from the state machine's lookup and notifies its listeners,
			// so the state machine must already be set at this point.
			getStateMachine().removeTCPConnection(this);
		}

		//连接状态，设置开始时间
		if(status == STATUS_ESTABLISHED) {
			// The start date is reset every time ESTABLISHED is entered.
			getStats().setStartDate(new Date());
		}
	}

	//fin计数
	private static final int MAX_FIN_COUNT = 3;
	/**
	 * Counts every FIN segment received; from the fourth FIN on (count > 3), a FIN is accepted
	 * even if the sequence checks fail.
	 */
	private int finCount = 0;

	//写锁和读锁
	private final Object writeLock = new Object();
	private final Object readLock = new Object();

	/**
	 * Windows and queue are bound to this connection here; source address and port are filled in
	 * by the caller and refreshed by the SYN in dispatch.
	 */
	public TCPConnection(long dstAddr, int dstPort) {
		recvWnd = new RCVWindow(this);
		sendWnd = new SNDWindow(this);
		sendQueue = new SNDQueue();
		stats = new TCPConnectionStatistics();

		setDstIP(dstAddr);
		setDstPort(dstPort);
	}

	public void setStateMachine(TCPStateMachine stateMachine) {
		this.stateMachine = stateMachine;
	}

	public TCPStateMachine getStateMachine() {
		return stateMachine;
	}

	public void setSrcIP(long srcIP) {
		this.srcIP = srcIP;
	}

	public long getSrcIP() {
		return srcIP;
	}

	private void setDstIP(long dstIP) {
		this.dstIP = dstIP;
	}

	public long getDstIP() {
		return dstIP;
	}

	public void setSrcPort(int srcPort) {
		this.srcPort = srcPort;
	}

	public int getSrcPort() {
		return srcPort;
	}

	private void setDstPort(int dstPort) {
		this.dstPort = dstPort;
	}

	public int getDstPort() {
		return dstPort;
	}

	public int getNextIPID() {
		return nextIPIDValue++;
	}

	/**
	 * 关闭当前连接
	 */
	public void close() {

		// Acts only once: the status goes to CLOSED first, which removes the connection from the
		// state machine, then an RST is queued and the blocked threads are woken so they see
		// isClosing and throw.
		if(getStatus() != STATUS_CLOSED) {

			setStatus(TCPConnection.STATUS_CLOSED);
			//发送Rst
			sendQueue.sendRst(0);

			//唤醒所有读写线程
			notifyReaders();
			// Writers are woken only if the send queue is flagged as paused; an unpaused writer is
			// not waiting on the lock.
			notifyWriters();
		}
	}

	/**
	 * 检查是否超时
	 */
	void checkCloseTimeout() {
		// For example, if TIME_WAIT is entered at t=10000 ms, the first check after t=15000 ms
		// closes the connection; the wait must be strictly longer than 5000 ms.
		if((getStatus() == STATUS_CLIENT_TIME_WAIT || getStatus() == STATUS_SERVER_LAST_ACK) //
				&& System.currentTimeMillis() - closeTimerStart > CLOSE_TIMEOUT) {
			logger.logFine(LOG_TAG, "CloseTimer expired, close socket");
			setStatus(TCPConnection.STATUS_CLOSED);
		}
	}

	/**
	 * 分发数据
	 * @param packet
	 */
	public void dispatch(TCPPacket packet) {
		// Every segment is counted, including resets and segments that are later ignored.
		getStats().packetReceived(packet, true);

		RCVWindow rwnd = getRecvWnd();
		SNDWindow swnd = getSendWnd();

		//--检查syn
		if(packet.isTCPSyn()) {

			//设置$SEQin
			getRecvWnd().setISN(packet.getTCPSequenceNumber() + 1);

			//设置地址
			setSrcIP(packet.getIPSourceAddress());
			// The address and ports are rewritten from the SYN itself, so a repeated SYN
			// re-initialises the receive ISN, the queue and the status.
			setDstIP(packet.getIPDestinationAddress());
			setDstPort(packet.getTCPDestinationPort());
			setSrcPort(packet.getTCPSourcePort());

			//初始化SendQueue
			sendQueue.initialize(this, getSendWnd().getMaxSegmentSize());
			// The receive window now starts at the peer's sequence + 1; the reply carries this
			// side's send ISN and acknowledges the peer's sequence + 1.
			sendQueue.sendSyn(getSendWnd().getISN(), packet.getTCPSequenceNumber() + 1);
			setStatus(STATUS_SYN_RECEIVED);
		}
		//--检查重置
		else if(packet.isTCPRst()) {
			// A reset is honoured only if its sequence is at or beyond RCV.ACKED. For example,
			// with ACKED=1000 a reset at 999 gives -1 and is only logged.
			if(getRecvWnd().getPointerDifference(RCVWindow.POINTER_ACKED, packet.getTCPSequenceNumber()) >= 0) {
				logger.logFine("Connection", "Reset detected", "TCPSocket", WCLogUtil.format(this));
				//连接重置
				close();
			} else {
				logger.logWarn("Connection", "Invalid Reset detected", "TCPSocket", WCLogUtil.format(this));
			}
		} else {

			//--1，检查Ack
			if(packet.isTCPAck()) {

				// ACK transitions: FIN_WAIT_1 goes to FIN_WAIT_2, LAST_ACK goes to CLOSED, and
				// OPENING or SYN_RECEIVED goes to ESTABLISHED and adopts the peer's window
				// (setSize ignores values outside its range).
				if(getStatus() == STATUS_CLIENT_FIN_WAIT_1) {
					setStatus(TCPConnection.STATUS_CLIENT_FIN_WAIT_2);
				} else if(getStatus() == STATUS_SERVER_LAST_ACK) {
					//FIN_ACK
					setStatus(TCPConnection.STATUS_CLOSED);
				} else if(!isClosing() //
						&& getStatus() != STATUS_ESTABLISHED) {
					//设置建立连接
					setStatus(TCPConnection.STATUS_ESTABLISHED);
					//设置SND窗口大小
					sendWnd.setSize(packet.getTCPWindowSize());
				}


				//计算与上一次的ack的差值
				int lRelAck_Diff = swnd.getPointerDifference(SNDWindow.POINTER_ACK, packet.getTCPAcknowledgementNumber());

				// Positive means new data was acknowledged. For example, with SND.ACK=5000 and an
				// ack of 5300, the pointer moves 300 and the queue is told the new absolute ack.
				if(lRelAck_Diff > 0)
				{
					//移动SND.ACK指针
					swnd.incAbsolutePointer(SNDWindow.POINTER_ACK, lRelAck_Diff);
					//更新Ack
					sendQueue.dataAcked(swnd.getAbsolutePointer(SNDWindow.POINTER_ACK));
				}

				// A duplicate ack (difference 0) still refreshes the remote window; an older ack
				// (negative) changes nothing.
				if(lRelAck_Diff >= 0)
				{
					//--更新远程窗口{
					swnd.setRemoteAvailableWindowSize(packet.getTCPWindowSize());
					//恢复暂停写
					if(sendQueue.isResendPaused()) {
						// A paused writer is woken only when the peer reports room; otherwise it
						// keeps waiting until its one-second timeout.
						if(swnd.getRealRemoteAvailableWindowSize() > 0) {
							//唤醒写线程
							notifyWriters();
						}
					}
					//}
				}
			}

			//--接收分组数据
			int iTcpLen = packet.getTCPPayloadDataLength();

			//检查是否有新数据
			if(iTcpLen > 0
					&& getStatus() == STATUS_ESTABLISHED) {

				//添加数据
				boolean needPush = false;
				// Payload starts after the IP offset plus the TCP header length in the raw packet
				// bytes; payload is accepted only while ESTABLISHED, so data arriving in a closing
				// state is dropped without an ACK.
				needPush = rwnd.addData(packet.getBytes(),
						packet.getIPOffset() + packet.getTCPHeaderLength(),
						iTcpLen,
						packet.getTCPSequenceNumber());

				//检查请求push

				needPush = needPush || packet.isTCPPsh();

				// Without a PSH flag, readers are still woken once the bytes since the last push
				// reach readBufferSize.
				if(!needPush) {
					//检查连接数据包的总大小
					needPush = rwnd.getDataSizeSinceLastPush() >= getReadBufferSize();
					if(needPush) {
						if(logger.isLoggable(Level.FINER)) {
							logger.logFiner("READ_SYNC", "Enough data received since last push", //
									new String[]{"DataSize"}, //
									new Object[]{rwnd.getDataSizeSinceLastPush()});
						}
					}
				}

				//适应push
				if(needPush) {
					//更新指针
					rwnd.setAbsolutePointer(RCVWindow.POINTER_LAST_PSH, rwnd.getAbsolutePointer(RCVWindow.POINTER_ACKED));
					if(logger.isLoggable(Level.FINER)) {
						logger.logFiner("READ_SYNC", "Data received, notify waiting threads");
					}
					//唤醒读线程
					notifyReaders();
				} else {
					//发送此包的Ack
					sendAck();
				}
			}

			//--检查fin
			if(packet.isTCPFin()) {

				// The FIN's own sequence is seq + payload length, for example 3000 + 200 = 3200.
				finCount++;

				//是否接受Fin
				boolean acceptFin = false;

				//--验证客户端Fin

				//包的Ack
				long lRelFinAck = packet.getTCPAcknowledgementNumber();
				//包的序号
				long lRelFinSeq = packet.getTCPSequenceNumber() + packet.getTCPPayloadDataLength();

				/*
				 * Fin验证：
				 * 1，ack
				 * 1.1 SNDNaxt <= finAck <= SNDNext+1
				 *
				 */
				//正规检查
				//1，检查ack

				if(swnd.getPointerDifference(SNDWindow.POINTER_NEXT, lRelFinAck) <= 1
						&& swnd.getPointerDifference(SNDWindow.POINTER_ACK, lRelFinAck) == 0) {

					//2，检查SegSeq
					if(rwnd.getPointerDifference(RCVWindow.POINTER_ACKED, lRelFinSeq) == 0) {
						//Fin接受
						acceptFin = true;
					} else{
						// Accepted only if the FIN's ack lies at most one past SND.NEXT, equals
						// SND.ACK exactly, and the FIN sequence equals RCV.ACKED, meaning every
						// earlier byte was received. For example, with SND.ACK=SND.NEXT=8000, an
						// ack of 8000 and RCV.ACKED=3200, a FIN at 3200 passes.
						logger.logInfo("TCP Socket", "FIN Refused: RCV not ready",//
								new String[]{"RelFinSeq", "RCV.DONE", "RCV.ACK"}, //
								new Object[]{lRelFinSeq, rwnd.getAbsolutePointer(RCVWindow.POINTER_DONE), //
								rwnd.getAbsolutePointer(RCVWindow.POINTER_ACKED)});
					}
				}
				else {
					logger.logInfo("TCP Socket", "FIN Refused: SND not ready",//
							new String[]{"RelFinAck", "SND.NEXT", "SND.ACK"}, //
							new Object[]{lRelFinAck, //
							swnd.getAbsolutePointer(SNDWindow.POINTER_NEXT), //
							swnd.getAbsolutePointer(SNDWindow.POINTER_ACK)});
				}

				//处理Fin
				if(acceptFin || finCount > MAX_FIN_COUNT) {

					logger.logFine(LOG_TAG, "FIN Accepted");
					logger.logFine(LOG_TAG, "FIN SND Info",//
							new String[]{"RelFinAck", "SND.NEXT", "SND.ACK"}, //
							new Object[]{lRelFinAck, //
							swnd.getAbsolutePointer(SNDWindow.POINTER_NEXT), //
							swnd.getAbsolutePointer(SNDWindow.POINTER_ACK)});
					logger.logFine(LOG_TAG, "FIN RCV Info",//
							new String[]{"RelFinSeq", "RCV.DONE", "RCV.ACK"}, //
							new Object[]{lRelFinSeq, //
							rwnd.getAbsolutePointer(RCVWindow.POINTER_DONE), //
							rwnd.getAbsolutePointer(RCVWindow.POINTER_ACKED)});
					// The FIN is acknowledged as RCV.DONE + 1, since the FIN consumes one sequence
					// number.
					sendQueue.sendAck(getRecvWnd().getAbsolutePointer(RCVWindow.POINTER_DONE) + 1);
					if(getStatus() == STATUS_ESTABLISHED) {
						setStatus(TCPConnection.STATUS_SERVER_CLOSE_WAIT);
						// A passive close goes through CLOSE_WAIT and then immediately close(),
						// which moves to CLOSED and sends an RST.
						close();
					} else if(getStatus() == STATUS_CLIENT_FIN_WAIT_2) {
						// An active close waits in TIME_WAIT until the state machine's timer calls
						// checkCloseTimeout after CLOSE_TIMEOUT.
						setStatus(TCPConnection.STATUS_CLIENT_TIME_WAIT);
					} else {
						logger.logWarn("TCP Socket", "Invalid Status on FIN, should be either CLIENT_FIN_WAIT_2 or ESTABLISHED",//
								"Status", WCLogUtil.formatTCPConnectionStatus(getStatus()));
					}
				}
			}
		}
	}

	/**
	 * 发送Ack
	 */
	private void sendAck() {
		// The acknowledgement number is the absolute RCV.ACKED pointer.
		sendQueue.sendAck(getRecvWnd().getAbsolutePointer(RCVWindow.POINTER_ACKED));
	}

	/**
	 * 唤醒暂停的写线程
	 */
	private void notifyWriters() {
		if(sendQueue.isResendPaused()) {
			if(logger.isLoggable(Level.FINER)) {
				logger.logFiner(LOG_TAG, //
						"Wakeup paused write",
						new String[]{"WindowSize", "AvailableSize", "RealRemoteAvailableSize"},//
						new Object[]{JxLogger.getIntM(getSendWnd().getSize()),//
						JxLogger.getIntM(getSendWnd().getAvailableWindowSize()), //
						JxLogger.getIntM(getSendWnd().getRealRemoteAvailableWindowSize())});
			}
			synchronized (writeLock) {
				writeLock.notifyAll();
			}
		}
	}

	/**
	 * 向对方写数据
	 * @param b
	 * @param off
	 * @param len
	 * @throws IOException
	 */
	public void write(byte[] b, int off, int len) throws IOException {

		//检查状态
		if(isClosing()) {
			throw new IOException("TCP Connection closed.");
		}

		//检查初始化是否完成
		if(!sendQueue.isInitialized()) {
			//等待初始化完成：Syn
			try {
				// The SYN from the peer may still be in flight, so one 500 ms grace period is
				// allowed before the connection is closed and the call fails.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			if(!sendQueue.isInitialized()) {
				close();
				throw new IOException("TCP Connection not initialized properly");
			}
		}

		int dataOffset = off;
		int leftSize = len;

		//实际发送大小
		int sendSize = 0;
		//实际发送大小
		int iActualSentSize = 0;
		//绝对序号
		long lAbsSeqNum;

		//最大分段大小
		SNDWindow swnd = getSendWnd();
		int maxSize = swnd.getMaxSegmentSize();

		// Each round offers at most one maximum segment size. For example, 3000 bytes with MSS
		// 1460 go out as 1460, 1460 and 80, with push only on the last piece unless the window
		// fills earlier.
		while(leftSize > 0) {

			//清除暂停标记
			sendQueue.setResendPaused(false);

			//实际发送大小为最大分段长度和剩余数据大小的最小值
			sendSize = leftSize > maxSize ? maxSize : leftSize;
			//记录发送开始序号
			lAbsSeqNum = swnd.getAbsolutePointer(SNDWindow.POINTER_NEXT);
			//保存数据至SND Buffer
			iActualSentSize = swnd.addData(b, dataOffset, sendSize);
			if(iActualSentSize > 0) {
				leftSize -= iActualSentSize;

				//最后一个包或窗口已满时添加PUSH标记
				boolean doPush = leftSize == 0 //
						|| swnd.getAvailableWindowSize() == 0;

				// The sequence passed is SND.NEXT as it was before addData, plus 1. The value 8 is
				// the PSH bit of the TCP flags byte.
				sendQueue.sendData(lAbsSeqNum + 1, iActualSentSize,
						doPush ? 8 : 0);
				// The offset advances only by bytes the window accepted, so the next round resumes
				// at the first byte not yet taken.
				dataOffset += iActualSentSize;
			}

			// A partial accept means the send buffer is full: the writer flags a pause, waits up
			// to 1 s for notifyWriters, aborts if closing, lets the queue re-check pending acks,
			// and then retries the rest.
			if(iActualSentSize < sendSize) {
				//发送暂停,SND(接收端)Buffer已满
				sendQueue.setResendPaused(true);
				if(logger.isLoggable(Level.FINE)) {
					logger.logFine(LOG_TAG, "Write Pointers",//
							new String[]{"lAbsSeqNum", "iActualSentSize"}, //
							new Object[]{lAbsSeqNum, iActualSentSize});
					logger.logFine(LOG_TAG, "Write info",//
							new String[]{"DataOffset", "DataSize", "LeftSize", "SendSize"}, //
							new Object[]{dataOffset, len, leftSize, sendSize});
					logger.logFine(LOG_TAG, "Write paused, SND Buffer full",//
							new String[]{"WindowSize", "AvailableSize", "RealRemoteAvailableSize"}, //
							new Object[]{JxLogger.getIntM(swnd.getSize()), //
							JxLogger.getIntM(swnd.getAvailableWindowSize()), //
							JxLogger.getIntM(swnd.getRealRemoteAvailableWindowSize())});
				}
				//等待唤醒
				synchronized (writeLock) {
					try {
						writeLock.wait(1000);
					} catch (InterruptedException e) {
					}
				}

				//检查状态
				if(isClosing()) {
					throw new IOException("TCP Connection closed.");
				}

				//更新Ack
				sendQueue.checkAcksPending(true, false);
				//清除无效的暂停标记
				sendQueue.setResendPaused(false);
			}
		}
	}

	/**
	 * 唤醒读线程
	 */
	private void notifyReaders() {
		synchronized (readLock) {
			readLock.notifyAll();
		}
	}

	/**
	 * 读取数据
	 * @param b
	 * @param offset
	 * @param length
	 * @return
	 * @throws IOException
	 */
	public int read(byte[] b, int offset, int length) throws IOException {

		//检查状态
		if(isClosing()) {
			throw new IOException("TCP Connection closed.");
		}

		//读取的字节数
		int totalRead = 0;

		RCVWindow window = getRecvWnd();

		// Loops until at least one byte is copied; the ACK sent on each pass reports what the
		// reader has already consumed.
		while(totalRead == 0) {

			//更新ack
			sendAck();

			//读取缓冲数据
			totalRead = window.getData(b, offset, length);

			if(totalRead == 0) {
				//没有读取到数据，等待新数据
				if(logger.isLoggable(Level.FINER)) {
					logger.logFiner("READ_SYNC", "No data, wait for data");
				}
				try {
					//休眠
					synchronized (readLock) {
						//数据或关闭可能已在检查后到达
						if(window.getAvailableDataSize() == 0 && !isClosing()) {
							readLock.wait();
						}
					}
				} catch (InterruptedException e) {
					// An interrupt is only printed; the loop then retries the read.
					e.printStackTrace();
				}

				//检查状态
				if(isClosing()) {
					// Once closing, buffered data is no longer returned; the call throws instead.
					throw new IOException("TCP Connection closed.");
				}

				if(logger.isLoggable(Level.FINER)) {
					logger.logFiner("READ_SYNC", "notified, read data");
				}
				continue;
			}

			if(logger.isLoggable(Level.FINER)) {
				logger.logFiner("READ_SYNC", "read data done", //
						new String[]{"Size"}, new Object[]{totalRead});
			}
		}
		return totalRead;
	}
}
