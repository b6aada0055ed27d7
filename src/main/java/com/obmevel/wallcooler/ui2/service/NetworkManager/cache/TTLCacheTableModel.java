/*
 * Presents the entries of a NetworkServiceTTLCache as a seven-column table of strings. No rows are
 * copied: getRowCount and getValueAt read cache.getEntries() on every call, so each cell shows the
 * entry as it is at that moment. A listener registered in setTTLCache fires a full data change
 * when entries are added or removed. It fires nothing for expiries or status changes, so these
 * only appear when something else repaints the rows, as TTLCacheStatusPanel.updateTimer does.
 */
package com.obmevel.wallcooler.ui2.service.NetworkManager.cache;

import com.obmevel.util.DateTimeUtil;
import com.obmevel.util.StringUtils;
import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkServiceTTLCache;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkServiceTTLCacheEntry;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkServiceTTLCacheListener;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class TTLCacheTableModel extends AbstractTableModel
{
   /**
    * These indices must match the order of columnNames below, because getValueAt picks a cell's
    * content by comparing the column number with them.
    */
   public static final int TABLE_COLUMN_NAME       = 0;
   public static final int TABLE_COLUMN_ADDRESS    = 1;
   public static final int TABLE_COLUMN_LOCAL      = 2;
   public static final int TABLE_COLUMN_REMOTE     = 3;
   public static final int TABLE_COLUMN_EXPIRY     = 4;
   public static final int TABLE_COLUMN_HITS       = 5;
   public static final int TABLE_COLUMN_LAST_HIT   = 6;

   private NetworkServiceTTLCache ttlCache    = null;
   private String[]  columnNames = { "DNS Name", "IP Address", "Local Access", "Remote Access", "Expiry", "Hits", "Last Hit"     };

   /**
    * One formatter serves both the expiry and the last-hit cells.
    */
   private DateTimeUtil timeFormatter = new DateTimeUtil();
   private NetworkServiceTTLCacheWatcher cacheWatcher =
                 new NetworkServiceTTLCacheWatcher();

   //----------------------------------------------------------------------
   // Constructors:

   public TTLCacheTableModel()
   {
   }

   /**
    * The cache must be non-null, because a listener is added to it straight away.
    */
   public void setTTLCache(NetworkServiceTTLCache cache)
   {
      ttlCache = cache;
      cache.addListener(cacheWatcher);
   }

   public NetworkServiceTTLCache getTTLCache()
   {
      return this.ttlCache;
   }

   //----------------------------------------------------------------------
   // Methods:

   /**
    * Method getColumnCount
    */
   public int getColumnCount()
   {
     return columnNames.length;
   }

   /**
    * Method getColumnName
    */
   public String getColumnName(int column)
   {
      return columnNames[column];
   }

   /**
    * Method getColumnClass
    */
   public Class getColumnClass(int column)
   {
     return String.class;
   }

   /**
    * Method getRowCount
    */
   public int getRowCount()
   {
      NetworkServiceTTLCache cache = getTTLCache();
      // Without a cache the table has zero rows.
      return (cache != null? cache.getEntries().size() : 0);
   }

   /**
    * Method getValueAt
    */
   public Object getValueAt(int row, int column)
   {
      String result = "";
      NetworkServiceTTLCacheEntry cacheEntry = null;
      NetworkServiceTTLCache cache = getTTLCache();
      Vector vector = (cache != null? cache.getEntries() : null);

      try {
         // When this index is out of range, cacheEntry stays null and the cell is returned as an
         // empty string.
         cacheEntry = (NetworkServiceTTLCacheEntry) vector.get(row);

      // Cache Entry might be removed when rows more than entries.
      // ArrayIndexOutOfBoundsException might be thrown when refresh UI.
      } catch (ArrayIndexOutOfBoundsException ignore) {
      }

      if (cacheEntry != null)
      {
         // A column number that matches none of the constants also returns the empty string.
         if (column == TABLE_COLUMN_ADDRESS)
            result = IPAddressUtil.toString(cacheEntry.getAddress());
         else if (column == TABLE_COLUMN_NAME)
            result = StringUtils.getPureString(cacheEntry.getDNSName());
         else if (column == TABLE_COLUMN_LOCAL)
            result = WCLogUtil.formatTTLCacheEntryStatus(cacheEntry.getLocalStatus());
         else if (column == TABLE_COLUMN_REMOTE)
            result = WCLogUtil.formatTTLCacheEntryStatus(cacheEntry.getRemoteStatus());
         else if (column == TABLE_COLUMN_EXPIRY)
         {
            // The order matters: an expired entry shows "(Expired)" even if it is also not
            // expirable, and only the remaining case formats the remaining time.
            if (cacheEntry.hasExpired())
               result = "(Expired)";
            else if (!cacheEntry.isExpirable())
               result = "(Never)";
            else
               result  = timeFormatter.formatTime(cacheEntry.getRemainingTime());
         } else if (column == TABLE_COLUMN_HITS)
            result = "" + cacheEntry.getHitCount();
         else if (column == TABLE_COLUMN_LAST_HIT)
         {
            // A last-hit time of 0 or less means the entry has never been hit, so "-" is shown.
            // Otherwise the cell shows the time elapsed since then; for example, a hit 5000 ms ago
            // is formatted from 5000.
            if (cacheEntry.getLastHitTime() > 0)
               result = timeFormatter.formatTime(System.currentTimeMillis() - cacheEntry.getLastHitTime());
            else
               result = "-";
         }
      }
      return result;
   }

   //----------------------------------------------------------------------
   // Private Classes:

   class NetworkServiceTTLCacheWatcher implements NetworkServiceTTLCacheListener
   {
      /**
       * The row count has changed, so the whole table is reloaded rather than a single row.
       */
      public void onCacheEntryAdded(NetworkServiceTTLCache cache, NetworkServiceTTLCacheEntry entry)
      {
         fireTableDataChanged();
      }

      public void onCacheEntryRemoved(NetworkServiceTTLCache cache, NetworkServiceTTLCacheEntry entry)
      {
         fireTableDataChanged();
      }

      /**
       * No event is fired here; the "(Expired)" text appears on the next repaint of the row.
       */
      public void onCacheEntryExpired(NetworkServiceTTLCache cache, NetworkServiceTTLCacheEntry entry)
      {
      }

      public void onCacheEntryStatusUpdated(NetworkServiceTTLCache cache, NetworkServiceTTLCacheEntry entry, boolean isLocalStatus, int oldStatus, int newStatus)
      {
      }
   }

}

/** EOF **/
