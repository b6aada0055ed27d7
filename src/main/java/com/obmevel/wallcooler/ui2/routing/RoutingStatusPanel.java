/*
 * Shows the IP router's current adapter, its route table and two views of its ARP table, each in a
 * sortable, striped table. buildComponents creates the label and scroll panes. The constructor
 * then makes each table and model and binds the model to data taken from the router of
 * WallCoolerManager's default instance. It puts the table in its scroll pane, wraps the model and
 * sets column widths, so this order must be kept. A router listener keeps the adapter label
 * current, while the tables are redrawn only when updateTimer is called.
 */
package com.obmevel.wallcooler.ui2.routing;

import com.obmevel.util.thread.JxTimerListener;
import com.obmevel.vpn.JxIPRouter;
import com.obmevel.vpn.JxIPRouterListener;
import com.obmevel.vpn.JxRouteTable;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.ui2.jide.StripeSortableTableModel;
import com.obmevel.wallcooler.util.JTableUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.jidesoft.grid.SortableTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.ateb.xjpcap.NetworkAdapter;

public class RoutingStatusPanel extends JPanel {
  private JPanel contentPanel;
  private JLabel adapterLabel;
  private JScrollPane routeTableScroll;
  private SortableTable routeTable;
  /**
   * Each model is wrapped in a StripeSortableTableModel before being set on its table, so the
   * table's own model is that wrapper, not this field.
   */
  private RouteTableModel routeTableModel;
  private JScrollPane arpTableScroll;
  private SortableTable arpTable;
  private ARPTableModel arpTableModel;
  private JScrollPane arpInternalTableScroll;
  private SortableTable arpInternalTable;
  /**
   * Bound to the same ARP table as arpTableModel, but shown through its own two-column table.
   */
  private ARPInternalTableModel arpInternalTableModel;


  /**
   * Creates a new RoutingStatusPanel
   */
  public RoutingStatusPanel() {
    // Build the GUI.
    buildComponents();

    // Create the route table and model.
    routeTable = new SortableTable();
    // Models are created here, and only bound to router data further down, after the panel layout
    // is in place.
    routeTableModel = new RouteTableModel();

    // Create the arp table and model.
    arpTable = new SortableTable();
    arpTableModel = new ARPTableModel();

    // Create the internal arp table and model.
    arpInternalTable = new SortableTable();
    arpInternalTableModel = new ARPInternalTableModel();

    // Not opaque, so the container's background shows around the titled sections.
    setOpaque(false);
    setLayout(new BorderLayout());
    add(contentPanel, BorderLayout.CENTER);

    // Load the routes.
    JxRouteTable routes = WallCoolerManager.getDefaultInstance().getIPRouter().getRouteTable();
    routeTableModel.setRouteTable(routes);

    // Set table.
    routeTableScroll.getViewport().setView(routeTable);
    // configureRouteTable addresses columns by index, so it runs only after the wrapped model has
    // been set.
    routeTable.setModel(new StripeSortableTableModel(routeTableModel));
    // Paints the viewport area below the last row in the table's own colour.
    routeTableScroll.getViewport().setBackground(routeTable.getBackground());
    configureRouteTable();

    // Load the arp tables.
    arpTableModel.setARPTable(WallCoolerManager.getDefaultInstance().getIPRouter().getARPTable());

    // Set table.
    arpTableScroll.getViewport().setView(arpTable);
    // Same sequence as the route table: view, wrapped model, viewport colour, then column sizes.
    arpTable.setModel(new StripeSortableTableModel(arpTableModel));
    arpTableScroll.getViewport().setBackground(arpTable.getBackground());
    configureArpTable();

    // Load the arp tables.
    arpInternalTableModel.setARPTable(WallCoolerManager.getDefaultInstance().getIPRouter().getARPTable());

    // Set table.
    arpInternalTableScroll.getViewport().setView(arpInternalTable);
    // Reads the same ARP table object from the router as the table above, fetched again.
    arpInternalTable.setModel(new StripeSortableTableModel(arpInternalTableModel));
    arpInternalTableScroll.getViewport().setBackground(arpInternalTable.getBackground());
    configureArpInternalTable();

    // Listen for router updates.
    WallCoolerManager.getDefaultInstance().getIPRouter().addRouterListener(new IPRouterWatcher());
    // Sets the label once now, replacing the placeholder text Label, because the listener reacts
    // only to later changes.
    updateAdapterLabel();
  }


  /**
   * initializeDefaults runs first, then the six route columns get sizes from 60 to 200 on top of
   * those defaults.
   */
  private void configureRouteTable() {
    final SortableTable table = routeTable;
    JTableUtil.initializeDefaults(table);

    JTableUtil.setColumnSize(table, 0, 60, true);
    JTableUtil.setColumnSize(table, 1, 80, true);
    JTableUtil.setColumnSize(table, 2, 100, true);
    JTableUtil.setColumnSize(table, 3, 70, true);
    JTableUtil.setColumnSize(table, 4, 70, true);
    JTableUtil.setColumnSize(table, 5, 200, true);
  }


  /**
   * Three ARP columns, sized 100, 100 and 120 after the shared defaults.
   */
  private void configureArpTable() {
    final SortableTable table = arpTable;
    JTableUtil.initializeDefaults(table);

    JTableUtil.setColumnSize(table, 0, 100, true);
    JTableUtil.setColumnSize(table, 1, 100, true);
    JTableUtil.setColumnSize(table, 2, 120, true);
  }


  /**
   * Two internal ARP columns, each sized 120.
   */
  private void configureArpInternalTable() {
    final SortableTable table = arpInternalTable;
    JTableUtil.initializeDefaults(table);

    JTableUtil.setColumnSize(table, 0, 120, true);
    JTableUtil.setColumnSize(table, 1, 120, true);
  }



  /**
   * Shows None when the router has no adapter, otherwise the adapter's description.
   */
  private void updateAdapterLabel() {
    JxIPRouter ipRouter = WallCoolerManager.getDefaultInstance().getIPRouter();

    adapterLabel.setText(ipRouter.getNetworkAdapter() == null ? "None" : ipRouter.getNetworkAdapter().getDescription());
  }


  /**
   * Makes the ARP and route tables re-read their rows by firing row-update events from row 0, with
   * the end taken from each table's visible row count. Only these two models are notified.
   */
  public void updateTimer() {
    arpTableModel.fireTableRowsUpdated(0, arpTable.getRowCount());
    routeTableModel.fireTableRowsUpdated(0, routeTable.getRowCount());
  }

  /**
   * Builds the form components.
   */
  private void buildComponents() {
    contentPanel = new JPanel();
    // Three rows by two equally wide columns. General spans row 0, the two ARP sections share row
    // 1, and the route table spans row 2.
    contentPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), 2, 2, true, false));
    contentPanel.setOpaque(false);
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), 6, 2, false, false));
    panel1.setOpaque(false);
    // Spans both columns, with a fixed horizontal policy, a minimum width of 140 and a preferred
    // width of 160.
    contentPanel.add(panel1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(140, -1), new Dimension(160, -1), null));
    panel1.setBorder(BorderFactory.createTitledBorder("General"));
    adapterLabel = new JLabel();
    adapterLabel.setText("Label");
    panel1.add(adapterLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), 2, 2, false, false));
    panel2.setOpaque(false);
    contentPanel.add(panel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel2.setBorder(BorderFactory.createTitledBorder("Address Resolution Table"));
    arpTableScroll = new JScrollPane();
    // Preferred height 120; the route table's scroll pane asks for 200 and is the only one that
    // also wants to grow vertically.
    panel2.add(arpTableScroll, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(-1, 120), null));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), 2, 2, false, false));
    panel3.setOpaque(false);
    contentPanel.add(panel3, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel3.setBorder(BorderFactory.createTitledBorder("Route Table"));
    routeTableScroll = new JScrollPane();
    panel3.add(routeTableScroll, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(-1, 200), null));
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), 2, 2, false, false));
    panel4.setOpaque(false);
    // Row 1, column 1, beside the ARP section, with the same policies and the same preferred
    // height of 120.
    contentPanel.add(panel4, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel4.setBorder(BorderFactory.createTitledBorder("ARP Internal Networks"));
    arpInternalTableScroll = new JScrollPane();
    panel4.add(arpInternalTableScroll, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(-1, 120), null));
  }


  class IPRouterWatcher implements JxIPRouterListener {
    /**
     * Status and adapter changes both re-read the adapter description; info and adapter-list
     * events are ignored.
     */
    public void onRouterStatusChanged(JxIPRouter source, int oldStatus, int newStatus) {
      updateAdapterLabel();
    }


    public void onRouterInfo(JxIPRouter source, int code, String message) {
    }


    public void onRouterNetworkAdapterChanged(JxIPRouter source, NetworkAdapter newNetworkAdapter) {
      updateAdapterLabel();
    }


    public void onRouterNetworkAdapterListChanged(JxIPRouter source) {
    }

  }


  /**
   * Calls updateTimer on each tick of a timer it is registered with.
   */
  class TimerWatcher implements JxTimerListener {
    public void onTimer() {
      updateTimer();
    }
  }

}
