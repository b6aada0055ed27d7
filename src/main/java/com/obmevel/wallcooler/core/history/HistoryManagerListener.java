package com.obmevel.wallcooler.core.history;

import com.obmevel.util.history.JxTask;

/**
 * Called by createTask() on the creating thread, before the task starts.
 */
public interface HistoryManagerListener {
	public void onTaskCreated(HistoryManager manager, JxTask task);
}
