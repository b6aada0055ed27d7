/*
 * Stand-in for the commercial JIDE Grids HierarchicalTable (not available here): a SortableTable whose expanded
 * rows grow taller and show, below their cells, the child component the factory makes for the
 * HierarchicalTableModel's child value.
 */
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class HierarchicalTable extends SortableTable {
	private HierarchicalTableComponentFactory componentFactory = null;
	private boolean singleExpansion = false;
	private Hashtable<Object, Component> childComponents = new Hashtable<Object, Component>();

	public void setComponentFactory(HierarchicalTableComponentFactory factory) {
		componentFactory = factory;
	}

	public void setSingleExpansion(boolean single) {
		singleExpansion = single;
	}

	private HierarchicalTableModel getHierarchicalModel() {
		TableModel model = getSortableTableModel().getActualModel();
		return (model instanceof HierarchicalTableModel) ? (HierarchicalTableModel) model : null;
	}

	private Object getChildValue(int row) {
		HierarchicalTableModel model = getHierarchicalModel();
		int actualRow = getActualRowAt(row);
		if (model == null || actualRow < 0 || !model.hasChild(actualRow))
			return null;
		return model.getChildValueAt(actualRow);
	}

	private Component getChildComponent(int row) {
		Object value = getChildValue(row);
		return (value == null) ? null : childComponents.get(value);
	}

	public boolean isExpanded(int row) {
		return getChildComponent(row) != null;
	}

	public void expandRow(int row) {
		HierarchicalTableModel model = getHierarchicalModel();
		int actualRow = getActualRowAt(row);
		if (model == null || componentFactory == null || actualRow < 0 || !model.isExpandable(actualRow) || isExpanded(row))
			return;
		if (singleExpansion) {
			for (int i = 0; i < getRowCount(); i++)
				collapseRow(i);
		}
		Object value = model.getChildValueAt(actualRow);
		Component c = componentFactory.createChildComponent(this, value, row);
		childComponents.put(value, c);
		add(c);
		updateRowHeights();
	}

	public void collapseRow(int row) {
		Object value = getChildValue(row);
		Component c = (value == null) ? null : childComponents.remove(value);
		if (c != null) {
			remove(c);
			componentFactory.destroyChildComponent(this, c, row);
			updateRowHeights();
		}
	}

	/**
	 * Gives expanded rows room for their child component and drops the components of rows that are gone.
	 */
	private void updateRowHeights() {
		Hashtable<Object, Component> shown = new Hashtable<Object, Component>();
		for (int row = 0; row < getRowCount(); row++) {
			Object value = getChildValue(row);
			Component c = (value == null) ? null : childComponents.get(value);
			if (c != null)
				shown.put(value, c);
			int height = getRowHeight() + ((c == null) ? 0 : c.getPreferredSize().height);
			if (getRowHeight(row) != height)
				setRowHeight(row, height);
		}
		for (Component c : childComponents.values()) {
			if (!shown.containsValue(c))
				remove(c);
		}
		childComponents = shown;
		revalidate();
		repaint();
	}

	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		if (childComponents != null && !childComponents.isEmpty())
			updateRowHeights();
	}

	public void doLayout() {
		super.doLayout();
		for (int row = 0; row < getRowCount(); row++) {
			Component c = getChildComponent(row);
			if (c != null) {
				Rectangle r = getCellRect(row, 0, true);
				c.setBounds(0, r.y + getRowHeight(), getWidth(), r.height - getRowHeight());
			}
		}
	}

	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		if (c instanceof JLabel)
			((JLabel) c).setVerticalAlignment(getRowHeight(row) > getRowHeight() ? JLabel.TOP : JLabel.CENTER);
		return c;
	}
}
