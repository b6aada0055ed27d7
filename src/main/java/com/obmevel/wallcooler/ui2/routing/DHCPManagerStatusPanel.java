/*
 * Builds a titled panel holding a sortable table of the addresses assigned by the router's DHCP
 * manager. The constructor lays out the scroll pane first. It then binds a DHCPTableModel to the
 * DHCP manager taken from the default WallCoolerManager and installs that model in the table. A
 * listener on the same manager refreshes the whole table whenever an address is assigned, released
 * or renewed. Start and stop events go to the status hook instead.
 */
package com.obmevel.wallcooler.ui2.routing;

import com.obmevel.vpn.dhcp.DHCPManager;
import com.obmevel.vpn.dhcp.DHCPManagerListener;
import com.obmevel.wallcooler.core.WallCoolerManager;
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

/**
 * Displays the status of the associated DHCP Manager.
 */
public class DHCPManagerStatusPanel extends JPanel {
  private JPanel titledPanel;
  private JScrollPane scrollPane;
  private SortableTable table;
  private DHCPTableModel tableModel;

  public DHCPManagerStatusPanel() {
    // Must run first: it creates titledPanel and scrollPane, which the rest of the constructor
    // adds and fills.
    initAddressPanel();
    table = new SortableTable();
    tableModel = new DHCPTableModel();

    setOpaque(false);
    setLayout(new BorderLayout());
    add(titledPanel, BorderLayout.CENTER);

    // The default WallCoolerManager and its IP router must already exist when this panel is built.
    DHCPManager manager = WallCoolerManager.getDefaultInstance().getIPRouter().
        getDHCPManager();
    manager.addListener(new DHCPManagerWatcher());
    tableModel.setDHCPManager(manager);
    table.setModel(tableModel);
    // The viewport takes the table's background, so any area below the last row matches the rows.
    scrollPane.getViewport().setView(table);
    scrollPane.getViewport().setBackground(table.getBackground());

    table.setShowSortOrderNumber(false);
    // Runs after setModel, so the columns it sizes already exist in the table.
    configureColumns();
    refreshStatus();
  }

  private void configureColumns() {
    SortableTable table = this.table;
    JTableUtil.initializeDefaults(table);
    // Each column is addressed by its DHCPTableModel index constant, so these constants must keep
    // matching the model's column order.
    JTableUtil.setColumnSize(table, DHCPTableModel.TABLE_COLUMN_SERVICE_ID, 80, true);
    JTableUtil.setColumnSize(table, DHCPTableModel.TABLE_COLUMN_IP_ADDRESS, 100, true);
    JTableUtil.setColumnSize(table, DHCPTableModel.TABLE_COLUMN_SUBNET_MASK, 100, true);
    JTableUtil.setColumnSize(table, DHCPTableModel.TABLE_COLUMN_CREATED, 110, true);
    JTableUtil.setColumnSize(table, DHCPTableModel.TABLE_COLUMN_LEASE_TIME, 100, true);
    JTableUtil.setColumnSize(table, DHCPTableModel.TABLE_COLUMN_LEASE_EXPIRY, 110, true);
  }

  /**
   * Hook for refreshing the display status of this panel; currently does nothing.
   */
  private void refreshStatus() {
  }

  /**
   * Creates the address panel.
   */
  private void initAddressPanel() {
    JPanel mainPanel = new JPanel();
    titledPanel = mainPanel;
    mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), 2, 2, false, false));
    mainPanel.setOpaque(false);
    mainPanel.setBorder(BorderFactory.createTitledBorder("Assigned Addresses"));

    {
      JScrollPane pane = new JScrollPane();
      this.scrollPane = pane;
      // One cell at row 0, column 0 that fills and can grow both ways, with a preferred height of
      // 100 and its width left to the layout.
      mainPanel.add(pane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(-1, 100), null));
    }
  }

  class DHCPManagerWatcher
      implements DHCPManagerListener {
    public void onDHCPManagerStarted(DHCPManager manager) {
      refreshStatus();
    }

    public void onDHCPManagerStopped(DHCPManager manager) {
      refreshStatus();
    }

    public void onDHCPAddressAssigned(DHCPManager manager, long addressId) {
      tableModel.fireTableDataChanged();
    }

    public void onDHCPAddressReleased(DHCPManager manager, long addressId) {
      tableModel.fireTableDataChanged();
    }

    public void onDHCPAddressRenewed(DHCPManager manager, long addressId) {
      tableModel.fireTableDataChanged();
    }
  }
}
