/*
 * Sortable wrapper that also supplies cell styles. It uses the wrapped model's style when that
 * model is a StyleModel, then paints even view rows white and odd ones light gray.
 */
package com.obmevel.wallcooler.ui2.jide;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.StyleModel;

import java.awt.Color;

import javax.swing.table.TableModel;

public class StripeSortableTableModel extends SortableTableModel implements StyleModel {
	protected final Color BACKGROUND1 = Color.white;
	protected final Color BACKGROUND2 = new Color(221, 221, 221);

	private StyleModel styleDelegate=null;
	CellStyle cellStyle = new CellStyle();

	public StripeSortableTableModel(TableModel inModel) {
		super(inModel);

		if (inModel instanceof StyleModel)
			styleDelegate = (StyleModel)inModel;
	}

	public CellStyle getCellStyleAt(int row, int column) {
		CellStyle theStyle = cellStyle;

		if (styleDelegate != null) {
		  // The wrapped model is asked with the unsorted row index, so its styles follow the data
		  // while the stripes follow screen position; for example, view row 3 is always gray.
		  theStyle = styleDelegate.getCellStyleAt(getActualRowAt(row), column);
		}
		if (theStyle == null)
			theStyle = cellStyle;

		if (row % 2 == 0)
			theStyle.setBackground(BACKGROUND1);
		else
			theStyle.setBackground(BACKGROUND2);
		return theStyle;
	}

	public boolean isCellStyleOn() {
		return true;
	}
}
