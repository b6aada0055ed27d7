/*
 * Stand-in for the commercial JIDE Grids interface HierarchicalTableComponentFactory (not available here): makes
 * the component HierarchicalTable shows below an expanded row.
 */
package com.jidesoft.grid;

import java.awt.Component;

public interface HierarchicalTableComponentFactory {
	public Component createChildComponent(HierarchicalTable table, Object value, int row);

	public void destroyChildComponent(HierarchicalTable table, Component component, int row);
}
