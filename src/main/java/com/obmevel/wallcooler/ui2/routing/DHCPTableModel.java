/*
 * Supplies the rows of a sortable JIDE table from a DHCPManager, one row per assigned DHCP
 * address. The row count and each cell are read from the manager on demand, so setDHCPManager must
 * be called before the model is attached. The model holds no copy of the data and fires no events
 * itself. Cells are formatted strings, with - shown where an address carries no DHCP info. Through
 * StyleModel every cell is centred.
 */
package com.obmevel.wallcooler.ui2.routing;

import com.obmevel.util.DateTimeUtil;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.vpn.dhcp.DHCPAddress;
import com.obmevel.vpn.dhcp.DHCPManager;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleModel;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import net.ateb.dhcp.DHCPInfo;

/**
 * Provides medium weight access to a DHCP table.
 */
public class DHCPTableModel extends AbstractTableModel implements StyleModel {
  /**
   * The service id column.
   */
  public static final int TABLE_COLUMN_SERVICE_ID = 0;
  /**
   * The IP address column.
   */
  public static final int TABLE_COLUMN_IP_ADDRESS = 1;
  /**
   * The subnet mask column.
   */
  public static final int TABLE_COLUMN_SUBNET_MASK = 2;
  /**
   * The assigned date time column.
   */
  public static final int TABLE_COLUMN_CREATED = 3;
  /**
   * The lease time column.
   */
  public static final int TABLE_COLUMN_LEASE_TIME = 4;
  /**
   * The lease expiry date&time column.
   */
  public static final int TABLE_COLUMN_LEASE_EXPIRY = 5;

  private String columnNames[] = {
      "Service ID", "Address", "Subnet", "Created", "Lease", "Expiry"
  };
  /**
   * Read by getColumnClass by index; it must stay the same length as columnNames.
   */
  private Class columnClasses[] = {
      String.class, String.class, String.class, String.class, String.class, String.class
  };
  /**
   * Formats the created and expiry timestamps and the lease duration.
   */
  private DateTimeUtil dateTimeUtil = new DateTimeUtil();
  private DHCPManager dhcpManager = null;
  /**
   * One style object is reused for all cells: each call to getCellStyleAt changes its alignment
   * and returns the same instance.
   */
  CellStyle cellStyle = new CellStyle();

  public DHCPTableModel() {
  }

  public void setDHCPManager(DHCPManager manager) {
    dhcpManager = manager;
  }

  public DHCPManager getDHCPManager() {
    return dhcpManager;
  }

  public int getColumnCount() {
    return columnNames.length;
  }

  public String getColumnName(int column) {
    return columnNames[column];
  }

  public Class getColumnClass(int column) {
    return columnClasses[column];
  }

  public int getRowCount() {
    return getDHCPManager().getDHCPAddressCount();
  }

  public Object getValueAt(int row, int column) {
    String value = "";
    // A null address for the row gives an empty cell in every column.
    DHCPAddress address = getDHCPManager().getDHCPAddressAt(row);
    if (address == null)
      return value;
    DHCPInfo dhcpInfo = address.getDHCPInfo();
    if (column == TABLE_COLUMN_SERVICE_ID) {
      // Every row shows - here, whatever the address.
      value = "-";
    } else if (column == TABLE_COLUMN_IP_ADDRESS) {
      value = IPAddressUtil.toString(address.getIPAddress());
    } else if (column == TABLE_COLUMN_SUBNET_MASK) {
      value = (dhcpInfo == null ? "-" : IPAddressUtil.toString(dhcpInfo.getIPSubnet()));
    } else if (column == TABLE_COLUMN_CREATED) {
      value = dateTimeUtil.formatDateTime(address.getAssignedDate());
    } else if (column == TABLE_COLUMN_LEASE_TIME) {
      // The lease time is multiplied by 1000L, which makes the product a long; a lease value of
      // 3600 becomes 3600000 before formatDuration receives it.
      value = (dhcpInfo == null ? "-" : dateTimeUtil.formatDuration(dhcpInfo.getLeaseTime() * 1000L));
    } else if (column == TABLE_COLUMN_LEASE_EXPIRY) {
      value = (dhcpInfo == null ? "-" : dateTimeUtil.formatDateTime(dhcpInfo.getLeaseExpiry()));
    }
    return value;
  }

  public CellStyle getCellStyleAt(int row, int column) {
    // All six columns set CENTER; any other column index returns the shared style with whatever
    // alignment the previous call left.
    if (column == TABLE_COLUMN_SERVICE_ID) {
      cellStyle.setHorizontalAlignment(SwingConstants.CENTER);
    } else if (column == TABLE_COLUMN_IP_ADDRESS) {
      cellStyle.setHorizontalAlignment(SwingConstants.CENTER);
    } else if (column == TABLE_COLUMN_SUBNET_MASK) {
      cellStyle.setHorizontalAlignment(SwingConstants.CENTER);
    } else if (column == TABLE_COLUMN_CREATED) {
      cellStyle.setHorizontalAlignment(SwingConstants.CENTER);
    } else if (column == TABLE_COLUMN_LEASE_TIME) {
      cellStyle.setHorizontalAlignment(SwingConstants.CENTER);
    } else if (column == TABLE_COLUMN_LEASE_EXPIRY) {
      cellStyle.setHorizontalAlignment(SwingConstants.CENTER);
    }
    return cellStyle;
  }

  public boolean isCellStyleOn() {
    return true;
  }
}
