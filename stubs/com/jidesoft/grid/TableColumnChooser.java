/*
 * Stand-in for the commercial JIDE Grids TableColumnChooser (not available here): the column chooser popup is not
 * offered, so install does nothing.
 */
package com.jidesoft.grid;

import javax.swing.JTable;

public class TableColumnChooser {
	public static void install(JTable table) {
	}
}
