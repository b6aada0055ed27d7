/*
 * Shows the IP-to-MAC mapping entries of an address resolution table as three text columns: IP,
 * MAC and time left before expiry. Rows are read straight from the table's entry vector on each
 * call, so setARPTable must come before any use of the model. The model registers itself as a
 * listener on that table. It refreshes the whole table when a mapping entry is added or removed,
 * and ignores internal network events.
 */
package com.obmevel.wallcooler.ui2.routing;

import com.obmevel.net.JxNetwork;
import com.obmevel.util.DateTimeUtil;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.vpn.JxAddressResolutionTable;
import com.obmevel.vpn.JxAddressResolutionTableEntry;
import com.obmevel.vpn.JxAddressResolutionTableListener;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import net.ateb.xjpcap.util.MACAddressUtil;

/**
 * Provides a list of internal IP mapping entries from a JxAddressResolutionTable.
 */
public class ARPTableModel
    extends AbstractTableModel
    implements JxAddressResolutionTableListener {
  /**
   * The IP address column.
   */
  public static final int TABLE_COLUMN_IP = 0;
  /**
   * The MAC address column.
   */
  public static final int TABLE_COLUMN_MAC = 1;
  /**
   * The time to live till expiry column.
   */
  public static final int TABLE_COLUMN_EXPIRY = 2;

  /**
   * The address resolution table to read entries from.
   */
  private JxAddressResolutionTable arpTable = null;

  private String columnNames[] = {
      "IP", "MAC", "Expiry"};

  /**
   * Formats the remaining time shown in the expiry column.
   */
  private DateTimeUtil dateTimeUtil = new DateTimeUtil();

  public ARPTableModel() {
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
    return getARPTable().getEntries().size();
  }

  public Object getValueAt(int row, int column) {
    String value = "";
    Vector entries = getARPTable().getEntries();
    // A row at or past the vector's size returns the empty string, as does any column index other
    // than the three constants.
    if (entries.size() > row) {
      JxAddressResolutionTableEntry entry = (JxAddressResolutionTableEntry)
          entries.elementAt(row);
      if (column == TABLE_COLUMN_IP) {
        value = IPAddressUtil.toString(entry.getIP());
      } else if (column == TABLE_COLUMN_MAC) {
        value = MACAddressUtil.toString(entry.getMAC());
      } else if (column == TABLE_COLUMN_EXPIRY) {
        // Expiry is checked first, so an expired entry reads Expired whatever its expirable flag.
        // A live entry that cannot expire reads Never, and only a live expirable entry gets its
        // remaining time formatted.
        if (entry.hasExpired()) {
          value = "Expired";
        } else {
          if (! entry.isExpirable()) {
            value = "Never";
          } else {
            value = dateTimeUtil.formatTime(entry.getRemainingTime());
          }
        }
      }
    }
    return value;
  }

  public void onMappingEntryAdded(JxAddressResolutionTable table, long ip,
                                  long mac) {
    fireTableDataChanged();
  }

  public void onMappingEntryRemoved(JxAddressResolutionTable table, long ip,
                                    long mac) {
    fireTableDataChanged();
  }

  public void onInternalNetworkAdded(JxAddressResolutionTable table, JxNetwork network) {
  }

  public void onInternalNetworkRemoved(JxAddressResolutionTable table, JxNetwork network) {
  }
}
