/*
 * Stand-in for the commercial JIDE Grids interface StyleModel (not available here): a table model that gives each
 * cell a CellStyle, applied by SortableTable when rendering.
 */
package com.jidesoft.grid;

public interface StyleModel {
	public CellStyle getCellStyleAt(int row, int column);

	public boolean isCellStyleOn();
}
