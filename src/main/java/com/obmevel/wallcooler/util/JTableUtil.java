/*
 * Static helpers that set up Swing and JIDE tables: one applies a shared set of defaults to a
 * SortableTable, and the others fix a column's width or set its cell renderer. Columns are found
 * by their position in the table's column model.
 */
package com.obmevel.wallcooler.util;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableColumnChooser;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class JTableUtil {

  /*
  * Applies the default settings to a table.
  */
    public static void initializeDefaults(SortableTable table)
    {
      // Header reordering is turned off and the selection mode is single row, so users can neither
      // drag columns nor select several rows.
      table.getTableHeader().setReorderingAllowed(false);
      table.setColumnResizable(true);
      table.setColumnAutoResizable(true);
      table.setShowGrid(false);
      table.setRowResizable(false);
      table.setShowSortOrderNumber(false);
      TableColumnChooser.install(table);
      // With AUTO_RESIZE_OFF the table does not stretch columns to fill its width, so the widths
      // set by setColumnSize are kept.
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Zero spacing together with setShowGrid(false) leaves no gaps between cells.
      table.setIntercellSpacing(new Dimension(0, 0));
    }

    /**
     * Gives a column a fixed size.
     *
     * @param iColumn the column index
     * @param iSize the column width
     */
    public static void setColumnSize ( JTable table, int iColumn, int iSize )
    {
        TableColumn column = table.getColumnModel().getColumn(iColumn);
        column.setMinWidth(iSize);
        column.setWidth(iSize);
        column.setPreferredWidth(iSize);
        // Minimum, preferred and maximum are all set to iSize, so neither layout nor the user can
        // change the width.
        column.setMaxWidth(iSize);
        column.setResizable(false);            // User cannot change the column size
    }

    public static void setColumnSize(JTable table, int iColumn, int iSize, boolean resizable)
    {
      TableColumn column = table.getColumnModel().getColumn(iColumn);
      column.setMinWidth(iSize);
      column.setWidth(iSize);
      column.setPreferredWidth(iSize);
      // When resizable is true, the maximum is left as it was, so a user can widen the column but
      // not narrow it below iSize, since the minimum is iSize; for example, with iSize 80 the
      // width can go from 80 upward.
      if (!resizable)
      {
        column.setMaxWidth(iSize);
      }

      column.setResizable(resizable);
    }

    public static void setColumnRenderer(JTable table, int iColumn, TableCellRenderer renderer)
    {
      // iColumn is a position in the column model, which can differ from the data model's column
      // index.
      TableColumn componentColumn = table.getColumnModel().getColumn(iColumn);
      componentColumn.setCellRenderer(renderer);
    }
}
