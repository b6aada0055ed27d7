package com.obmevel.wallcooler.ui2.jide;

import static org.junit.Assert.*;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleModel;

import java.awt.Color;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import org.junit.Test;

/**
 * The striped sortable model over a model with its own cell styles: the wrapped model's style of the row shown,
 * striped by the row shown.
 */
public class StripeSortableTableModelTest
{
	/** Rows "b" and "a": row 0 centred, row 1 without a style of its own. */
	static class StyledModel extends AbstractTableModel implements StyleModel
	{
		public int getRowCount()
		{
			return 2;
		}

		public int getColumnCount()
		{
			return 1;
		}

		public Object getValueAt(int row, int column)
		{
			return row == 0 ? "b" : "a";
		}

		public CellStyle getCellStyleAt(int row, int column)
		{
			if (row != 0)
				return null;
			CellStyle style = new CellStyle();
			style.setHorizontalAlignment(SwingConstants.CENTER);
			return style;
		}

		public boolean isCellStyleOn()
		{
			return true;
		}
	}

	@Test
	public void sortedRowsKeepTheirOwnStyle()
	{
		StripeSortableTableModel model = new StripeSortableTableModel(new StyledModel());
		// Ascending on column 0: "a" comes before "b", so view row 0 is wrapped row 1 and view row
		// 1 is wrapped row 0.
		model.sortColumn(0, false, true); // shows "a" (row 1), then "b" (row 0)

		CellStyle first = model.getCellStyleAt(0, 0);
		// -1 is the unset alignment: wrapped row 1 gives no style, yet the striped model still
		// gives it one with a background.
		assertEquals(-1, first.getHorizontalAlignment());
		assertEquals(Color.white, first.getBackground());
		CellStyle second = model.getCellStyleAt(1, 0);
		assertEquals(SwingConstants.CENTER, second.getHorizontalAlignment());
		// The stripe follows the view row (0 white, 1 grey), while the alignment follows the
		// wrapped row.
		assertEquals(new Color(221, 221, 221), second.getBackground());
	}
}
