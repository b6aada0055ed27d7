/*
 * Holds a bounded list of tasks as a flat seven-column table that is also a hierarchical model and
 * a style model. addTask, removeTask, clearTasks and updateTask change or refresh the list and
 * fire the matching table events, synchronized on the model. getValueAt turns each task into icon,
 * time, origin, type, action, result and duration cells. hasChild lets only non-successful tasks
 * expand into a detail panel that FlatTaskTableComponentFactory builds from getChildValueAt. Rows
 * alternate between grey and white.
 */
package com.obmevel.wallcooler.ui2.history;

import com.obmevel.util.DateTimeUtil;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.history.JxTask;
import com.obmevel.wallcooler.core.history.HistoryManager;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.HierarchicalTableModel;
import com.jidesoft.grid.StyleModel;

import java.awt.Color;
import java.util.Date;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class FlatTaskTableModel extends AbstractTableModel implements HierarchicalTableModel, StyleModel {
	/**
	 * Column indexes; they must stay in step with the order of columnClasses and columnNames.
	 */
	public static final int TABLE_COLUMN_ICON = 0;
	public static final int TABLE_COLUMN_TIME = 1;
	public static final int TABLE_COLUMN_ORIGIN = 2;
	public static final int TABLE_COLUMN_TYPE = 3;
	public static final int TABLE_COLUMN_ACTION = 4;
	public static final int TABLE_COLUMN_RESULT = 5;
	public static final int TABLE_COLUMN_DURATION = 6;

	private static Class[] columnClasses = {
		javax.swing.Icon.class, String.class, String.class, String.class, String.class, String.class, String.class
	};

	private static String[] columnNames = {
		" ", "Time", "Origin", "Type", "Action", "Result", "Duration"
	};

	/**
	 * Rows in insertion order: index 0 is the oldest task and the last index the newest.
	 */
	private Vector<JxTask> tasks = new Vector<JxTask>();

	private DateTimeUtil dateTimeUtil = new DateTimeUtil();

	static CellStyle _cellStyle = new CellStyle();
	static {
		_cellStyle.setHorizontalAlignment(SwingConstants.TRAILING);
	}
	/**
	 * One shared style object, changed and returned by every getCellStyleAt call.
	 */
	CellStyle cellStyle = new CellStyle();
	private Color[] rowColors = {new Color(221, 221, 221), Color.white};

	/**
	 * Keeps the list at the limit given by the history manager by evicting the oldest task first.
	 * Example: with a limit of 100 and 100 tasks, row 0 is removed and a delete event fires for
	 * row 0. The new task then lands at index 99, and an insert event fires for row 99.
	 */
	public synchronized void addTask(JxTask task) {
		if (tasks.size()>=HistoryManager.getDefaultInstance().getMaximumTasksPerPanel()) {
			removeTask(tasks.get(0));
		}
		tasks.addElement(task);
		fireTableRowsInserted(tasks.size()-1, tasks.size()-1);
	}

	public synchronized void removeTask(JxTask task) {
		// The index is taken before removal so the delete event names the row the task held; a
		// task not in the list fires nothing.
		int row = tasks.indexOf(task);
		if (tasks.remove(task)) {
			fireTableRowsDeleted(row, row);
		}
	}

	public synchronized void clearTasks() {
		tasks.removeAllElements();
		fireTableDataChanged();
	}

	public synchronized void updateTask(JxTask task) {
		// Refreshes every row, whichever task changed.
		fireTableRowsUpdated(0, tasks.size()-1);
	}


	/**
	 * Returns null instead of throwing when row is outside the list.
	 */
	public JxTask getTaskAt(int row) {
		JxTask task = null;
		try {
			task = tasks.elementAt(row);
		} catch ( ArrayIndexOutOfBoundsException unexpected) {
		}
		return task;
	}

    /**
     * Maps the task's status code to a small icon; a null task, or a code other than error,
     * warning, running or success, gives null.
     */
    public static Icon getIcon(JxTask task) {
    	ImageIcon icon = null;

    	if (task==null) return null;

    	int statusCode = task.getStatusCode();

    	if (statusCode==JxStatus.STATUS_CODE_ERROR) {
    		icon = IconFactory.getImageIcon("icons/task/task_error", "small");
    	} else if (statusCode==JxStatus.STATUS_CODE_WARNING) {
    		icon = IconFactory.getImageIcon("icons/task/task_warning", "small");
    	} else if (statusCode==JxStatus.STATUS_CODE_RUNNING) {
    		icon = IconFactory.getImageIcon("icons/task_run", "small");
    	} else if (statusCode==JxStatus.STATUS_CODE_SUCCESS) {
    		icon = IconFactory.getImageIcon("icons/task/task_ok", "small");
    	}

    	return icon;
    }

	// **********************************************
	// **********************************************
	// AbstractTableModel methods
	// **********************************************
	// **********************************************
    public int getRowCount() {
        return tasks.size();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    public Class<?> getColumnClass(int columnIndex) {
        return columnClasses[columnIndex];
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // An empty string is returned for a row that does not exist and for a column index with no
        // branch.
        Object result = "";
        JxTask task = null;
        try {
        	task = tasks.elementAt(rowIndex);
        } catch( ArrayIndexOutOfBoundsException unexpected) {
        }
        if (task!=null) {
            JxStatus status = task.getStatus();

            if (columnIndex==TABLE_COLUMN_ICON) {
                result = getIcon(task);
            } else if (columnIndex==TABLE_COLUMN_TIME) {
            	// Shows the end time and falls back to the start time while the task has no end
            	// date.
            	Date date = task.getEndDate();
            	if (date==null) date = task.getStartDate();
           		result = dateTimeUtil.formatDateTimeShort(date);
            } else if (columnIndex==TABLE_COLUMN_ORIGIN) {
                result = task.getSourceName();
            } else if (columnIndex==TABLE_COLUMN_TYPE) {
                result = task.getLocalizedType();
            } else if (columnIndex==TABLE_COLUMN_ACTION) {
                result = task.getLocalizedAction();
            } else if (columnIndex==TABLE_COLUMN_DURATION) {
         		Date startDate = task.getStartDate();
         		Date endDate = task.getEndDate();

				// Duration stays 0 unless both dates exist; a start of 10:00:00 and an end of
				// 10:00:05 give 5000 ms before formatting.
				long duration = 0;
           		if (startDate!=null && endDate!=null) {
           			duration = endDate.getTime() - startDate.getTime();
           		}

          		result = dateTimeUtil.formatDuration(duration);
            } else if (columnIndex==TABLE_COLUMN_RESULT) {
            	// Prefers the status's own localized type; without a status, the text comes from
            	// the bare status code.
            	if (status!=null) {
            		result = status.getLocalizedType();
            	} else {
                	int statusCode = task.getStatusCode();
            		result = JxStatus.getLocalizedStatusCode(statusCode);
            	}
            }
        }

        return result;
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    // **********************************************
    // **********************************************
    // HierarchicalTableModel methods
    // **********************************************
    // **********************************************
    public boolean hasChild(int row) {
    	// Only an existing, non-successful task can expand; the null guard in getTaskAt covers
    	// stale row indexes.
    	JxTask task = getTaskAt(row);
        return (task!=null) && !task.isSuccess();
    }

    public boolean isExpandable(int row) {
        return hasChild(row);
    }

    public boolean isHierarchical(int row) {
        // Every row counts as hierarchical; whether it can open is decided by isExpandable.
        return true;
    }

    public Object getChildValueAt(int row) {
        // The child value is the task itself, which the component factory casts to JxTask.
        return getTaskAt(row);
    }

	// **********************************************
	// **********************************************
	// StyleModel methods
	// **********************************************
	// **********************************************
    public boolean isCellStyleOn() {
        return true;
    }

    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        // Even rows get light grey and odd rows white; row 3 gives 3 % 2 = 1, so white. The same
        // object comes back each time, so a caller must use it before the next call.
        if (rowIndex % 2 == 0) {
            cellStyle.setBackground(rowColors[0]);
        }
        else {
            cellStyle.setBackground(rowColors[1]);
        }

        return cellStyle;
    }
}
