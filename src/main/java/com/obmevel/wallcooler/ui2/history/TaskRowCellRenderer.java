/*
 * Renders TaskRow cells as a non-opaque, icon-only label holding the row's status icon, so the row
 * background shows; other values pass to the parent renderer unchanged.
 */
package com.obmevel.wallcooler.ui2.history;

import com.obmevel.wallcooler.ui.swing.CustomTableCellRenderer;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;

public class TaskRowCellRenderer extends CustomTableCellRenderer {
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value instanceof TaskRow) {
        	TaskRow taskRow = (TaskRow)value;

            // Passes empty text so only the icon shows; the parent renderer must return a JLabel
            // for the cast to hold.
            JLabel retValue = (JLabel)super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);

            retValue.setOpaque(false);
            retValue.setIcon(taskRow.getIcon());

            return retValue;
        }
    	return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
