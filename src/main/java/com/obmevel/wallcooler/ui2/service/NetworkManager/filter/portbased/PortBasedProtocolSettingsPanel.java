/*
 * Builds a settings panel whose body is a scrolling area above a row of Add, Edit and Remove
 * buttons, with the whole grid placed in the centre of this component. The constructor must run
 * initComponents first, because the grid panel it adds is created there.
 */
package com.obmevel.wallcooler.ui2.service.NetworkManager.filter.portbased;

import com.obmevel.wallcooler.ui2.service.NetworkManager.filter.AbstractProtocolSettingsPanel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PortBasedProtocolSettingsPanel extends AbstractProtocolSettingsPanel {
    /**
     * Makes the panel transparent and lets the grid fill all of its space through
     * BorderLayout.CENTER.
     */
    public PortBasedProtocolSettingsPanel() {
        initComponents();
        this.setOpaque(false);
        this.setLayout(new BorderLayout());
        this.add(tablePanel, BorderLayout.CENTER);
    }

    @Override
    public void updateDisplay() {
    }

    private void initComponents() {
        tablePanel = new JPanel();
        // Sets up two rows by four columns with no outer margin; the gap values of -1 leave
        // spacing to the layout's defaults.
        GridLayoutManager layout = new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1);
        tablePanel.setLayout(layout);
        JScrollPane pane = new JScrollPane();
        // The scroll pane spans all four columns of row 0 and wants to grow both ways, so extra
        // space goes to the table area and not to the button row.
        tablePanel.add(pane, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        JButton button;
        button = new JButton();
        button.setText("Add...");
        tablePanel.add(button, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));

        button = new JButton();
        button.setText("Remove");
        // Remove is placed in column 2 and Edit, added next, in column 1, so on screen the order
        // is Add, Edit, Remove.
        tablePanel.add(button, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));

        button = new JButton();
        button.setText("Edit...");
        tablePanel.add(button, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));

        Spacer s;
        s = new Spacer();
        // The spacer in column 3 wants to grow horizontally, so it takes the spare width and keeps
        // the three buttons packed to the left.
        tablePanel.add(s, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));

    }

    private JPanel tablePanel;
}
