/*
 * Shows the entries of a network service TTL cache in a sortable table, with a label for the
 * discovery service's pending address-check queue size and a Reset button below it. The
 * constructor builds the designer layout, puts it into this panel and attaches a
 * TTLCacheTableModel that has no cache yet, so the table starts empty. setTTLCache then binds the
 * cache and the discovery service and puts the cache's TTL into the panel title. updateTimer is
 * meant to be called repeatedly: each call repaints every row, so time-based cells are worked out
 * again, and refreshes the pending-checks count. Reset clears the bound cache, if there is one.
 */
package com.obmevel.wallcooler.ui2.service.NetworkManager.cache;

import com.obmevel.ui.swing.JxPanelUtil;
import com.obmevel.wallcooler.core.service.NetworkDiscovery.NetworkDiscoveryService;
import com.obmevel.wallcooler.core.service.NetworkManager.LocalAddressAsyncChecker;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkServiceTTLCache;
import com.obmevel.wallcooler.ui.swing.CustomTableCellRenderer;
import com.obmevel.wallcooler.util.JTableUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jidesoft.grid.SortableTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * A panel that displays the status of a TTLCache in a table.
 */

public class TTLCacheStatusPanel extends JPanel
{
   // Main UI components:
   private JPanel       mainPanel;
   private JButton      resetButton;
   private JScrollPane  scrollPane;
   private JLabel       pendingChecksLabel;

   // Other members:
   private SortableTable table        = new SortableTable();
   private TTLCacheTableModel tableModel = null;

   private NetworkServiceTTLCache ttlCache = null;
   private String       title             = "";
   private boolean      showLocalColumn   = false;
   private NetworkDiscoveryService networkDiscovery = null;

   //----------------------------------------------------------------------
   // Constructors:

   public TTLCacheStatusPanel(String cacheTitle, boolean preventLocalRequests)
   {
      // initComponents must run first because it creates mainPanel, scrollPane, resetButton and
      // pendingChecksLabel, which the following lines dereference.
      initComponents();
      setOpaque(false);
      setLayout(new BorderLayout());
      add(mainPanel, BorderLayout.CENTER);

      // The flag must be stored before configureTable runs below, because configureTable reads it
      // to decide whether column 0 is hidden.
      showLocalColumn = preventLocalRequests;
      title = cacheTitle;

      // The model has no cache yet, so getRowCount returns 0 until setTTLCache is called.
      tableModel = new TTLCacheTableModel();
      table.setModel(tableModel);
      scrollPane.getViewport().setView(table);
      // Giving the viewport the table's background keeps the empty area below the last row the
      // same colour as the rows.
      scrollPane.getViewport().setBackground(table.getBackground());
      table.setShowSortOrderNumber(false);

      configureTable();
      resetButton.addActionListener(new ResetButtonWatcher());
   }

   /**
    * The cache must be non-null: the table model registers a listener on it and updateTitle
    * dereferences it. Each call adds the model's listener to the new cache without removing it
    * from any earlier one.
    */
   public void setTTLCache(NetworkDiscoveryService discoveryService, NetworkServiceTTLCache cache)
   {
      networkDiscovery = discoveryService;
      ttlCache = cache;
      tableModel.setTTLCache(cache);
      updateTitle();
   }

   public NetworkDiscoveryService getNetworkDiscoveryService()
   {
      return networkDiscovery;
   }

   public NetworkServiceTTLCache getTTLCache()
   {
      return ttlCache;
   }

   //----------------------------------------------------------------------
   // Methods:

   private void configureTable()
   {
      // A local copy of the field, used by every column call below.
      SortableTable table = this.table;
      JTableUtil.initializeDefaults(table);

      // Column 0 holds the DNS Name in the model's column order; when the flag is false, it is
      // sized to width 0 so it is hidden. The boolean passed for columns 0 and 1 is true for only
      // one of the two, depending on the flag.
      if (showLocalColumn)
      {
         JTableUtil.setColumnSize(table, 0, 160, true);
         JTableUtil.setColumnRenderer(table, 0, new CustomTableCellRenderer(SwingConstants.LEFT));
      } else
         JTableUtil.setColumnSize(table, 0, 0);

      JTableUtil.setColumnSize(table, 1, 100, !showLocalColumn);
      JTableUtil.setColumnRenderer(table, 1, new CustomTableCellRenderer(SwingConstants.LEFT));

      // Columns 2 to 6 (local access, remote access, expiry, hits, last hit) get fixed widths.
      // Hits is left-aligned and the others are centred.
      JTableUtil.setColumnSize(table, 2,  90);
      JTableUtil.setColumnRenderer(table, 2, new CustomTableCellRenderer(SwingConstants.CENTER));

      JTableUtil.setColumnSize(table, 3,  90);
      JTableUtil.setColumnRenderer(table, 3, new CustomTableCellRenderer(SwingConstants.CENTER));

      JTableUtil.setColumnSize(table, 4,  60);
      JTableUtil.setColumnRenderer(table, 4, new CustomTableCellRenderer(SwingConstants.CENTER));

      JTableUtil.setColumnSize(table, 5,  60);
      JTableUtil.setColumnRenderer(table, 5, new CustomTableCellRenderer(SwingConstants.LEFT));

      JTableUtil.setColumnSize(table, 6,  60);
      JTableUtil.setColumnRenderer(table, 6, new CustomTableCellRenderer(SwingConstants.CENTER));
   }

   private void updateTitle()
   {
      // Plain concatenation: a title of "DNS" and a time-to-live of 300 give "DNS Cache
      // (TTL=300)".
      String panelTitle = title + " Cache (TTL=" + getTTLCache().getTimeToLive() + ")";
      JxPanelUtil.setPanelTitle(mainPanel, panelTitle);
   }

   /**
    * Fires an update for rows 0 to rowCount-1 even though no entry changed. The expiry and
    * last-hit cells depend on the current clock and are only recalculated when the table repaints.
    */
   public void updateTimer()
   {
      tableModel.fireTableRowsUpdated(0, table.getRowCount() - 1);

      NetworkDiscoveryService networkDiscoveryService = getNetworkDiscoveryService();
      // "-" is shown until a discovery service has been supplied through setTTLCache.
      String displayValue = "-";

      if (networkDiscoveryService != null)
      {
         LocalAddressAsyncChecker addressChecker = networkDiscoveryService.getAddressChecker();
         displayValue = "" + addressChecker.getQueueSize();
      }

      pendingChecksLabel.setText(displayValue);
   }

   //----------------------------------------------------------------------
   // Private Classes:

   class ResetButtonWatcher implements ActionListener
   {
      /**
       * Pressing the button before any cache is bound does nothing.
       */
      public void actionPerformed(ActionEvent e)
      {
         NetworkServiceTTLCache cache = getTTLCache();
         if (cache != null)
            cache.reset();
      }
   }

   //---

   private void initComponents() {
      // A 2x4 grid. Row 0 holds the scroll pane across all four columns with a preferred height of
      // 120. Row 1 holds the caption, the count label, a spacer that takes the spare width, and
      // the Reset button at the right.
      mainPanel = new JPanel();
      mainPanel.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), 2, 2, false, false));
      mainPanel.setOpaque(false);
      mainPanel.setBorder(BorderFactory.createTitledBorder("TTL Cache"));
      scrollPane = new JScrollPane();
      mainPanel.add(scrollPane, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(-1, 120), null));
      resetButton = new JButton();
      resetButton.setText("Reset");
      mainPanel.add(resetButton, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      final Spacer spacer1 = new Spacer();
      mainPanel.add(spacer1, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
      final JLabel label1 = new JLabel();
      label1.setText("Pending Checks:");
      mainPanel.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      pendingChecksLabel = new JLabel();
      // This placeholder text stays visible until the first updateTimer call replaces it.
      pendingChecksLabel.setText("Label");
      mainPanel.add(pendingChecksLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
   }
}

/** EOF **/
