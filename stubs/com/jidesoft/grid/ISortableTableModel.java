/*
 * Stand-in for the commercial JIDE Grids interface ISortableTableModel (not available here): a table model that
 * shows the rows of another model in sorted order.
 */
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface ISortableTableModel extends TableModel {
	public void sortColumn(int column, boolean reset, boolean ascending);

	public int getActualRowAt(int row);

	public TableModel getActualModel();
}
