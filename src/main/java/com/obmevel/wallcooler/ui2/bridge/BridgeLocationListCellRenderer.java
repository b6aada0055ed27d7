/*
 * Draws each location list entry with its default text and styling plus a medium icon looked up
 * from the entry's JComboItem value.
 */
package com.obmevel.wallcooler.ui2.bridge;

import com.obmevel.wallcooler.ui.swing.JComboItem;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class BridgeLocationListCellRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Casts without a check, so every list value must be a JComboItem.
        Icon bridgeIcon = BridgeUIUtil.getBridgeLocationIcon(((JComboItem) value).getValue(), "medium");
        setIcon(bridgeIcon);
        return this;
    }
}
