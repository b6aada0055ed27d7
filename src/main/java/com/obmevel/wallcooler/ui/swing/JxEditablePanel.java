package com.obmevel.wallcooler.ui.swing;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Abstract editable panel
 * It takes an object and uses it to populate the user interface
 * The user can modify the information (e.g: type in a text field...)
 * with no notification callback to the underlying source
 * The apply modify call the updateObject to update the underlying
 * object
 */
public abstract class JxEditablePanel extends JPanel
{
  private JPanel rootPanel;
  private JPanel mainPanel;
  private JButton applyButton;
  private JPanel buttonPanel;
  private Object object;

  /**
   * Constructs editable panel
   */
  public JxEditablePanel()
  {
    super();

    // Must run first, because it creates rootPanel, mainPanel and applyButton, which are used
    // below.
    initComponents();

    this.object = null;
    this.addAncestorListener(new AncestorWatcher());
    this.setLayout(new BorderLayout());
    this.add(rootPanel, BorderLayout.CENTER);
    // initComponents gives mainPanel no layout, so BorderLayout is set here for the CENTER
    // constraint used by setMainPanel.
    this.mainPanel.setLayout(new BorderLayout());
    // setAction replaces the button text with the action name, so the current text ("Apply") is
    // passed to keep the label.
    this.applyButton.setAction(new ApplyAction(applyButton.getText()));
  }

  public void setMainPanel(JPanel panel)
  {
    // A later call adds another component at CENTER, and BorderLayout then lays out only the last
    // one added.
    mainPanel.add(panel, BorderLayout.CENTER);
  }

  /**
   * Sets the underlying object to display
   * @param o Object
   */
  public void setObject(Object o)
  {
    this.object = o;
  }

  /**
   * Returns the underlying object displayed
   * @return Object
   */
  public Object getObject()
  {
    return this.object;
  }

  /**
   * Populate the user interface panel based on the underlying
   * object
   */
  public abstract void displayObject();

  /**
   * Updates the underlying object based on the inputs of the
   * user in the user interface panel
   */
  public abstract void updateObject();

  /**
   * Returns if the underlying object and the user interface
   * information are identical (no changes)
   * @return boolean True if identical
   */
  public abstract boolean isObjectIdenticalToDisplay();

  /**
   * Enable/Disable editing the document
   * @param bAllowEdit boolean
   */
  public abstract void setEditEnabled(boolean bAllowEdit);

  /**
   * Apply the apply action
   */
  class ApplyAction extends AbstractAction
  {
    /**
     * Constructs the action and the default label
     * @param sLabel String
     */
    public ApplyAction(String sLabel)
    {
      super(sLabel);
    }

    /**
     * Calls the update and display objects to clean the "isObjectIdenticalToDisplay" flag
     * @param evt ActionEvent
     */
    public void actionPerformed(ActionEvent evt)
    {
      // Update before display, so the view is redrawn from the saved object and
      // isObjectIdenticalToDisplay can then report no changes.
      updateObject();
      displayObject();
    }
  }

  /**
   * Prompt a dialog when the edit panel is about to be hidden
   * Tells the user the document has been modified and do you want to
   * keep the changess
   */
  class AncestorWatcher implements AncestorListener
  {
    public void ancestorAdded(AncestorEvent event)
    {
    }

    public void ancestorMoved(AncestorEvent event)
    {
    }

    /**
     * Runs when this panel or one of its ancestors is removed or hidden. The dialog appears only
     * if the display differs from the object. Any answer but Yes, including closing the dialog,
     * leaves the object unchanged.
     */
    public void ancestorRemoved(AncestorEvent event)
    {
      int nAnswer = JOptionPane.NO_OPTION;

      if (!isObjectIdenticalToDisplay())
      {
        nAnswer = JOptionPane.showConfirmDialog(
            JxEditablePanel.this,
            "The page has been modified. Save changes made on this page?",
            "Save changes?", JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);
      }

      if (nAnswer == JOptionPane.YES_OPTION)
      {
        updateObject();
      }
      // Always runs, so edits not saved are dropped from the display unless the user answered Yes.
      displayObject();
    }
  }

  private void initComponents()
  {

    rootPanel = new JPanel();
    // Two rows and one column with a 4 pixel margin: row 0 holds mainPanel and row 1 holds the
    // buttons.
    rootPanel.setLayout(new GridLayoutManager(2, 1, new Insets(4, 4, 4, 4), 2, 4, false, false));
    mainPanel = new JPanel();
    rootPanel.add(mainPanel,
                  new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null,
                                      null, null));
    mainPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), null));
    buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 2, 2, false, false));
    // The vertical size is fixed, so any extra height goes to mainPanel.
    rootPanel.add(buttonPanel,
                  new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                      GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    // The spacer in column 0 wants to grow, which pushes the Apply button to the right edge.
    buttonPanel.add(spacer1,
                    new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                        GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, 1,
                                        null, null, null));
    applyButton = new JButton();
    applyButton.setText("Apply");
    buttonPanel.add(applyButton,
                    new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                        GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

}
