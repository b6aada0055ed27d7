package com.obmevel.wallcooler.ui2.routing;

import static com.obmevel.wallcooler.core.bridge.PeerFixture.*;
import static org.junit.Assert.*;

import com.obmevel.ui.meter.JxScrollStackMeterBar;
import com.obmevel.util.history.JxTask;
import com.obmevel.vpn.JxIPRouter;
import com.obmevel.vpn.JxRoute;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.bridge.PeerFixture;
import com.obmevel.wallcooler.core.history.HistoryManager;
import com.obmevel.wallcooler.ui2.history.FlatTaskDetailPanel;
import com.obmevel.wallcooler.ui2.history.WallCoolerHistoryFrame;
import com.obmevel.wallcooler.ui2.history.WallCoolerHistoryPanel;
import com.obmevel.wallcooler.ui2.jide.CustomHierarchicalTable;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sourceforge.jpcap.net.EthernetPacket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The IP router view with the adapter of the capture device stand-in (-DWCAdapter), its performance meters, and the
 * task history (all tasks, errors and warnings, clear, a task's details, the panel's maximum), as the control frame
 * builds them.
 */
public class RouterAndHistoryViewsTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String DESCRIPTION = "Test Ethernet 77";
	/**
	 * Built once and shared by the tests, whose order is not fixed, so each test must allow for
	 * tasks the other left.
	 */
	private static WallCoolerHistoryFrame history;
	private static RoutingDisplayPanel router;

	@BeforeClass
	public static void setUp() throws Exception
	{
		System.setProperty("WCBaseDir", tmp.newFolder("user").getPath());
		System.setProperty("WCDebug", "true"); // keep System.out
		WallCoolerManager.getDefaultInstance().initialize();
		// Swing components are built on the event dispatch thread; invokeAndWait makes sure both
		// exist before any test runs.
		SwingUtilities.invokeAndWait(() -> {
			history = new WallCoolerHistoryFrame();
			router = new RoutingDisplayPanel();
		});
	}

	@AfterClass
	public static void tearDown()
	{
		// WCAdapter is set by a test, so it is cleared here along with the properties set in
		// setUp.
		System.clearProperty("WCAdapter");
		System.clearProperty("WCBaseDir");
		System.clearProperty("WCDebug");
	}

	@Test
	public void refreshShowsTheAdapterAndTheHistoryKeepsItsTask() throws Exception
	{
		// Comma-separated fields that Refresh must show as labels: name, address, mask, hardware
		// address, description, gateway.
		System.setProperty("WCAdapter", "eth7,192.168.77.5,255.255.255.0,02:00:00:00:77:05," + DESCRIPTION + ",192.168.77.1");
		// Panel 0 is All Tasks and panel 1 is Errors and Warnings, as the assertions below rely
		// on.
		WallCoolerHistoryPanel all = all(history, WallCoolerHistoryPanel.class).elementAt(0);
		WallCoolerHistoryPanel errors = all(history, WallCoolerHistoryPanel.class).elementAt(1);
		SwingUtilities.invokeAndWait(() -> {
			find(router, AbstractButton.class, "Refresh").doClick();
			for (String text : new String[] { DESCRIPTION, "eth7", "192.168.77.5", "255.255.255.0", "02:00:00:00:77:05", "192.168.77.1", "TRUE" })
				assertNotNull(text, find(router, JLabel.class, text));
			// Completed at once, so the start counts as a success and must not reach the errors
			// tab.
			HistoryManager.createIPRouterTask(WallCoolerManager.getDefaultInstance().getIPRouter(), "ROUTER_TASK_ACTION_START").complete();
		});

		// The adapter change is a warning: both tabs keep it; the successful start stays in All Tasks only
		SwingUtilities.invokeAndWait(() -> {
			JxTask update = task(all, "ROUTER_TASK_ACTION_ADAPTER_UPDATE");
			assertEquals("Network adapter: " + DESCRIPTION, update.getStatus().getLocalizedType());
			assertSame(update, task(errors, "ROUTER_TASK_ACTION_ADAPTER_UPDATE"));
			assertNotNull(task(all, "ROUTER_TASK_ACTION_START"));
			assertNull(task(errors, "ROUTER_TASK_ACTION_START"));

			// Details: a double click on the row shows the status and its help
			CustomHierarchicalTable table = find(errors, CustomHierarchicalTable.class, null);
			// The table may be sorted, so the view row is found through its actual row; the
			// assertions above show the task is in this tab.
			int row = 0;
			while (history(errors).elementAt(table.getActualRowAt(row)) != update)
				row++;
			table.setRowSelectionInterval(row, row);
			Rectangle cell = table.getCellRect(row, 1, true);
			// A press with a click count of 2 inside column 1 is taken as the double click that
			// opens the details.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 1, cell.y + 1, 2, false));
			FlatTaskDetailPanel details = find(table, FlatTaskDetailPanel.class, null);
			assertNotNull(find(details, JLabel.class, "<html><b>Network adapter: " + DESCRIPTION + "</b></html>"));
			assertEquals("The network adapter used by the IP router has changed.", find(details, JTextPane.class, null).getText());

			// Clear empties its own tab
			find(all, AbstractButton.class, "Clear").doClick();
			assertTrue(history(all).isEmpty());
			assertSame(update, task(errors, "ROUTER_TASK_ACTION_ADAPTER_UPDATE"));
		});
	}

	@Test
	public void aFullHistoryPanelDropsItsOldestTask() throws Exception
	{
		WallCoolerHistoryPanel all = all(history, WallCoolerHistoryPanel.class).elementAt(0);
		// The maximum goes in through the settings XML; the finally block puts back 500 so the
		// other test is not limited to 3.
		maximumTasksPerPanel("3");
		try
		{
			SwingUtilities.invokeAndWait(() -> {
				// Cleared first, so only the tasks made here count toward the maximum of 3.
				find(all, AbstractButton.class, "Clear").doClick();
				JxIPRouter ipRouter = WallCoolerManager.getDefaultInstance().getIPRouter();
				Vector<JxTask> tasks = new Vector<JxTask>();
				for (int i = 0; i < 3; i++)
					tasks.add(HistoryManager.createIPRouterTask(ipRouter, "ROUTER_TASK_ACTION_START"));
				int[] deleted = { -1 };
				// Listening only after the first three tasks, so the DELETE seen is the one the
				// fourth task causes.
				find(all, CustomHierarchicalTable.class, null).getSortableTableModelX().getActualModel().addTableModelListener(e -> {
					if (e.getType() == TableModelEvent.DELETE)
						deleted[0] = e.getFirstRow();
				});
				tasks.add(HistoryManager.createIPRouterTask(ipRouter, "ROUTER_TASK_ACTION_START"));
				// The fourth task pushes out the oldest: tasks 1 to 3 remain, and the removed row
				// was row 0 of the actual model.
				assertEquals(tasks.subList(1, 4), history(all));
				assertEquals("the removed task's row", 0, deleted[0]);
				for (JxTask task : tasks)
					task.complete(); // out of Errors and Warnings
			});
		}
		finally
		{
			maximumTasksPerPanel("500");
		}
	}

	@Test
	public void performanceShowsThePacketSizeInKB() throws Exception
	{
		JxIPRouter ipRouter = new JxIPRouter();
		JxRoute route = new JxRoute();
		ipRouter.getRouteTable().addRoute(route);
		// 1536 bytes on one route; the size bar shows kilobytes, 1536 / 1024 = 1.5.
		route.getStatistics().packetReceived(new EthernetPacket(14, new byte[1536]), 1536, true);
		RoutingPerformancePanel performance = callOnEdt(RoutingPerformancePanel::new);
		JxScrollStackMeterBar sizeBar = field(performance, "sizeBar");
		sizeBar.setAveragePointSize(1); // each refresh's value
		performance.setIPRouter(ipRouter);
		double[] shown = new double[1];
		// The assignment inside the condition keeps the reading that ended the wait, so the
		// assertion checks that same value.
		waitFor("the captured size", 10, () -> (shown[0] = PeerFixture.<double[]>field(sizeBar, "barValues")[0]) != 0);
		assertEquals(1.5, shown[0], 0.001);
	}

	/**
	 * Builds a root element holding only the maximum attribute and loads it as saved settings are
	 * loaded.
	 */
	private static void maximumTasksPerPanel(String max) throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element settings = doc.createElement(HistoryManager.XML_TAG_ROOT);
		settings.setAttribute(HistoryManager.XML_ATTR_MAXIMUM_TASKS_PER_PANEL, max);
		HistoryManager.getDefaultInstance().unserialize(doc, settings);
	}

	/**
	 * The first task in the panel's history with that action, or null when there is none.
	 */
	private static JxTask task(WallCoolerHistoryPanel panel, String action)
	{
		for (JxTask task : history(panel))
			if (task.getAction().equals(action))
				return task;
		return null;
	}
}
