package com.obmevel.wallcooler.ui2.routing;

import com.obmevel.util.StringFormatUtil;
import com.obmevel.vpn.JxRoute;
import com.obmevel.vpn.JxRouteStatistics;
import com.obmevel.vpn.JxRouteTable;
import com.obmevel.vpn.JxRouteTableListener;
import com.obmevel.wallcooler.ui2.bridge.BridgeUIUtil;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleModel;

import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Describes the model for displaying the routing table. Note that
 * the table is not guaranteed to be thread-safe.
 */
public class RouteTableModel
    extends AbstractTableModel
    implements JxRouteTableListener, StyleModel {
  /**
   * The primary ID column.
   */
  public static final int COLUMN_ROUTE_ID = 0;
  /**
   * The current status column.
   */
  public static final int COLUMN_STATUS = 1;
  /**
   * The packets column.
   */
  public static final int COLUMN_PACKETS = 2;
  /**
   * The captured packet count column.
   */
  public static final int COLUMN_CAPTURED = 3;
  /**
   * The published packet count column.
   */
  public static final int COLUMN_PUBLISHED = 4;
  /**
   * The filter column.
   */
  public static final int COLUMN_FILTER = 5;

  /**
   * The route table to display.
   */
  private JxRouteTable routeTable = null;

  /**
   * Entries must stay in the same order as the COLUMN_* constants; COLUMN_PACKETS is headed
   * "Protocols".
   */
  private String columnNames[] = {
      "Route ID", "Status", "Protocols", "Captured", "Published", "Filter"};

  private StringFormatUtil formatter = new StringFormatUtil();
  CellStyle cellStyle = new CellStyle();

  public RouteTableModel() {
  }

  /**
   * Must be called before the model is attached to a table, since the row count and cell values
   * read the table directly. Each call registers this model as a listener again.
   */
  public void setRouteTable(JxRouteTable table) {
    routeTable = table;
    routeTable.addRouteTableListener(this);
  }

  public JxRouteTable getRouteTable() {
    return routeTable;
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
    return getRouteTable().getRoutes().size();
  }

  public Object getValueAt(int row, int column) {
    String value = "";
    Vector routes = getRouteTable().getRoutes();
    JxRoute route = null;
    // A row past the end throws ArrayIndexOutOfBoundsException, which is caught so the cell is
    // empty. A ClassCastException would still propagate.
    try {
      route = (JxRoute) routes.elementAt(row);
    }
    catch (ArrayIndexOutOfBoundsException aiex) {
    }
    if (route != null) {
      // Fetched for every column, though only the captured and published columns use it.
      JxRouteStatistics statistics = route.getStatistics();
      if (column == COLUMN_ROUTE_ID) {
        value = "" + route.getID();
      } else if (column == COLUMN_STATUS) {
        value = BridgeUIUtil.getRouteStatus(route);
      } else if (column == COLUMN_PACKETS) {
        value = formatProtocols(route);
      } else if (column == COLUMN_CAPTURED) {
        value = formatter.formatCount(
            statistics.getPacketCount(JxRouteStatistics.PACKET_CAPTURE));
      } else if (column == COLUMN_PUBLISHED) {
        value = formatter.formatCount(
            statistics.getPacketCount(JxRouteStatistics.PACKET_PUBLISH));
      } else if (column == COLUMN_FILTER) {
        value = formatFilter(route.getFilter());
      }
    }
    return value;
  }

  /**
   * @param expression The filter expression to format.
   * @return The formatted display string.
   */
  private String formatFilter(String expression) {
    String s = "";
    // Only null becomes "(Empty)"; an empty expression is shown as a blank cell.
    if (expression != null) {
      s = expression;
    } else {
      s = "(Empty)";
    }
    return s;
  }

  /**
   * @param route The route whose enabled protocols are formatted.
   * @return String The comma separated list of enabled protocols.
   */
  private String formatProtocols(JxRoute route) {
    // Names are always listed in the order ICMP, UDP, TCP, ARP, comma separated with no leading
    // comma. For example, types 2 and 8 enabled give "TCP,ARP"; none enabled gives "(None)".
    String s = "";
    if (route.isPacketTypeEnabled(4)) {
      s += (s.length() > 0 ? "," : "") + "ICMP";
    }
    if (route.isPacketTypeEnabled(1)) {
      s += (s.length() > 0 ? "," : "") + "UDP";
    }
    if (route.isPacketTypeEnabled(2)) {
      s += (s.length() > 0 ? "," : "") + "TCP";
    }
    if (route.isPacketTypeEnabled(8)) {
      s += (s.length() > 0 ? "," : "") + "ARP";
    }
    if (s.length() <= 0) {
      s = "(None)";
    }
    return s;
  }

  /**
   * Invoked when a route is added to the table.
   */
  public void onRouteAdded(JxRouteTable table, JxRoute route) {
    // Fires a full data change because the event carries the route, not a row index.
    fireTableDataChanged();
  }

  /**
   * Invoked when a route is removed from the table.
   */
  public void onRouteRemoved(JxRouteTable table, JxRoute route) {
    fireTableDataChanged();
  }

  /**
   * Provides the cell style for the custom renderer.
   */
  public CellStyle getCellStyleAt(int row, int column) {
    // One shared CellStyle is changed and returned on every call, so a caller must use it before
    // the next call. An unknown column keeps the previous alignment.
    if (column == COLUMN_ROUTE_ID) {
      cellStyle.setHorizontalAlignment(SwingConstants.CENTER);
    } else if (column == COLUMN_STATUS) {
      cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
    } else if (column == COLUMN_PACKETS) {
      cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
    } else if (column == COLUMN_CAPTURED) {
      cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
    } else if (column == COLUMN_PUBLISHED) {
      cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
    } else if (column == COLUMN_FILTER) {
      cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
    }
    return cellStyle;
  }

  /**
   * Determines whether cell level style model is in effect.
   */
  public boolean isCellStyleOn() {
    return true;
  }
}
