/*
 * Two-column grid of name and value labels. Each property is added once under an int id, and later
 * calls set its value text by that same id.
 */
package com.obmevel.wallcooler.ui.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class JxPropertiesPanel extends JPanel
{
  /**
   * Maps each Integer id to its value label. Adding an id a second time replaces the mapping, but
   * the older labels stay on screen.
   */
  private Hashtable valueLabels = new Hashtable();
  private GridBagLayout layout = new GridBagLayout();

  public JxPropertiesPanel()
  {
    this.setLayout(layout);
  }

  public void addProperty(int id, String name)
  {
    JLabel nameLabel = new JLabel(name);
    JLabel valueLabel = new JLabel();
    valueLabels.put(new Integer(id), valueLabel);
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 1;
    // The name column takes 20% of spare width and the value column 80%. gridy stays RELATIVE, so
    // each new pair lands on the row below the previous one.
    constraints.weightx = 0.2;
    constraints.fill = GridBagConstraints.BOTH;
    layout.setConstraints(nameLabel, constraints);
    constraints.gridx = 2;
    constraints.weightx = 0.8;
    layout.setConstraints(valueLabel, constraints);

    this.add(nameLabel);
    this.add(valueLabel);
  }

  public void setPropertyValue(int id, String value)
  {
    // The id must have been added first; otherwise get returns null and setText throws
    // NullPointerException.
    JLabel label = (JLabel) valueLabels.get(new Integer(id));
    label.setText(value);
  }
}
