package com.obmevel.net.tcp;

import com.obmevel.util.log.JxLogger;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.util.Vector;

import net.sourceforge.jpcap.net.TCPPacket;

/**
 * Utility class that handles acks to be acknowledged by the far end and monitors resend in case
 * they are not.<br />
 * <br />
 * Sent data, SYN, FIN and RST packets have to be acknowledged by the far end. <br />
 * For that reason these types of packets are placed in a "pending acks queue" which is checked<br />
 * to monitor timeout. <br />
 * Packets are resent once timeout is elapsed and eventually the connection is torn down if <br />
 * no response is received within \"MAX_RESEND_DELAY\".<br />
 * Also responsible to handle the sliding window condition: data cannot be sent if the far end <br />
 * advertised window is too small. <br />
 * <br />
 */
public class SNDQueue {

  private final JxLogger logger = new JxLogger(this);

  public static final int NO_ACK = 0;

  /**
   * Number of milliseconds between each resend in case of no ack from the far end.
   */
  public static final long ACK_RESEND_TIMEOUT = 500;

  /**
   * Number of milliseconds to wait for an ack before closing a connection.
   */
  public static final long MAX_RESEND_DELAY = 1000 * 60 * 8; // 8 minutes

  /**
   * Connection this queue belongs to.
   */
  private TCPConnection connection = null;

  /**
   * Sequential number to be used as IPID field.
   */
  private static int ipIdCounter = -1;

  /**
   * Lock used for IPID orchestration.
   */
  private static final Object ipIdLock = new Object();

  /**
   * Temporary flag, one can enable disable resend.
   */
  private boolean resendPaused = false;

  /**
   * Set by a forced check so that the next regular check is skipped.
   */
  private boolean resendFlag = false;

  /**
   * Is is essential not to allow two checks of resend queue at the same time.
   */
  private final Object checkLock = new Object();

  /**
   * Used as a template for packets to be sent.
   */
  private TCPPacket templatePacket = null;

  /**
   * Used to synchronize access to transmit method.
   */
  private final Object sendLock = new Object();

  /**
   * Used to store packets waiting for an ack before being considered lost and resent.
   */
  private final Vector<SNDPacketDescriptor> pendingAcks = new Vector<>();

  /**
   * Used to synchronize access to the pending queue.
   */
  private final Object pendingLock = new Object();

  /**
   * Returns the next sequential number to be used as IPID field, starting from a random value
   * and restarting from a random value once it grows too large.
   */
  private static int nextIPID() {
    synchronized (ipIdLock) {
      // Restart below 10,000,000 on first use or past 2,000,000,000, so the increment never
      // overflows int. The counter is static and shared by every queue.
      if (ipIdCounter == -1 || ipIdCounter > 2000000000) {
        ipIdCounter = (int) (Math.random() * 10000000);
      }
      return ++ipIdCounter;
    }
  }

  /**
   * Initialize queue, pick connection information to be used when creating packets to send
   * (addresses and ports).
   */
  public void initialize(TCPConnection connection, int maxSegment) {
    this.connection = connection;
    // The template buffer is reused for every packet, with 1000 bytes of headroom over the segment
    // size. For example, 1460 gives 54 + 2460 = 2514 bytes.
    this.templatePacket = createPacket(maxSegment + 1000);
  }

  /**
   * if connection is not null send mechanism has been initialized
   */
  public boolean isInitialized() {
    return getTCPConnection() != null;
  }

  /**
   * @return Returns the numOfAcksPending.
   */
  public int getAckPendingCount() {
    return pendingCount();
  }

  /**
   * Gets connection to be used to send data.
   */
  public TCPConnection getTCPConnection() {
    return this.connection;
  }

  /**
   * Utility method to send a SYN packet, depending on ACK parameter SYN or SYN-ACK will be sent.
   *
   * @param seqNumber Sequence number to be used.
   * @param ack Ack number to be used.
   */
  public void sendSyn(long seqNumber, long ack) {
    SNDPacketDescriptor packet = new SNDPacketDescriptor();
    packet.setDataSize(0);
    packet.setFlags(2); // SYN
    // A positive ack selects SYN-ACK. With 0 a plain SYN is sent, and transmit still fills in an
    // ack number.
    if (ack > 0) {
      packet.setFlags(18); // SYN | ACK
    }
    packet.setAckNumber(ack);
    packet.setSeqNumber(seqNumber);
    sendDescriptor(packet, true);
  }

  /**
   * Utility method to send a FIN or FIN-ACK
   *
   * @param ack Ack number to be used.
   */
  public void sendFin(long ack) {
    TCPConnection tcpConn = getTCPConnection();
    if (tcpConn != null) {
      SNDPacketDescriptor packet = new SNDPacketDescriptor();
      packet.setDataSize(0);
      packet.setFlags(1); // FIN
      if (ack > 0) {
        packet.setFlags(17); // FIN | ACK
      }
      packet.setAckNumber(ack);
      // Sequence numbers run one above the send window's absolute pointers, because transmit reads
      // data at seqNumber - 1. So a next pointer of 100 gives sequence 101.
      packet.setSeqNumber(tcpConn.getSendWnd().getAbsolutePointer(SNDWindow.POINTER_NEXT) + 1);
      sendDescriptor(packet, true);
    }
  }

  /**
   * Utility method to send a RST-ACK or RST.
   *
   * @param ack Ack number to be used.
   */
  public void sendRst(long ack) {
    TCPConnection tcpConn = getTCPConnection();
    if (tcpConn != null) {
      SNDPacketDescriptor packet = new SNDPacketDescriptor();
      packet.setDataSize(0);
      packet.setFlags(4); // RST
      if (ack > 0) {
        packet.setFlags(20); // RST | ACK
      }
      packet.setAckNumber(ack);
      packet.setSeqNumber(tcpConn.getSendWnd().getAbsolutePointer(SNDWindow.POINTER_NEXT) + 1);
      sendDescriptor(packet, true);
    }
  }

  /**
   * Sends an ack for the ack number passed.
   *
   * @param ack Ack number to be sent to far end.
   */
  public void sendAck(long ack) {
    TCPConnection tcpConn = getTCPConnection();
    if (tcpConn != null) {
      SNDPacketDescriptor packet = new SNDPacketDescriptor();
      packet.setSeqNumber(tcpConn.getSendWnd().getAbsolutePointer(SNDWindow.POINTER_NEXT) + 1);
      packet.setFlags(16); // ACK
      packet.setDataSize(0);
      packet.setAckNumber(ack);
      // Plain acks are never queued, so they are never resent.
      sendDescriptor(packet, false);
    }
  }

  /**
   * Send data to far end.
   *
   * @param seqNumber Sequence number to be used along with data.
   * @param size Size of data to be taken from send buffer.
   * @param flags Flags to be set along with data (e.g. PSH).
   *
   * @see TCPPacket
   */
  public void sendData(long seqNumber, int size, int flags) {
    SNDPacketDescriptor descriptor = new SNDPacketDescriptor();
    descriptor.setDataSize(size);
    descriptor.setFlags(flags);
    descriptor.setSeqNumber(seqNumber);
    sendDescriptor(descriptor, true);
  }

  /**
   * Checks if a specific piece of data was acked by the far end.
   *
   * @param ack Acknowledge number to be evaluated
   */
  public void dataAcked(long ack) {
    synchronized (pendingLock) {
      for (int i = 0; i < pendingAcks.size(); i++) {
        SNDPacketDescriptor descriptor = pendingAcks.elementAt(i);
        // Acks are cumulative, so every descriptor ending at or before ack is dropped. For
        // example, seq 101 with size 50 ends at 151, and an ack of 151 removes it.
        if (descriptor.getSeqNumber() + descriptor.getDataSize() <= ack) {
          // a valid ack has been received, packet has been successfully sent
          pendingAcks.removeElement(descriptor);
          // Removal shifts later elements down, so stay on this index.
          i--;
        }
      }
    }
  }

  /**
   * @param resendPaused The resendPaused to set.
   */
  void setResendPaused(boolean resendPaused) {
    this.resendPaused = resendPaused;
  }

  /**
   * @return Returns the resendPaused.
   */
  boolean isResendPaused() {
    return resendPaused;
  }

  /**
   * Check if some pending ack has been waiting for a long time and need to be resent.
   *
   * @param honorPause When true, the pause flag and the remote window size are ignored and the
   *            next regular check is skipped; true when called after pushing a packet to the far
   *            end.
   * @param forceResend When true, only packets never sent before are transmitted.
   */
  public void checkAcksPending(boolean honorPause, boolean forceResend) {
    // This quick count is read without pendingLock and is checked again below.
    if (pendingCount() == 0) {
      return;
    }

    synchronized (checkLock) {
      SNDWindow sendWnd = this.getTCPConnection().getSendWnd();

      if (getTCPConnection().getStatus() == TCPConnection.STATUS_CLOSED) {
        return;
      }

      if (!honorPause && isResendPaused()) {
        return;
      }

      // A regular check needs more than one maximum segment of remote window left. A forced check
      // ignores this.
      if (!honorPause && sendWnd.getRealRemoteAvailableWindowSize() <= sendWnd.getMaxSegmentSize()) {
        // cannot send at all
        return;
      }

      if (!honorPause && resendFlag) {
        // cannot resend every time
        resendFlag = false;
        return;
      }

      // Every forced check re-arms the flag, so the next regular check is skipped once.
      if (honorPause) {
        // skip the next regular check
        resendFlag = true;
      }

      if (pendingCount() > 0) {
        Vector toBeSent = null;

        synchronized (pendingLock) {

          long now = System.currentTimeMillis();
          // The size is read under pendingLock, so addPending and dataAcked cannot change the
          // queue during this loop.
          int len = pendingCount();
          for (int i = 0; i < len; i++) {
            SNDPacketDescriptor descriptor = pendingAcks.elementAt(i);

            // Skip a descriptor that has been sent before if only new packets are wanted, or if
            // its last send is within ACK_RESEND_TIMEOUT. For example, with a last send at 1000
            // ms, it is skipped at 1400 ms and resent at 1501 ms.
            if (descriptor.getSendCount() != 0 && (forceResend
                || (now - descriptor.getLastSendTime() <= ACK_RESEND_TIMEOUT))) {

              // already sent and either still within timeout or only new packets wanted
              continue;
            }

            // Close only when both limits are exceeded: more than 20 sends, and more than 8
            // minutes (480000 ms) between the first and last send.
            if ((descriptor.getSendCount() > 20) &&
                ((descriptor.getLastSendTime()) - (descriptor.getFirstSendTime()) > MAX_RESEND_DELAY)) {

              // this pending is too old, close the connection
              logger.logWarn("Check Pending Acks", "Nack Packet too old, close connection",
                  "Packet", WCLogUtil.format(descriptor));
              logger.logWarn("Check Pending Acks", "Nack Packet too old: Data",
                  new String[] {"QueueSize", "AckPointer", "RemoteAvailSize"},
                  new Object[] {
                      new Integer(len),
                      new Long(sendWnd.getAbsolutePointer(SNDWindow.POINTER_ACK)),
                      new Integer(sendWnd.getRemoteAvailableWindowSize())
                  });

              getTCPConnection().close();
              // stop scanning the queue
              break;
            }

            if (descriptor.getDataSize() == 0 || isInWindow(descriptor)) {
              // send data only if it can be sent (window)
              if (toBeSent == null) {
                toBeSent = new Vector();
              }
              toBeSent.addElement(descriptor);
            }
          }
        }

        // now queue is unlocked, we can send the data

        if (toBeSent != null) {
          for (int i = 0; i < toBeSent.size(); i++) {
            SNDPacketDescriptor descriptor = (SNDPacketDescriptor) toBeSent.elementAt(i);
            // Sent outside pendingLock, so acks can be processed while packets go out.
            transmit(descriptor);

            // The send count has just been incremented, so a value above 1 means this send was a
            // resend.
            if (descriptor.getSendCount() > 1) {
              // retrasmission
              getTCPConnection().getStats().packetDuplicate(false);
            }
          }
        }
      }
    }
  }

  /**
   * Checks if a descriptor holds data that falls into the available remote window. If it does it
   * can be sent to the far end, otherwise it has to be queued.
   *
   * @param descriptor Descriptor to check for window.
   */
  private boolean isInWindow(SNDPacketDescriptor descriptor) {
    if (descriptor.getDataSize() == 0) {
      return true;
    }

    SNDWindow sndWnd = getTCPConnection().getSendWnd();
    long nextWndPointer = sndWnd.getAbsolutePointer(SNDWindow.POINTER_ACK);
    long availableWindow = sndWnd.getRemoteAvailableWindowSize();

    // The data end must not pass the acked pointer plus the advertised window. For example, 1401 +
    // 100 = 1501 > 1000 + 500 = 1500, so it is not in the window.
    if (descriptor.getSeqNumber() + descriptor.getDataSize() <= nextWndPointer + availableWindow) {
      // within available data window, good
      return true;
    } else {
      return false;
    }
  }

  /**
   * Sends a packet described by the descriptor; buffered packets are also queued to wait for an
   * ack from the far end.
   *
   * @param packet Descriptor of the packet to be sent.
   * @param buffering Whether the packet has to be acked by the far end.
   */
  private void sendDescriptor(SNDPacketDescriptor packet, boolean buffering) {
    packet.setIPID(getTCPConnection().getNextIPID());
    if (buffering) {
      // A buffered packet is transmitted now only if the remaining remote window can take all of
      // its data. Otherwise it is just queued.
      if (getTCPConnection().getSendWnd().getRealRemoteAvailableWindowSize() >= packet
          .getDataSize()) {
        // Before this packet goes out, a forced check sends the queued packets that were never
        // sent, so they leave first. It also makes the next regular check be skipped.
        checkAcksPending(true, true);
        transmit(packet);
      }
    } else {
      transmit(packet);
    }

    if (buffering) {
      // The packet is queued only after it is transmitted, so the forced check above cannot pick
      // it up and send it twice. If the window blocked it, a later check sends it once isInWindow
      // allows.
      addPending(packet);
    }
  }

  /**
   * Builds a packet from the descriptor using the template packet and sends it; the connection
   * is closed if sending fails.
   *
   * @param descriptor Descriptor of the packet to be sent.
   */
  private void transmit(SNDPacketDescriptor descriptor) {
    boolean transmitOk = false;
    int sendStatus = 0;

    // the template packet is shared, so packet building is serialized
    synchronized (sendLock) {
      TCPPacket packet = templatePacket;
      SNDWindow sendWnd = getTCPConnection().getSendWnd();

      int dataSize = descriptor.getDataSize();
      long seqNumber = descriptor.getSeqNumber();

      packet.setTCPSequenceNumber(TCPSlidingWindow.computeRelativePointer(seqNumber));
      packet.setIPId(nextIPID());

      int flags = descriptor.getFlags();
      boolean isSyn = (flags & 2) != 0; // SYN
      if (isSyn) {
        // room for the MSS option
        packet.setTCPHeaderLength(24);
        packet.setOptionMSS(sendWnd.getMaxSegmentSize());
      } else {
        packet.setTCPHeaderLength(20);
      }

      packet.setTCPWindowSize(getTCPConnection().getRecvWnd().getAvailableWindowSize());
      // 20 bytes of IP header, then the TCP header and data. For example, 20 + 20 + 1000 = 1040.
      packet.setIPTotalLength(20 + packet.getTCPHeaderLength()
          + dataSize);
      // ACK, except on a SYN, FIN or RST whose sender chose without it
      packet.setTCPAllFlags((flags & 0x07) != 0 ? flags : flags | 0x10);

      long ackNumber = descriptor.getAckNumber();
      // An ack number of 0 means the current receive window's acked pointer is used at send time.
      // Resends therefore carry a fresh ack.
      if (ackNumber == 0) {
        ackNumber = getTCPConnection().getRecvWnd().getAbsolutePointer(RCVWindow.POINTER_ACKED);
      }
      packet.setTCPAcknowledgementNumber(TCPSlidingWindow
          .computeRelativePointer(ackNumber));

      if (dataSize > 0) {
        // it is data, copy it into the packet
        sendWnd.readFromBuffer(packet.getBytes(), packet.getTCPOffset(), seqNumber - 1, dataSize);
      }

      sendStatus = getTCPConnection().getStateMachine().getIPRoute().sendPacket(packet);
      // Only status 0 counts as sent. The send count grows only on success.
      transmitOk = (sendStatus == 0);
      if (transmitOk) {
        descriptor.incSendCount();
        getTCPConnection().getStats().packetSent(packet, true);
      } else {
        logger.logWarn("Packet", "Publish failed, close connection",
            new String[] {"Status", "Packet"},
            new Object[] {
                new Integer(sendStatus),
                WCLogUtil.format(packet)
            });
      }
    }

    if (!transmitOk) {
      // The connection is closed after sendLock is released.
      getTCPConnection().close();
    }
  }

  /**
   * Create an empty packet.
   *
   * @param payloadSize Payload size to be used (Ethernet header is 14 bytes, IP and TCP headers
   *            20 bytes each, TCP options are ignored)
   *
   * @return Packet initialized for this connection, i.e. addresses and ports.
   */
  private TCPPacket createPacket(int payloadSize) {
    TCPConnection conn = getTCPConnection();
    // 54 = 14 Ethernet + 20 IP + 20 TCP header bytes.
    TCPPacket packet = new TCPPacket(14, new byte[54 + payloadSize]);
    packet.setEthernetProtocol(2048); // IP
    // Addresses and ports are swapped: the connection's source becomes the destination of every
    // packet sent from here.
    packet.setIPDestinationAddress(conn.getSrcIP());
    packet.setIPFragmentFlags(4);
    packet.setIPFragmentOffset(0);
    packet.setIPHeaderLength(20);
    packet.setIPId(0);
    // Protocol 6 is TCP.
    packet.setIPProtocol(6);
    packet.setIPSourceAddress(conn.getDstIP());
    packet.setIPTimeToLive(128);
    packet.setIPTypeOfService(0);
    packet.setIPVersion(4);
    packet.setTCPDestinationPort(conn.getSrcPort());
    packet.setTCPSourcePort(conn.getDstPort());
    packet.setTCPECNFlags(0);
    packet.setTCPUrgentPointer(0);
    packet.setTCPWindowSize(0xfff4); // 65524
    packet.setTCPHeaderLength(20);

    return packet;
  }

  /**
   * Append a packet to the pending acks queue.
   *
   * @see #pendingAcks
   */
  private void addPending(SNDPacketDescriptor descriptor) {
    synchronized (pendingLock) {
      pendingAcks.addElement(descriptor);
    }
  }

  /**
   * Checks how many packets are expected to be acked from the far end (and eventually resent).
   */
  private int pendingCount() {
    return pendingAcks.size();
  }

}
