/*
 * Wraps one task as a tree-table row and produces the seven cell values in the same column order
 * as TaskTableModel. Column 0 returns the row itself so TaskRowCellRenderer can draw its status
 * icon. The constructor registers a listener on the task. When the task completes, the listener
 * refreshes the whole model of the table given at construction.
 */
package com.obmevel.wallcooler.ui2.history;

import com.obmevel.util.DateTimeUtil;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.history.JxTask;
import com.obmevel.util.history.JxTaskListener;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.jidesoft.grid.DefaultExpandableRow;

import java.util.Date;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class TaskRow extends DefaultExpandableRow {
	private JxTask task = null;
	private TaskWatcher watcher = new TaskWatcher();
	private JTable table = null;
	private DateTimeUtil dateTimeUtil = new DateTimeUtil();

	public TaskRow(JxTask task, JTable table) {
		this.task = task;
		this.table = table;
		// Registers at construction, so from then on the task holds a reference to this row.
		task.addTaskListener(this.watcher);
	}

	public JxTask getTask() {
		return this.task;
	}

    /**
     * Same status-code mapping as FlatTaskTableModel.getIcon; unmatched codes give null.
     */
    public Icon getIcon() {
    	ImageIcon icon = null;

    	int statusCode = getTask().getStatusCode();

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

    public String getName() {
    	return getTask().getLocalizedType();
    }

    /**
     * Columns 1 to 6 mirror FlatTaskTableModel.getValueAt; any other index gives an empty string.
     */
    public Object getValueAt(int column) {
        Object result = "";
        JxTask task = getTask();
        JxStatus status = task.getStatus();

        if (column==0) {
            result = this;
        } else if (column==1) {
        	Date date = task.getEndDate();
        	if (date==null) date = task.getStartDate();
       		result = dateTimeUtil.formatDateTimeShort(date);
        } else if (column==2) {
            result = task.getSourceName();
        } else if (column==3) {
            result = task.getLocalizedType();
        } else if (column==4) {
            result = task.getLocalizedAction();
        } else if (column==6) {
     		Date startDate = task.getStartDate();
     		Date endDate = task.getEndDate();

			// Stays zero unless both dates are set.
			long duration = 0;
       		if (startDate!=null && endDate!=null) {
       			duration = endDate.getTime() - startDate.getTime();
       		}

      		result = dateTimeUtil.formatDuration(duration);
        } else if (column==5) {
        	if (status!=null) {
        		result = status.getLocalizedType();
        	} else {
            	int statusCode = task.getStatusCode();
        		result = JxStatus.getLocalizedStatusCode(statusCode);
        	}
        }

        return result;
    }

	class TaskWatcher implements JxTaskListener {
		public void onTaskStarted(JxTask task) {
		}

		/**
		 * The table's model must be an AbstractTableModel, or the cast throws; every completion
		 * refreshes all rows, whatever the status code.
		 */
		public void onTaskCompleted(JxTask task, int statusCode) {
	    	if (!task.isSuccess()) {
	    	}
			((AbstractTableModel)table.getModel()).fireTableDataChanged();
		}
	}
}
