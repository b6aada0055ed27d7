/*
 * Stand-in for the commercial JIDE Grids TreeLikeHierarchicalPanel (not available here): holds a child component
 * of a HierarchicalTable, indented like a tree child.
 */
package com.jidesoft.grid;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class TreeLikeHierarchicalPanel extends JPanel {
	public TreeLikeHierarchicalPanel(JComponent child) {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 2));
		add(child, BorderLayout.CENTER);
	}
}
