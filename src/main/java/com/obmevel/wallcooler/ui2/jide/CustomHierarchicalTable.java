/*
 * Hierarchical table whose sortable wrapper is a StripeSortableTableModel, giving striped rows,
 * and whose sortable model callers can fetch through getSortableTableModelX.
 */
package com.obmevel.wallcooler.ui2.jide;

import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.ISortableTableModel;

import javax.swing.table.TableModel;

public class CustomHierarchicalTable extends HierarchicalTable {
	protected ISortableTableModel createSortableTableModel(TableModel inModel) {
		return new StripeSortableTableModel(inModel);
	}

	public ISortableTableModel getSortableTableModelX() {
		return getSortableTableModel();
	}
}
