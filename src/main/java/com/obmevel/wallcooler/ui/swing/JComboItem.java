/*
 * Combo box entry that displays its text while carrying two int values, plus a helper that selects
 * the first entry whose two values both match.
 */
package com.obmevel.wallcooler.ui.swing;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class JComboItem
{
  private String text = "";
  private int value = 0;
  private int value2 = 0;

  public JComboItem(String text, int value, int value2)
  {
    this.text = text;
    this.value = value;
    this.value2 = value2;
  }

  public JComboItem(String text, int value)
  {
    this(text, value, 0);
  }

  public int getValue()
  {
    return this.value;
  }

  public int getValue2()
  {
    return this.value2;
  }

  public String toString()
  {
    return this.text;
  }

  /**
   * Expects a DefaultComboBoxModel holding only JComboItem entries, otherwise a cast throws. If
   * nothing matches, the selection is left unchanged. For example, value 3 and value2 0 match an
   * item built with new JComboItem(text, 3).
   */
  public static void setComboItemSelected(JComboBox combo, int value, int value2)
  {
    DefaultComboBoxModel model = (DefaultComboBoxModel) combo.getModel();
    int valueIndex = 0;
    JComboItem item = null;

    for (valueIndex = 0; valueIndex < model.getSize(); valueIndex++)
    {
      item = (JComboItem) model.getElementAt(valueIndex);

      if (item.getValue() == value && item.getValue2() == value2)
      {
        combo.setSelectedIndex(valueIndex);
        break;
      }
    }
  }
}
