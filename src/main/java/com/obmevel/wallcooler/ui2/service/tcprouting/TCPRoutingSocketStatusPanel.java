/*
 * Displays the connections held by a TCPSocketTableModel in a sortable table inside a titled
 * scroll pane. setTCPService hands the service to the model, which then adds and removes rows
 * itself from state-machine callbacks. updateTimer only signals existing rows as changed so their
 * live counters repaint. updateGeneralStatus does nothing.
 */
package com.obmevel.wallcooler.ui2.service.tcprouting;

import com.obmevel.wallcooler.core.service.TCPRouting.TCPRoutingService;
import com.obmevel.wallcooler.ui2.jide.StripeSortableTableModel;
import com.obmevel.wallcooler.util.JTableUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.jidesoft.grid.SortableTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TCPRoutingSocketStatusPanel extends JPanel {
	private JPanel socketsPanel;
	private JScrollPane scrollPane;

	private SortableTable table;
	private TCPSocketTableModel tableModel;

	private TCPRoutingService tcpService;

	public TCPRoutingSocketStatusPanel() {
		super();
		// Creates socketsPanel and scrollPane, which the steps below need before they can set the
		// viewport view.
		initComponents();

		table = new SortableTable();
		tableModel = new TCPSocketTableModel();
		tcpService = null;

		setLayout(new BorderLayout());
		add(socketsPanel, BorderLayout.CENTER);
		setOpaque(false);

		scrollPane.getViewport().setView(table);

		// The table gets the model through a StripeSortableTableModel wrapper, not directly.
		table.setModel(new StripeSortableTableModel(tableModel));
		// Matching the viewport to the table background keeps the empty area below the last row
		// the same colour as the rows.
		scrollPane.getViewport().setBackground(table.getBackground());

		// Runs after setModel, so the column indexes sized there already exist.
		configureTable();
	}

	public void setTCPService(TCPRoutingService value) {
		tcpService = value;
		// The model registers its listener on this service's state machine, so value must not be
		// null.
		tableModel.setTCPService(value);
	}

	public TCPRoutingService getTCPService() {
		return tcpService;
	}

	/**
	 * Sizes columns 0 to 10 only; the model defines 13 columns, so columns 11 and 12 keep their
	 * default sizes.
	 */
	private void configureTable() {
		SortableTable table = this.table;
		JTableUtil.initializeDefaults(table);

		JTableUtil.setColumnSize(table, 0, 100, true);
		JTableUtil.setColumnSize(table, 1, 100, true);
		JTableUtil.setColumnSize(table, 2, 100, true);
		JTableUtil.setColumnSize(table, 3, 100, true);
		JTableUtil.setColumnSize(table, 4, 80, true);
		JTableUtil.setColumnSize(table, 5, 80, true);
		JTableUtil.setColumnSize(table, 6, 80, true);
		JTableUtil.setColumnSize(table, 7, 80, true);
		JTableUtil.setColumnSize(table, 8, 80, true);
		JTableUtil.setColumnSize(table, 9, 80, true);
		JTableUtil.setColumnSize(table, 10, 80, true);
	}

	public void updateGeneralStatus() {
		// Does nothing
	}

	public void updateTimer() {
		// The row count is unchanged; rows are added and removed by the model's own data-changed
		// events.
		tableModel.fireTableRowsUpdated(0, table.getRowCount());
	}

	/** Builds the sockets panel and its scroll pane. */
	private void initComponents() {
		socketsPanel = new JPanel();
		socketsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
		socketsPanel.setOpaque(false);
		socketsPanel.setBorder(BorderFactory.createTitledBorder("Accepted Sockets"));
		scrollPane = new JScrollPane();
		socketsPanel.add(scrollPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(-1, 100), null));
	}
}
