/*
 * Stand-in for the commercial JIDE Grids TreeTableModel (not available here): a table model over a list of rows;
 * subclasses give the columns.
 */
package com.jidesoft.grid;

import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public abstract class TreeTableModel extends AbstractTableModel {
	private List<Object> rows = new Vector<Object>();

	public void setOriginalRows(List<Object> rows) {
		this.rows = rows;
		fireTableDataChanged();
	}

	/**
	 * Inserts a row at the index (-1 appends).
	 */
	public void addRow(int index, DefaultExpandableRow row, boolean fireEvent) {
		if (index < 0)
			index = rows.size();
		rows.add(index, row);
		if (fireEvent)
			fireTableRowsInserted(index, index);
	}

	public void removeRow(DefaultExpandableRow row) {
		int index = rows.indexOf(row);
		if (index >= 0) {
			rows.remove(index);
			fireTableRowsDeleted(index, index);
		}
	}

	/**
	 * Counts only the listed rows, never the children of expanded rows as JIDE's TreeTableModel
	 * does.
	 */
	public int getRowCount() {
		return rows.size();
	}

	public Object getValueAt(int row, int column) {
		return ((DefaultExpandableRow) rows.get(row)).getValueAt(column);
	}
}
