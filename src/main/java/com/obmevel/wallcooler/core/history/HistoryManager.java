package com.obmevel.wallcooler.core.history;

import com.obmevel.util.history.JxTask;
import com.obmevel.util.xml.XMLUtils;
import com.obmevel.vpn.JxIPRouter;
import com.obmevel.wallcooler.core.Manager;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.service.WCService;
import com.obmevel.wallcooler.log.WCCLogUtil;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The task history: creates and starts the tasks of the bridges, connections,
 * services and IP router and tells its listeners. Only its settings are
 * saved; the history panels keep the latest tasks.
 */
public class HistoryManager extends Manager {
	public static final String XML_TAG_ROOT = "History";
	public static final String XML_ATTR_MAXIMUM_TASKS_PER_PANEL = "MaximumTasksPerPanel";

	public static final String TASK_TYPE_BRIDGE = "BRIDGE_TASK";
	public static final String TASK_TYPE_SERVICE = "SERVICE_TASK";
	public static final String TASK_TYPE_CONNECTION = "CONNECTION_TASK";
	public static final String TASK_TYPE_ROUTER = "ROUTER_TASK";

	private static HistoryManager defaultInstance = new HistoryManager();

	private int maximumTasksPerPanel = 500;
	private final Vector<HistoryManagerListener> listeners = new Vector<HistoryManagerListener>();

	public static HistoryManager getDefaultInstance() {
		return defaultInstance;
	}

	public static JxTask createBridgeTask(Bridge bridge, String action) {
		return getDefaultInstance().createTask(TASK_TYPE_BRIDGE, action, bridge.getId(), bridge.getName());
	}

	/**
	 * The trimmed socket type text, then the bridge name in parentheses.
	 */
	public static JxTask createConnectionTask(Bridge bridge, String socketType, String action) {
		return getDefaultInstance().createTask(TASK_TYPE_CONNECTION, action, bridge.getId(),
				WCCLogUtil.formatSocketType(socketType).trim() + " (" + bridge.getName() + ")");
	}

	public static JxTask createServiceTask(WCService service, String action) {
		return getDefaultInstance().createTask(TASK_TYPE_SERVICE, action, service.getBridge().getId(),
				service.toString());
	}

	/**
	 * The router belongs to no bridge, so its tasks use -1 as source ID.
	 */
	public static JxTask createIPRouterTask(JxIPRouter router, String action) {
		return getDefaultInstance().createTask(TASK_TYPE_ROUTER, action, -1, "IP Router");
	}

	/**
	 * Listeners are told before start() is called, so each sees the task before it runs.
	 */
	private JxTask createTask(String type, String action, long sourceID, String sourceName) {
		JxTask task = new JxTask(type, action);
		task.setSourceID(sourceID);
		task.setSourceName(sourceName);
		fireTaskCreated(task);
		task.start();
		return task;
	}

	public int getMaximumTasksPerPanel() {
		return maximumTasksPerPanel;
	}

	/**
	 * A listener already registered is not added again.
	 */
	public synchronized void addTaskManagerListener(HistoryManagerListener listener) {
		if (!listeners.contains(listener))
			listeners.addElement(listener);
	}

	/**
	 * Iterates over a copy, so a listener added during the loop is first called on the next task.
	 */
	private void fireTaskCreated(JxTask task) {
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++)
			((HistoryManagerListener) all[i]).onTaskCreated(this, task);
	}

	@Override
	public void serialize(Document doc, Element parent) {
		XMLUtils.setIntAttribute(parent, XML_ATTR_MAXIMUM_TASKS_PER_PANEL, getMaximumTasksPerPanel());
	}

	@Override
	public void unserialize(Document doc, Element parent) {
		// A missing attribute keeps the current value, 500 unless set before.
		maximumTasksPerPanel = XMLUtils.getIntAttribute(parent, XML_ATTR_MAXIMUM_TASKS_PER_PANEL,
				getMaximumTasksPerPanel());
	}

	@Override
	public String getRootNodeName() {
		return XML_TAG_ROOT;
	}
}
