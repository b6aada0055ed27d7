package com.obmevel.util.history;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class holds Task information. Below several names that are independent
 * from each other are mentioned
 * <ul>
 * <li>action: task action that will be localized via getLocalizedAction() method</li>
 * <li>type: task type that will be localized via getLocalizedType() method</li>
 * </ul>
 * 
 * The following logic will be followed to set or create each name
 * <ul>
 * <li>action: this is the action taken by this task. It is kept as the type
 * of an internal status object; <code>getAction</code> returns it as is and
 * <code>getLocalizedAction</code> returns its localized value</li>
 * <li>type: the type given to the constructor; <code>getLocalizedType</code>
 * returns its localized value</li>
 * </ul>
 * 
 */
public class JxTask {
	/**
	 * Task types and actions are looked up in this bundle, which is separate from the status
	 * bundle.
	 */
	private static final String DEFAULT_RESOURCE_BUNDLE = "res.locale.task";

	// type is the problem type reported by this task
	private String type;

	// status are the list of status taken by this task
	private Vector<JxStatus> statuses;

	// parent task
	private JxTask parentTask;

	// start date and end date
	private Date startDate;

	private Date endDate;

	// source ID
	private long sourceID;

	// source name
	private String sourceName;

	// this status represents action taken by this task
	private JxStatus actionStatus;

	// listeners
	private Vector<JxTaskListener> listeners;

	// constructor
	public JxTask(String type, String action) {
		this.type = null;
		statuses = new Vector<JxStatus>();
		parentTask = null;
		startDate = null;
		endDate = null;
		// -1 marks a source ID that was never set.
		sourceID = -1;
		sourceName = null;
		// The action is stored as the type of a JxStatus so it gets the same param-suffixed key
		// lookup as statuses.
		actionStatus = new JxStatus();
		listeners = new Vector<JxTaskListener>();

		this.type = type;
		actionStatus.setType(action);
		actionStatus.setResourceBundle(DEFAULT_RESOURCE_BUNDLE);
	}

	/**
	 * Sets the source name for this task
	 */
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	/**
	 * Return the source name for this task
	 * 
	 * @return String representing source name.
	 * @see setSourceName
	 */
	public String getSourceName() {
		return sourceName;
	}

	/**
	 * Sets the source ID for this task
	 */
	public void setSourceID(long sourceID) {
		this.sourceID = sourceID;
	}

	/**
	 * Return the source ID for this task
	 * 
	 * @return long representing source ID.
	 * @see setSourceID
	 */
	public long getSourceID() {
		return sourceID;
	}

	/**
	 * Set the task parameters for the action
	 * 
	 * <p>
	 * Note that this is action is different from its status's parameters
	 * </p>
	 * 
	 * @param key
	 *            representing Parameter keys
	 * @param value
	 *            representing Parameter values
	 */
	public void setParam(String key, Object value) {
		// These params change the action's bundle key: action "COPY" with param "file" is looked
		// up as "COPY_1_file".
		actionStatus.setParam(key, value);
	}

	/**
	 * Return the start date and time for this task
	 * 
	 * @return Date representing start time of this task.
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Returns the end date and time for this task
	 * 
	 * @return Date representing end time of this task.
	 */
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * Returns if this task has been completed
	 * 
	 * @return True if this task has been completed, false otherwise
	 */
	public boolean isCompleted() {
		// Only complete() sets endDate, and start() is not required before it.
		return (endDate != null);
	}

	/**
	 * Returns the status code for this task
	 * 
	 * <p>
	 * status code is the worst status code among its statuses
	 * </p>
	 * 
	 * @return status code
	 */
	public int getStatusCode() {
		// Starts from SUCCESS once completed, otherwise RUNNING. Each non-success status overrides
		// it in order, and the scan stops at the first ERROR. Otherwise the last non-success code
		// wins: WARNING then INFO gives INFO, while WARNING, ERROR, INFO gives ERROR.
		int statusCode = (isCompleted() ? JxStatus.STATUS_CODE_SUCCESS : JxStatus.STATUS_CODE_RUNNING);

		// other statuses may override completed status
		Enumeration<JxStatus> e = statuses.elements();
		while (e.hasMoreElements()) {
			JxStatus status = e.nextElement();
			if (!status.isSuccess()) {
				statusCode = status.getStatusCode();

				// if status's status code was error, then we won't
				// search for
				// a
				// worst status code
				if (statusCode == JxStatus.STATUS_CODE_ERROR) {
					break;
				}
			}
		}

		return statusCode;
	}

	/**
	 * Returns the overall status for this task
	 * 
	 * <p>
	 * returns the worst status among its statuses
	 * </p>
	 * 
	 * @return overall status for this task
	 */
	public JxStatus getStatus() {
		// Same scan as getStatusCode. Returns null when there are no statuses or all are success,
		// even for a task that is not completed.
		JxStatus status = null;

		// search in statuses to find a worst code
		Enumeration<JxStatus> e = statuses.elements();
		while (e.hasMoreElements()) {
			JxStatus currentStatus = e.nextElement();

			if (!currentStatus.isSuccess()) {
				status = currentStatus;

				// if status's status code was error, then we won't
				// search
				// for
				// a
				// worst status code
				if (currentStatus.getStatusCode() == JxStatus.STATUS_CODE_ERROR) {
					break;
				}
			}
		}

		return status;
	}

	/**
	 * Returns the overall success or warning status for this task
	 * 
	 * @return True if this status shows success or warning, false otherwise
	 */
	public boolean isSuccessOrWarning() {
		// Every code other than ERROR counts here, including RUNNING and INFO.
		return (getStatusCode() != JxStatus.STATUS_CODE_ERROR);
	}

	/**
	 * Returns the overall success status for this task
	 * 
	 * @return True if this status shows success or running, false otherwise
	 */
	public boolean isSuccess() {
		// WARNING and INFO count as not successful here, while RUNNING counts as successful.
		return ((getStatusCode() == JxStatus.STATUS_CODE_SUCCESS) || (getStatusCode() == JxStatus.STATUS_CODE_RUNNING));
	}

	/**
	 * Sets parent task
	 * 
	 * <p>
	 * The parent task receives the events of this task when this task has
	 * no listeners
	 * </p>
	 * 
	 * @param task
	 *            parent task
	 */
	public void setParentTask(JxTask task) {
		parentTask = task;
	}

	/**
	 * Returns parent task
	 * 
	 * <p>
	 * The parent task receives the events of this task when this task has
	 * no listeners
	 * </p>
	 * 
	 * @return parent task
	 * @see setParentTask
	 */
	public JxTask getParentTask() {
		return parentTask;
	}

	/**
	 * Returns the type of the task
	 * 
	 * @return type of the task
	 */
	public String getType() {
		return type;
	}

	/**
	 * Returns the action taken by this task is not localized. The action is
	 * used to show the progress of the problem
	 * 
	 * @return Name of the action taken on the task
	 */
	public String getAction() {
		return actionStatus.getType();
	}

	/**
	 * Returns localized name of the action taken for this task. The action is
	 * used to show the progress of the problem
	 * 
	 * @return localized name of the action taken for this task
	 */
	public String getLocalizedAction() {
		// Passes the task bundle explicitly, so the action is never looked up in the status
		// bundle.
		return actionStatus.getLocalizedType(DEFAULT_RESOURCE_BUNDLE);
	}

	/**
	 * Returns localized type
	 * 
	 * @return localized type
	 */
	public String getLocalizedType() {
		// With null args the pattern is returned unformatted; a null type gives "<null>".
		return JxStatus.getLocalizedValue(DEFAULT_RESOURCE_BUNDLE, getType(), null);
	}

	/**
	 * Add the task status
	 * 
	 * <p>
	 * This is the exit status of the action
	 * </p>
	 * 
	 * @param status
	 *            exit status of this task
	 */
	public void addStatus(JxStatus status) {
		// A null status throws NullPointerException. A status already added to another task is
		// re-parented here but stays in that task's list.
		status.setParentTask(this);
		statuses.addElement(status);
	}

	/**
	 * Adds a task listener to this task
	 * 
	 * @param listener
	 *            the new task listener for this task
	 */
	public void addTaskListener(JxTaskListener listener) {
		// Duplicates by equals are ignored, so a listener is notified once per event.
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	/**
	 * Removes a task listener from this task
	 * 
	 * @param listener
	 *            the old task listener of this task
	 */
	public void removeTaskListener(JxTaskListener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Notify this task listener about status changes
	 */
	protected void fire_onTaskStarted(JxTask task) {
		// Own listeners take precedence: the parent sees the event only when this task has none,
		// and the search continues up the chain. The original task is passed along so upper
		// listeners see which child fired.
		if (listeners.size() == 0) {
			// if no listener is available, then propagate events to parent
			if (getParentTask() != null) {
				getParentTask().fire_onTaskStarted(task);
			}
		} else {
			// The loop reads the live vector size on each pass, so a listener added during a
			// callback is also called.
			for (int index = 0; index < listeners.size(); index++) {
				listeners.elementAt(index).onTaskStarted(task);
			}
		}
	}

	protected void fire_onTaskCompleted(JxTask task, int statusCode) {
		if (listeners.size() == 0) {
			// if no listener is available, then propagate events to parent
			if (getParentTask() != null) {
				getParentTask().fire_onTaskCompleted(task, statusCode);
			}
		} else {
			for (int index = 0; index < listeners.size(); index++) {
				listeners.elementAt(index).onTaskCompleted(task, statusCode);
			}
		}
	}

	/**
	 * Call this method to notify the start of task
	 */
	public void start() {
		// Calling start again resets startDate and fires another started event.
		startDate = new Date();
		fire_onTaskStarted(this);
	}

	/**
	 * Call this method to notify the completion of the task
	 */
	public void complete() {
		// endDate is set before the status code is computed, so a task with no failing statuses
		// reports SUCCESS rather than RUNNING.
		endDate = new Date();
		fire_onTaskCompleted(this, getStatusCode());
	}

} // JxTask
