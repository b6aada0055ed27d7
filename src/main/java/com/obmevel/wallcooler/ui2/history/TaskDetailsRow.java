/*
 * Expandable tree-table row that returns the same fixed text for every column index.
 */
package com.obmevel.wallcooler.ui2.history;

import com.jidesoft.grid.DefaultExpandableRow;

public class TaskDetailsRow extends DefaultExpandableRow {
    public Object getValueAt(int i) {
        return "Hello";
    }
}
