/*
 * Shows a titled grid of TCP routing statistics for one TCPRoutingService and lets the user close
 * all incoming or all outgoing sockets. The service is supplied through setTCPService after
 * construction. updateGeneralStatus enables or disables the whole grid according to whether that
 * service is started. updateTimer refreshes every label and both buttons from the service, its
 * route and the route's statistics; with no service, or one not started, every value shows "-" and
 * both buttons are disabled. The two inner listeners act on whichever service is current at click
 * time.
 */
package com.obmevel.wallcooler.ui2.service.tcprouting;

import com.obmevel.ui.swing.JxPanelUtil;
import com.obmevel.vpn.JxRoute;
import com.obmevel.vpn.JxRouteStatistics;
import com.obmevel.wallcooler.core.service.TCPRouting.TCPRoutingService;
import com.obmevel.wallcooler.ui2.bridge.BridgeUIUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TCPRoutingServiceStatusPanel extends JPanel {
	private JPanel statsPanel;
	private JLabel capturedLabel;
	private JLabel droppedLabel;
	private JLabel publishedLabel;
	private JLabel publishFailedLabel;
	private JLabel socketsInLabel;
	private JLabel socketsOutLabel;
	private JButton closeAllIncomingButton;
	private JButton closeAllOutgoingButton;
	private JLabel statusLabel;

	/**
	 * Null until setTCPService is called. Both update methods treat null as "not started", but the
	 * button listeners call it without a check, so they rely on updateTimer having disabled the
	 * buttons whenever no started service is set.
	 */
	private TCPRoutingService tcpService;

	public TCPRoutingServiceStatusPanel() {
		super();
		// Must run before the layout and listener steps below, because it creates statsPanel and
		// both buttons; adding or wiring them earlier would meet null fields.
		initComponents();

		tcpService = null;

		// The grid fills the centre of this panel, and both stay non-opaque so the parent's
		// background shows through.
		setLayout(new BorderLayout());
		add(statsPanel, BorderLayout.CENTER);
		setOpaque(false);

		closeAllIncomingButton.addActionListener(new CloseAllIncomingActionWatcher());
		closeAllOutgoingButton.addActionListener(new CloseAllOutgoingActionWatcher());
	}

	public void setTCPService(TCPRoutingService value) {
		tcpService = value;
	}

	public TCPRoutingService getTCPService() {
		return tcpService;
	}

	/**
	 * A null service counts as not started, so the grid and its children are disabled until a
	 * started service is set.
	 */
	public void updateGeneralStatus() {
		TCPRoutingService service = getTCPService();

		boolean started = false;
		if (service != null)
			started = service.isStarted();

		JxPanelUtil.setPanelEnabled(statsPanel, started);
	}

	/**
	 * The route is looked up only when a service exists, and the statistics only when a route
	 * exists. The started branch then uses route and stats without null checks, so a started
	 * service must have a route with statistics. Example: 3 incoming and 0 outgoing sockets show
	 * "3" and "0", enable the incoming Close All button and disable the outgoing one.
	 */
	public void updateTimer() {
		TCPRoutingService service = getTCPService();

		boolean started = false;
		if (service != null)
			started = service.isStarted();

		JxRoute route = null;
		if (service != null)
			route = service.getRoute();

		JxRouteStatistics stats = null;
		if (route != null)
			stats = route.getStatistics();

		if (started) {
			// Concatenating with "" turns the numeric count into its decimal text.
			socketsInLabel.setText("" + service.getSocketCount(true));
			socketsOutLabel.setText("" + service.getSocketCount(false));

			capturedLabel.setText("" + stats.getPacketCount(JxRouteStatistics.PACKET_CAPTURE));
			publishedLabel.setText("" + stats.getPacketCount(JxRouteStatistics.PACKET_PUBLISH));
			droppedLabel.setText("" + stats.getPacketCount(JxRouteStatistics.PACKET_CAPTURE_REFUSED));
			publishFailedLabel.setText("" + stats.getPacketCount(JxRouteStatistics.PACKET_PUBLISH_ERRORS));

			// The count is read again here, so a button's state can reflect a slightly later count
			// than its label shows.
			closeAllIncomingButton.setEnabled(service.getSocketCount(true) > 0);
			closeAllOutgoingButton.setEnabled(service.getSocketCount(false) > 0);

			statusLabel.setText(BridgeUIUtil.getRouteStatus(route));
		} else {
			socketsInLabel.setText("-");
			socketsOutLabel.setText("-");

			capturedLabel.setText("-");
			publishedLabel.setText("-");
			droppedLabel.setText("-");
			publishFailedLabel.setText("-");

			closeAllIncomingButton.setEnabled(false);
			closeAllOutgoingButton.setEnabled(false);

			statusLabel.setText("(Not Started)");
		}
	}

	/**
	 * Passes true to close incoming connections. The service is read at click time, so a service
	 * swapped in later is the one acted on.
	 */
	class CloseAllIncomingActionWatcher implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			TCPRoutingService service = getTCPService();
			service.closeAllConnections(true);
		}
	}

	/**
	 * Same as the incoming watcher but passes false, for outgoing connections.
	 */
	class CloseAllOutgoingActionWatcher implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			TCPRoutingService service = getTCPService();
			service.closeAllConnections(false);
		}
	}

	/** Builds the statistics panel and its components. */
	private void initComponents() {
		statsPanel = new JPanel();
		// A 6-row by 5-column grid with 6 px horizontal and 2 px vertical gaps. Row 0 holds the
		// status, rows 1 and 2 the socket counts with their Close All buttons, row 3 a vertical
		// spacer, and rows 4 and 5 the packet counters as two label/value pairs.
		statsPanel.setLayout(new GridLayoutManager(6, 5, new Insets(0, 0, 0, 0), 6, 2, false, false));
		statsPanel.setOpaque(false);
		statsPanel.setBorder(BorderFactory.createTitledBorder("TCP Statistics"));
		capturedLabel = new JLabel();
		capturedLabel.setText("-");
		// 4 equals SwingConstants.RIGHT, so the number is right-aligned in its cell; every value
		// label below uses the same setting.
		capturedLabel.setHorizontalAlignment(4);
		statsPanel.add(capturedLabel, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_BOTH, 0, 0, null, null, null));
		final JLabel label1 = new JLabel();
		label1.setText("Status:");
		statsPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, 0, 0, null, null, null));
		statusLabel = new JLabel();
		// The placeholder text stays until the first updateTimer call replaces it.
		statusLabel.setText("Label");
		statusLabel.setHorizontalAlignment(4);
		statsPanel.add(statusLabel, new GridConstraints(0, 1, 1, 4, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_HORIZONTAL, 0, 0, null, null, null));
		final Spacer spacer1 = new Spacer();
		// The spacer in row 3 takes size policy 6 (CAN_GROW | WANT_GROW) vertically, so it absorbs
		// extra height between the socket rows and the packet rows.
		statsPanel.add(spacer1, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_VERTICAL, 1, 6, null, null, null));
		final Spacer spacer2 = new Spacer();
		// A column-2 spacer with a 20 px preferred width separates the left label/value pair from
		// the right one in the packet rows.
		statsPanel.add(spacer2, new GridConstraints(5, 2, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_HORIZONTAL, 0, 1, null, new Dimension(20, -1), null));
		final JLabel label2 = new JLabel();
		label2.setText("Sockets in:");
		statsPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, 0, 0, null, null, null));
		final JLabel label3 = new JLabel();
		label3.setText("Published:");
		statsPanel.add(label3, new GridConstraints(4, 3, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, 0, 0, null, null, null));
		final JLabel label4 = new JLabel();
		label4.setText("Captured:");
		statsPanel.add(label4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, 0, 0, null, null, null));
		publishedLabel = new JLabel();
		publishedLabel.setText("-");
		publishedLabel.setHorizontalAlignment(4);
		statsPanel.add(publishedLabel, new GridConstraints(4, 4, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_BOTH, 0, 0, null, null, null));
		final JLabel label5 = new JLabel();
		label5.setText("Dropped:");
		statsPanel.add(label5, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, 0, 0, null, null, null));
		droppedLabel = new JLabel();
		droppedLabel.setText("-");
		droppedLabel.setHorizontalAlignment(4);
		statsPanel.add(droppedLabel, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_BOTH, 0, 0, null, null, null));
		final JLabel label6 = new JLabel();
		label6.setText("Publish Failed:");
		statsPanel.add(label6, new GridConstraints(5, 3, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, 0, 0, null, null, null));
		publishFailedLabel = new JLabel();
		publishFailedLabel.setText("-");
		publishFailedLabel.setHorizontalAlignment(4);
		statsPanel.add(publishFailedLabel, new GridConstraints(5, 4, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_BOTH, 0, 0, null, null, null));
		final JLabel label7 = new JLabel();
		label7.setText("Sockets out:");
		statsPanel.add(label7, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, 0, 0, null, null, null));
		closeAllIncomingButton = new JButton();
		closeAllIncomingButton.setText("Close All");
		// The button spans columns 1–2 and its horizontal policy 3 (CAN_SHRINK | CAN_GROW) lets it
		// follow that width; the count sits to its right in columns 3–4.
		statsPanel.add(closeAllIncomingButton, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_HORIZONTAL, 3, 0, null, null, null));
		closeAllOutgoingButton = new JButton();
		closeAllOutgoingButton.setText("Close All");
		statsPanel.add(closeAllOutgoingButton, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_HORIZONTAL, 3, 0, null, null, null));
		socketsInLabel = new JLabel();
		socketsInLabel.setText("Label");
		socketsInLabel.setHorizontalAlignment(4);
		statsPanel.add(socketsInLabel, new GridConstraints(1, 3, 1, 2, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_HORIZONTAL, 0, 0, null, null, null));
		socketsOutLabel = new JLabel();
		socketsOutLabel.setText("Label");
		socketsOutLabel.setHorizontalAlignment(4);
		statsPanel.add(socketsOutLabel, new GridConstraints(2, 3, 1, 2, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_HORIZONTAL, 0, 0, null, null, null));
	}
}
