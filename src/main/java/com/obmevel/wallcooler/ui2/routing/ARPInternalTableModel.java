/*
 * Shows the internal networks of an address resolution table as a two-column Swing table of
 * network address and netmask strings. The model keeps no rows of its own. Every row count and
 * cell read goes back to the table's internal network list, so setARPTable must be called before
 * the model is used. Once it is set, the model listens to the table and refreshes the whole table
 * when an internal network is added or removed. It ignores mapping entry events.
 */
package com.obmevel.wallcooler.ui2.routing;

import com.obmevel.net.JxNetwork;
import com.obmevel.vpn.JxAddressResolutionTable;
import com.obmevel.vpn.JxAddressResolutionTableListener;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Provides a list of internal networks corresponding to the list of
 * internal IP address mapping entries in a JxAddressResolutionTable.
 */
public class ARPInternalTableModel
    extends AbstractTableModel
    implements JxAddressResolutionTableListener {
  /**
   * The internal network IP address column.
   */
  public static final int TABLE_COLUMN_IP = 0;
  /**
   * The internal network mask column (for a network, not a single host).
   */
  public static final int TABLE_COLUMN_MASK = 1;

  /**
   * The address resolution table to read entries from.
   */
  private JxAddressResolutionTable arpTable = null;

  /**
   * Header text, indexed by the TABLE_COLUMN constants; its length sets the column count.
   */
  private String columnNames[] = {
      "IP", "Mask"};

  public ARPInternalTableModel() {
  }

  /**
   * table must not be null, since this model is added to it as a listener right away.
   */
  public void setARPTable(JxAddressResolutionTable table) {
    arpTable = table;
    arpTable.addARPTableListener(this);
  }

  public JxAddressResolutionTable getARPTable() {
    return arpTable;
  }

  public int getColumnCount() {
    return columnNames.length;
  }

  public String getColumnName(int column) {
    return columnNames[column];
  }

  public Class getColumnClass(int column) {
    return String.class;
  }

  public int getRowCount() {
    return getARPTable().getInternalNetworkList().size();
  }

  public Object getValueAt(int row, int column) {
    String value = "";
    Vector internalNetworkList = getARPTable().getInternalNetworkList();
    JxNetwork network = null;
    // A row at or past the list's end, or any Throwable from the lookup or cast, leaves network
    // null, so the cell shows an empty string.
    try {
      if (internalNetworkList.size() > row) {
        network = (JxNetwork) internalNetworkList.elementAt(row);
      }
    }
    catch (Throwable ex) {
    }
    // Column indexes other than 0 and 1 also yield the empty string.
    if (network != null) {
      if (column == TABLE_COLUMN_IP) {
        value = network.getNetwork();
      } else if (column == TABLE_COLUMN_MASK) {
        value = network.getNetmask();
      }
    }
    return value;
  }

  public void onMappingEntryAdded(JxAddressResolutionTable table, long ip,
                                  long mac) {
  }

  public void onMappingEntryRemoved(JxAddressResolutionTable table, long ip,
                                    long mac) {
  }

  public void onInternalNetworkAdded(JxAddressResolutionTable table,
                                     JxNetwork network) {
    fireTableDataChanged();
  }

  public void onInternalNetworkRemoved(JxAddressResolutionTable table,
                                       JxNetwork network) {
    fireTableDataChanged();
  }
}
