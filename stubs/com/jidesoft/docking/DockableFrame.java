/*
 * Stand-in for the commercial JIDE Docking Framework DockableFrame (not available here): a panel whose key is its
 * component name; its content pane is the panel itself (BorderLayout).
 */
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JPanel;

public class DockableFrame extends JPanel {
	public DockableFrame() {
		super(new BorderLayout());
	}

	public void setKey(String key) {
		setName(key);
	}

	public Container getContentPane() {
		return this;
	}
}
