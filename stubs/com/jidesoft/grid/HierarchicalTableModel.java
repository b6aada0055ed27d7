/*
 * Stand-in for the commercial JIDE Grids interface HierarchicalTableModel (not available here): tells
 * HierarchicalTable which rows have a child and what value the child component shows.
 */
package com.jidesoft.grid;

public interface HierarchicalTableModel {
	public boolean hasChild(int row);

	public boolean isExpandable(int row);

	public Object getChildValueAt(int row);
}
