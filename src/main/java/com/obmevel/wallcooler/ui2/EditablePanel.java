package com.obmevel.wallcooler.ui2;

import javax.swing.JPanel;

/**
 * Base class for all edit panels
 * Defines the set and get object method to update
 * the panel with an object and update the object with
 * the values in the edit panel
 */
public abstract class EditablePanel extends JPanel
{
  /**
   * Stays null until setObject is called, so implementations of displayObject and updateObject
   * must handle a null object.
   */
  private Object object;

  public EditablePanel()
  {
    object = null;
  }

  /**
   * Sets the panel object
   * @param o
   */
  public void setObject(Object o)
  {
    this.object = o;
  }

  /**
   * Returns the panel object
   * @return
   */
  public Object getObject()
  {
    return this.object;
  }

  public abstract void displayObject();
  public abstract void updateObject();
}
