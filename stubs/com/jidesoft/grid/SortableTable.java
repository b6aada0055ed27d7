/*
 * Stand-in for the commercial JIDE Grids SortableTable (not available here): a JTable that wraps any model in a
 * sortable model (createSortableTableModel) and applies the StyleModel cell styles when rendering.
 */
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class SortableTable extends JTable {
	public void setModel(TableModel model) {
		super.setModel(model instanceof ISortableTableModel ? model : createSortableTableModel(model));
	}

	protected ISortableTableModel createSortableTableModel(TableModel model) {
		return new SortableTableModel(model);
	}

	public ISortableTableModel getSortableTableModel() {
		return (ISortableTableModel) getModel();
	}

	/**
	 * Returns the row of the wrapped model shown at the given view row, -1 for none.
	 */
	public int getActualRowAt(int row) {
		return getSortableTableModel().getActualRowAt(row);
	}

	/**
	 * These setters ignore their argument in this stub; in JIDE they switch column resizing,
	 * auto-resizing, row resizing and sort order numbers.
	 */
	public void setColumnResizable(boolean resizable) {
	}

	public void setColumnAutoResizable(boolean resizable) {
	}

	public void setRowResizable(boolean resizable) {
	}

	public void setShowSortOrderNumber(boolean show) {
	}

	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		ISortableTableModel model = getSortableTableModel();
		StyleModel styleModel = null;
		int styleRow = row;
		if (model instanceof StyleModel)
			styleModel = (StyleModel) model;
		else if (model.getActualModel() instanceof StyleModel) {
			styleModel = (StyleModel) model.getActualModel();
			styleRow = model.getActualRowAt(row);
		}
		if (styleModel != null && styleRow >= 0 && styleModel.isCellStyleOn()) {
			// the style object is shared by the models and changes on every call: read it at once
			CellStyle style = styleModel.getCellStyleAt(styleRow, convertColumnIndexToModel(column));
			if (style.getBackground() != null && !isCellSelected(row, column))
				c.setBackground(style.getBackground());
			if (style.getHorizontalAlignment() >= 0 && c instanceof JLabel)
				((JLabel) c).setHorizontalAlignment(style.getHorizontalAlignment());
		}
		return c;
	}
}
