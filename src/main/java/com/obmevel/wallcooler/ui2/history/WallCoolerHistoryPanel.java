/*
 * Lists root history tasks in a sortable, expandable table and can pop up an alert as each one
 * starts. The panel registers with the default HistoryManager, and that registration attaches one
 * shared TaskWatcher to every task created afterwards. The watcher feeds taskTableModel: on start
 * it adds a root task that passes the minStatus filter, and on completion it updates or removes
 * the task. The table draws from that model, and the Clear button empties it. showAlerts and
 * minStatus are read when each task event arrives, so changing them affects later events only.
 */
package com.obmevel.wallcooler.ui2.history;

import com.obmevel.util.history.JxStatus;
import com.obmevel.util.history.JxTask;
import com.obmevel.util.history.JxTaskListener;
import com.obmevel.wallcooler.core.history.HistoryManager;
import com.obmevel.wallcooler.core.history.HistoryManagerListener;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.obmevel.wallcooler.ui2.jide.CustomHierarchicalTable;
import com.obmevel.wallcooler.util.JTableUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jidesoft.dialog.JideOptionPane;
import com.jidesoft.grid.ISortableTableModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class WallCoolerHistoryPanel extends JPanel
{
	private JPanel rootPanel;
	private JScrollPane tableScrollPane;
	private JButton clearButton;
	private CustomHierarchicalTable taskTable;

	/**
	 * One row per listed root task; the Clear button, the task watcher and the table all act on
	 * this single model.
	 */
	private FlatTaskTableModel taskTableModel;

	private boolean showAlerts;
	private HistoryTaskAlert taskAlert;

	/**
	 * Shared threshold for both filters: a root task is added only if its starting status is at
	 * least this value, and any task completing below it is removed.
	 */
	private int minStatus;

	/**
	 * A single listener instance, attached to every task the history manager creates.
	 */
	private TaskWatcher taskWatcher;

	public WallCoolerHistoryPanel()
	{
		// Must run before anything else here, because it builds rootPanel, tableScrollPane and
		// clearButton, which the rest of the constructor uses.
		createComponents();

		taskTable = new CustomHierarchicalTable();
		taskTableModel = new FlatTaskTableModel();
		showAlerts = false;
		taskAlert = null;
		minStatus = JxStatus.STATUS_CODE_SUCCESS;

		taskWatcher = new TaskWatcher();

		setOpaque(false);
		setLayout(new BorderLayout());
		add(rootPanel, BorderLayout.CENTER);

		HistoryManager aManager = HistoryManager.getDefaultInstance();
		// Only tasks created after this registration reach the panel, so tasks that already exist
		// are never listed.
		aManager.addTaskManagerListener(new TaskManagerWatcher());

		taskTable.setModel(taskTableModel);
		tableScrollPane.getViewport().setView(taskTable);
		tableScrollPane.getViewport().setBackground(taskTable.getBackground());
		taskTable.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent inEvent) {
				JTable aTable = (JTable) inEvent.getSource();
				Point aPoint = inEvent.getPoint();
				if (inEvent.getClickCount() == 2) {
					int aRow = aTable.rowAtPoint(aPoint);
					// The toggle acts on the selected row, not the row under the pointer; the
					// pointer row is only checked to be a real row, so a double click below the
					// last row does nothing.
					int aRow2 = taskTable.getSelectedRow();
					if (aRow >= 0 && aRow2 >= 0) {
						if (taskTable.isExpanded(aRow2))
							taskTable.collapseRow(aRow2);
						else
							taskTable.expandRow(aRow2);
					}
				}
			}
		});

		clearButton.setIcon(IconFactory.getImageIcon("icons/clear", "small"));
		clearButton.addActionListener(new ClearButtonWatcher());

		// Runs after setModel, since it reads the table's sortable model and sizes its columns.
		configureTable();
	}

	public void setShowAlerts(boolean inBool)
	{
		showAlerts = inBool;
	}

	public boolean getShowAlerts()
	{
		return showAlerts;
	}

	public void setMinStatus(int inValue)
	{
		minStatus = inValue;
	}

	public int getMinStatus()
	{
		return minStatus;
	}

	private void configureTable()
	{
		CustomHierarchicalTable aTable = taskTable;
		aTable.setPreferredScrollableViewportSize(new Dimension(600, 400));
		// Only one row can be open at a time, so expanding a row by double click collapses any
		// other open row.
		aTable.setSingleExpansion(true);
		aTable.setName("Program Table");
		aTable.setShowGrid(false);
		aTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Supplies the component shown beneath a row when it is expanded.
		aTable.setComponentFactory(new FlatTaskTableComponentFactory());

		JTableUtil.initializeDefaults(aTable);

		ISortableTableModel aSModel = aTable.getSortableTableModelX();
		aSModel.sortColumn(FlatTaskTableModel.TABLE_COLUMN_TIME, false, false);

		// Seven columns, indexes 0 to 6, get their starting widths here.
		JTableUtil.setColumnSize(taskTable, 0, 45);
		JTableUtil.setColumnSize(taskTable, 1, 120);
		JTableUtil.setColumnSize(taskTable, 2, 100);
		JTableUtil.setColumnSize(taskTable, 3, 100);
		JTableUtil.setColumnSize(taskTable, 4, 100,true);
		JTableUtil.setColumnSize(taskTable, 5, 100,true);
		JTableUtil.setColumnSize(taskTable, 6, 60);

	}

	private void showTaskAlert(JxTask inTask)
	{
		// The alert dialog is created on first use, parented to this panel's frame, and reused for
		// every later alert.
		if (taskAlert == null)
			taskAlert = new HistoryTaskAlert(JideOptionPane.getFrameForComponent(this));

		taskAlert.showAlert(inTask);
	}

	class ClearButtonWatcher implements ActionListener{
		public void actionPerformed(ActionEvent e) {
			taskTableModel.clearTasks();
		}
	}

	class TaskWatcher implements JxTaskListener{
		public void onTaskStarted(JxTask inTask)
		{
			//Show all ROOT tasks
			if (inTask.getParentTask() == null &&
					inTask.getStatusCode() >= getMinStatus()) {
				// Alerts are raised only for a task that has just been added, and only while
				// showAlerts is on.
				taskTableModel.addTask(inTask);
				synchronized (this)
				{
					if (getShowAlerts())
						showTaskAlert(inTask);
				}
			}
		}

		public void onTaskCompleted(JxTask inTask, int inCompleteStatus)
		{
			// Runs for every task this watcher is attached to, child tasks included. A completion
			// status below minStatus drops the task from the table, and any other status refreshes
			// its row.
			if (inCompleteStatus < getMinStatus()) {
				taskTableModel.removeTask(inTask);
			}
			else {
				//Update in-place
				taskTableModel.updateTask(inTask);
			}
		}

	}

	class TaskManagerWatcher implements HistoryManagerListener{
		public void onTaskCreated(HistoryManager inManager, JxTask inTask)
		{
			inTask.addTaskListener(taskWatcher);
		}
	}

	private void createComponents() {
		rootPanel = new JPanel();
		// Two by two grid: the scroll pane fills the top row across both columns and takes the
		// spare height, and the button and spacer share the bottom row.
		rootPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		tableScrollPane = new JScrollPane();
		rootPanel.add(tableScrollPane, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		clearButton = new JButton();
		clearButton.setText("Clear");
		rootPanel.add(clearButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final Spacer spacer1 = new Spacer();
		// The spacer takes the spare width of the bottom row, which keeps the Clear button at its
		// left end.
		rootPanel.add(spacer1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
	}

}
