/*
 * Supplies one table row per TCP connection that the routing service's state machine has accepted
 * and not yet closed. Each row shows the endpoints, status, window sequence numbers and packet
 * counters as right-aligned strings. The inner TCPStateMachineWatcher, registered by
 * setTCPService, appends or removes connections in a Vector and fires a full data-changed event
 * each time. getValueAt reads live connection state on every call, so values change between
 * repaints without any event.
 */
package com.obmevel.wallcooler.ui2.service.tcprouting;

import com.obmevel.net.tcp.RCVWindow;
import com.obmevel.net.tcp.SNDWindow;
import com.obmevel.net.tcp.TCPConnection;
import com.obmevel.net.tcp.TCPConnectionStatistics;
import com.obmevel.net.tcp.TCPStateMachine;
import com.obmevel.net.tcp.TCPStateMachineListener;
import com.obmevel.util.DateTimeUtil;
import com.obmevel.util.StringFormatUtil;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.wallcooler.core.service.TCPRouting.TCPRoutingService;
import com.obmevel.wallcooler.log.WCLogUtil;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleModel;

import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class TCPSocketTableModel extends AbstractTableModel implements StyleModel {
	/**
	 * Each constant is an index into columnNames and must stay aligned with that array's order.
	 */
	public static final int TABLE_COLUMN_TIME = 0;
	public static final int TABLE_COLUMN_SRC = 1;
	public static final int TABLE_COLUMN_DST = 2;
	public static final int TABLE_COLUMN_STATUS = 3;

	public static final int TABLE_COLUMN_RCV_ISN = 4;
	public static final int TABLE_COLUMN_RCV_SEQ_NUM = 5;
	public static final int TABLE_COLUMN_SND_ISN = 6;
	public static final int TABLE_COLUMN_SND_SEQ_NUM = 7;
	public static final int TABLE_COLUMN_PENDING_ACK = 8;
	public static final int TABLE_COLUMN_PACKET_RECV = 9;
	public static final int TABLE_COLUMN_PACKET_SENT = 10;
	public static final int TABLE_COLUMN_PACKET_RECV_DUP = 11;
	public static final int TABLE_COLUMN_PACKET_SENT_DUP = 12;

	private TCPRoutingService tcpService = null;

	private String[] columnNames =
			new String[]{
					"Time",
					"Source",
					"Destination",
					"Status",
					"RCV ISN",
					"RCV SN",
					"SND ISN",
					"SND SN",
					"Pending Acks",
					"Packets Recv",
					"Packets Sent",
					"Dup Recv",
					"Dup Sent"
			};

	private DateTimeUtil dateTimeUtil = new DateTimeUtil();
	private StringFormatUtil formatUtil = new StringFormatUtil();

	/**
	 * A single watcher instance. Each setTCPService call adds it to the new service's state
	 * machine, and nothing here removes an earlier registration.
	 */
	private TCPStateMachineWatcher stateMachineWatcher = new TCPStateMachineWatcher();

	/**
	 * Vector synchronizes each add, remove and get, but a row count read earlier can still
	 * disagree with a later get; getValueAt handles that case.
	 */
	private Vector<TCPConnection> connections = new Vector<TCPConnection>();

	/**
	 * One CellStyle object is shared by every cell; getCellStyleAt sets it and returns the same
	 * instance each time.
	 */
	CellStyle cellStyle = new CellStyle();

	public void setTCPService(TCPRoutingService value) {
		tcpService = value;
		// Only connections accepted after this registration appear; value must be non-null, or
		// this line throws.
		tcpService.getTCPStateMachine().addListener(stateMachineWatcher);
	}

	public TCPRoutingService getTCPService() {
		return tcpService;
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public Class getColumnClass(int columnIdx) {
		return String.class;
	}

	public int getRowCount() {
		return connections.size();
	}

	/**
	 * Returns "" when the row is gone or the column is unknown. Example: with 5 connections,
	 * rowIdx 5 makes Vector.get throw ArrayIndexOutOfBoundsException, which is caught, so the cell
	 * shows "". Column 13 matches no branch and also shows "".
	 */
	public Object getValueAt(int rowIdx, int columnIdx) {
		String retVal = "";

		TCPConnection connection = null;
		try {
			connection = connections.get(rowIdx);
		} catch (ArrayIndexOutOfBoundsException ex) {
		}

		if (connection != null) {
			if (columnIdx == TABLE_COLUMN_TIME) {
				retVal = dateTimeUtil.formatDateTime(connection.getStats().getStartDate());
			} else if (columnIdx == TABLE_COLUMN_SRC) {
				retVal = IPAddressUtil.toString(connection.getSrcIP()) + ":" + connection.getSrcPort();
			} else if (columnIdx == TABLE_COLUMN_DST) {
				retVal = IPAddressUtil.toString(connection.getDstIP()) + ":" + connection.getDstPort();
			} else if (columnIdx == TABLE_COLUMN_STATUS) {
				retVal = WCLogUtil.formatTCPConnectionStatus(connection.getStatus());
			} else if (columnIdx == TABLE_COLUMN_RCV_ISN) {
				retVal = formatUtil.formatCount(connection.getRecvWnd().getISN());
			} else if (columnIdx == TABLE_COLUMN_RCV_SEQ_NUM) {
				// The receive sequence number shown is the receive window's absolute ACKED
				// pointer.
				retVal = formatUtil.formatCount(connection.getRecvWnd().getAbsolutePointer(RCVWindow.POINTER_ACKED));
			} else if (columnIdx == TABLE_COLUMN_SND_ISN) {
				retVal = formatUtil.formatCount(connection.getSendWnd().getISN());
			} else if (columnIdx == TABLE_COLUMN_SND_SEQ_NUM) {
				// The send sequence number shown is the send window's absolute NEXT pointer.
				retVal = formatUtil.formatCount(connection.getSendWnd().getAbsolutePointer(SNDWindow.POINTER_NEXT));
			} else if (columnIdx == TABLE_COLUMN_PENDING_ACK) {
				retVal = formatUtil.formatCount(connection.getSendQueue().getAckPendingCount());
			} else if (columnIdx == TABLE_COLUMN_PACKET_RECV) {
				retVal = formatUtil.formatCount(connection.getStats().getPacketCount(TCPConnectionStatistics.PACKET_CAPTURE));
			} else if (columnIdx == TABLE_COLUMN_PACKET_SENT) {
				retVal = formatUtil.formatCount(connection.getStats().getPacketCount(TCPConnectionStatistics.PACKET_PUBLISH));
			} else if (columnIdx == TABLE_COLUMN_PACKET_RECV_DUP) {
				retVal = formatUtil.formatCount(connection.getStats().getPacketCount(TCPConnectionStatistics.PACKET_RECAPTURE));
			} else if (columnIdx == TABLE_COLUMN_PACKET_SENT_DUP) {
				retVal = formatUtil.formatCount(connection.getStats().getPacketCount(TCPConnectionStatistics.PACKET_REPUBLISH));
			}
		}
		return retVal;
	}

	/**
	 * @see StyleModel#getCellStyleAt
	 */
	public CellStyle getCellStyleAt(int rowIdx, int columnIdx) {
		// Every cell, in every row and column, is right-aligned.
		cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
		return cellStyle;
	}

	public boolean isCellStyleOn() {
		return true;
	}

	class TCPStateMachineWatcher implements TCPStateMachineListener {
		public void onAcceptConnection(TCPStateMachine stateMachine, TCPConnection connection) {
			// Appending keeps model rows in accept order.
			connections.add(connection);
			fireTableDataChanged();
		}

		public void onCloseConnection(TCPStateMachine stateMachine, TCPConnection connection) {
			// Removes by equals. If the connection isn't listed, nothing is removed, but the
			// change event still fires.
			connections.remove(connection);
			fireTableDataChanged();
		}
	}
}
