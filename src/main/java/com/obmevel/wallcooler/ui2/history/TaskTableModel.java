/*
 * Tree-table model of TaskRow objects with the seven history columns. It keeps a map from each
 * task to its row so removeTask can find the row to drop. The table given to the constructor is
 * handed to each row so that task completion can refresh it.
 */
package com.obmevel.wallcooler.ui2.history;

import com.obmevel.util.history.JxTask;
import com.jidesoft.grid.TreeTableModel;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTable;

public class TaskTableModel extends TreeTableModel {
	public static final int TABLE_COLUMN_TREE = 0;
	public static final int TABLE_COLUMN_TIME = 1;
	public static final int TABLE_COLUMN_ORIGIN = 2;
	public static final int TABLE_COLUMN_TYPE = 3;
	public static final int TABLE_COLUMN_ACTION = 4;
	public static final int TABLE_COLUMN_RESULT = 5;
	public static final int TABLE_COLUMN_DURATION = 6;

	private static Class[] columnClasses = {
		TaskRow.class, String.class, String.class, String.class, String.class, String.class, String.class
	};

	private static String[] columnNames = {
		" ", "Time", "Origin", "Type", "Action", "Result", "Duration"
	};

	/**
	 * One row per task; adding the same task again replaces its map entry with the new row.
	 */
	private Hashtable<JxTask, TaskRow> rowsByTask = new Hashtable<JxTask, TaskRow>();

	private JTable table = null;

	public TaskTableModel(JTable table) {
		super();
		// An empty row list is installed before any addRow call.
		setOriginalRows(new Vector<Object>());
		this.table = table;
	}

	public synchronized void addTask(JxTask task) {
		TaskRow taskRow = new TaskRow(task, this.table);
		this.rowsByTask.put(task, taskRow);
		addRow(-1, taskRow, true);
	}

	public synchronized void removeTask(JxTask task) {
		TaskRow taskRow = this.rowsByTask.get(task);
		// A task that was never added is ignored.
		if (taskRow!=null) {
			removeRow(taskRow);
		}
	}

    public Class getColumnClass(int column) {
        return columnClasses[column];
    }

	public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }
}
