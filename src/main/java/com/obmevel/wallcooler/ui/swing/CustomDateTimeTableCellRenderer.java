/*
 * Renders table cells holding dates or long time values as text, on top of the padded, striped
 * look of CustomTableCellRenderer. The constructor fixes one of five display types. Each render
 * call reuses the parent's prepared label, then replaces its text with a string chosen by both the
 * value's runtime class and that display type.
 */
package com.obmevel.wallcooler.ui.swing;

import com.obmevel.util.DateTimeUtil;

import java.awt.Component;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTable;

public class CustomDateTimeTableCellRenderer extends CustomTableCellRenderer
{
  /**
   * The first three types apply only to Date values and the last two only to Long values; any
   * other pairing falls through to the placeholder text.
   */
  public static final int DISPLAY_TYPE_DATETIME_SHORT = 0;
  public static final int DISPLAY_TYPE_DATETIME_MEDIUM = 1;
  public static final int DISPLAY_TYPE_DATETIME_FULL = 2;
  public static final int DISPLAY_TYPE_TIME = 3;
  public static final int DISPLAY_TYPE_DURATION = 4;

  private int displayType = DISPLAY_TYPE_DATETIME_SHORT;
  /**
   * One formatter per renderer, reused for every cell it paints.
   */
  private DateTimeUtil dateTimeUtil = new DateTimeUtil();

  public CustomDateTimeTableCellRenderer(int displayType, int align)
  {
    super(align);
    this.displayType = displayType;
  }

  public int getDisplayType()
  {
    return displayType;
  }

  public Component getTableCellRendererComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 boolean hasFocus,
                                                 int row,
                                                 int column)
  {
    // The parent call comes first so its border, alternating background and alignment stay in
    // place; only the text is overwritten below.
    JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // Shown when value is null, of another class, or paired with a type meant for the other class;
    // for example, a Long under DISPLAY_TYPE_DATETIME_SHORT shows this text.
    String s = "Invalid Format";

    int type = getDisplayType();

    if (value instanceof java.util.Date)
    {
      java.util.Date date = (java.util.Date) value;
      // MEDIUM and FULL share formatDateTime and differ only in its boolean argument: false for
      // medium, true for full.
      if (type == DISPLAY_TYPE_DATETIME_SHORT)
        s = dateTimeUtil.formatDateTimeShort(date);
      else if (type == DISPLAY_TYPE_DATETIME_MEDIUM)
        s = dateTimeUtil.formatDateTime(date, false);
      else if (type == DISPLAY_TYPE_DATETIME_FULL)
        s = dateTimeUtil.formatDateTime(date, true);
    }
    else if (value instanceof Long)
    {
      Long nTime = (Long) value;
      if (type == DISPLAY_TYPE_TIME)
        s = dateTimeUtil.formatTime(nTime.longValue());
      else if (type == DISPLAY_TYPE_DURATION)
        s = dateTimeUtil.formatDuration(nTime.longValue());
    }

    label.setText(s);
    return label;
  }
}
