/*
 * Callback that JxTask fires when a task starts and when it completes.
 */
package com.obmevel.util.history;

public interface JxTaskListener {
	public abstract void onTaskStarted(JxTask task);

	public abstract void onTaskCompleted(JxTask task, int statusCode);
}
