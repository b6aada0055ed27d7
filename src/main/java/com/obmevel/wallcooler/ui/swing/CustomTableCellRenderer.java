/*
 * Base table cell renderer that pads every cell on the left and, for unselected rows, alternates
 * gray and white backgrounds by row index. Selected rows keep the selection colors that
 * DefaultTableCellRenderer sets.
 */
package com.obmevel.wallcooler.ui.swing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class CustomTableCellRenderer extends DefaultTableCellRenderer
{
  /**
   * Index 0 colors even rows and index 1 odd rows, so row 0 is light gray and row 1 white.
   */
  private Color[] rowColors = new Color[] {new Color(221, 221, 221), Color.white};
  private Border cellBorder = new EmptyBorder(0, 6, 0, 0);

  public CustomTableCellRenderer(int align)
  {
    setHorizontalAlignment(align);
  }

  public CustomTableCellRenderer()
  {
  }

  public Component getTableCellRendererComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 boolean hasFocus,
                                                 int row,
                                                 int column)
  {
    JLabel label = (JLabel) super.getTableCellRendererComponent(table, value,
                                                                isSelected, hasFocus, row, column);

    // Set after the parent call, so it also replaces any focus border the parent applied.
    label.setBorder(cellBorder);


    if (!isSelected)
    {
      // The row index is the view row, so the stripes follow the displayed order.
      label.setBackground(row % 2 == 0 ? rowColors[0] : rowColors[1]);
    }

    return label;
  }
}
