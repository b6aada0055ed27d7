/*
 * Stand-in for the commercial JIDE Grids DefaultExpandableRow (not available here): a row of a TreeTableModel,
 * giving the value of each column.
 */
package com.jidesoft.grid;

public abstract class DefaultExpandableRow {
	public abstract Object getValueAt(int column);
}
