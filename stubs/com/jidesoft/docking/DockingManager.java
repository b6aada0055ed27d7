/*
 * Stand-in for the commercial JIDE Docking Framework DockingManager (not available here): no docking, only the
 * workspace, a BorderLayout panel the host window places and whose content the control buttons swap.
 */
package com.jidesoft.docking;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class DockingManager {
	private JPanel workspace = new JPanel(new BorderLayout());

	public JPanel getWorkspace() {
		return workspace;
	}
}
