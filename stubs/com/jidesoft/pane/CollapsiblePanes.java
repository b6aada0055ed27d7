/*
 * Stand-in for the commercial JIDE Components CollapsiblePanes (not available here): a column of CollapsiblePane;
 * addExpansion adds a filler that takes the free space below them.
 */
package com.jidesoft.pane;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class CollapsiblePanes extends JPanel {
	public CollapsiblePanes() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
	}

	public void addExpansion() {
		add(Box.createVerticalGlue());
	}
}
