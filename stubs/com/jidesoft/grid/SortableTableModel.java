/*
 * Stand-in for the commercial JIDE Grids SortableTableModel (not available here): wraps a table model, relays its
 * events and shows its rows sorted on one column (in model order until sortColumn is called).
 */
package com.jidesoft.grid;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class SortableTableModel extends AbstractTableModel implements ISortableTableModel, TableModelListener {
	private TableModel model;
	private int[] rows = new int[0];
	private int sortedColumn = -1;
	private boolean ascending = true;

	public SortableTableModel(TableModel model) {
		this.model = model;
		model.addTableModelListener(this);
		sort();
	}

	public TableModel getActualModel() {
		return model;
	}

	public int getActualRowAt(int row) {
		int[] theRows = rows;
		return (row < 0 || row >= theRows.length) ? -1 : theRows[row];
	}

	/**
	 * reset is ignored: this stub sorts on one column only, while JIDE keeps the earlier sorted
	 * columns when reset is false.
	 */
	public void sortColumn(int column, boolean reset, boolean ascending) {
		sortedColumn = column;
		this.ascending = ascending;
		sort();
		fireTableDataChanged();
	}

	private void sort() {
		Integer[] order = new Integer[model.getRowCount()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		if (sortedColumn >= 0 && sortedColumn < model.getColumnCount())
			Arrays.sort(order, new Comparator<Integer>() {
				public int compare(Integer row1, Integer row2) {
					Object v1 = model.getValueAt(row1, sortedColumn);
					Object v2 = model.getValueAt(row2, sortedColumn);
					int result;
					if (v1 == null || v2 == null)
						result = (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
					else if (v1 instanceof Comparable && v1.getClass() == v2.getClass())
						result = ((Comparable) v1).compareTo(v2);
					else
						result = v1.toString().compareTo(v2.toString());
					return ascending ? result : -result;
				}
			});
		int[] theRows = new int[order.length];
		for (int i = 0; i < order.length; i++)
			theRows[i] = order[i];
		rows = theRows;
	}

	public void tableChanged(TableModelEvent e) {
		sort();
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
			fireTableStructureChanged();
		else if (sortedColumn < 0)
			fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
		else if (e.getType() == TableModelEvent.UPDATE && e.getLastRow() != Integer.MAX_VALUE)
			fireTableRowsUpdated(0, rows.length - 1);
		else
			fireTableDataChanged();
	}

	public int getRowCount() {
		return rows.length;
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public Class<?> getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public Object getValueAt(int row, int column) {
		int actualRow = getActualRowAt(row);
		return actualRow < 0 ? null : model.getValueAt(actualRow, column);
	}
}
