package com.obmevel.wallcooler.ui2.routing;

import static com.obmevel.wallcooler.core.bridge.PeerFixture.all;
import static org.junit.Assert.*;

import com.obmevel.util.history.JxTask;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.history.HistoryManager;
import com.obmevel.wallcooler.ui2.history.FlatTaskDetailPanel;
import com.obmevel.wallcooler.ui2.history.FlatTaskTableModel;
import com.obmevel.wallcooler.ui2.history.WallCoolerHistoryFrame;
import com.obmevel.wallcooler.ui2.history.WallCoolerHistoryPanel;
import com.obmevel.wallcooler.ui2.jide.CustomHierarchicalTable;
import com.obmevel.wallcooler.ui2.performance.PerformanceDisplayPanel;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The IP router view with the adapter of the capture device stand-in (-DWCAdapter), the overall performance
 * view, and the task history (all tasks, errors and warnings, clear, a task's details), as the control frame
 * builds them.
 */
public class RouterAndHistoryViewsTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String DESCRIPTION = "Test Ethernet 77";
	private static WallCoolerHistoryFrame history;
	private static RoutingDisplayPanel router;

	@BeforeClass
	public static void setUp() throws Exception
	{
		System.setProperty("WCBaseDir", tmp.newFolder("user").getPath());
		System.setProperty("WCDebug", "true"); // keep System.out
		WallCoolerManager.getDefaultInstance().initialize();
		SwingUtilities.invokeAndWait(() -> {
			history = new WallCoolerHistoryFrame();
			router = new RoutingDisplayPanel();
		});
	}

	@AfterClass
	public static void tearDown()
	{
		System.clearProperty("WCAdapter");
		System.clearProperty("WCBaseDir");
		System.clearProperty("WCDebug");
	}

	@Test
	public void refreshShowsTheAdapterAndTheHistoryKeepsItsTask() throws Exception
	{
		System.setProperty("WCAdapter", "eth7,192.168.77.5,255.255.255.0,02:00:00:00:77:05," + DESCRIPTION + ",192.168.77.1");
		WallCoolerHistoryPanel all = find(history, WallCoolerHistoryPanel.class, 0);
		WallCoolerHistoryPanel errors = find(history, WallCoolerHistoryPanel.class, 1);
		SwingUtilities.invokeAndWait(() -> {
			button(router, "Refresh").doClick();
			router.updateTimer();
			new PerformanceDisplayPanel().updateTimer(); // meters over all bridges' sockets
			for (String text : new String[] { DESCRIPTION, "eth7", "192.168.77.5", "255.255.255.0", "02:00:00:00:77:05", "192.168.77.1", "TRUE" })
				assertNotNull(text, label(router, text));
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
			CustomHierarchicalTable table = find(errors, CustomHierarchicalTable.class, 0);
			int row = 0;
			while (model(errors).getTaskAt(table.getActualRowAt(row)) != update)
				row++;
			table.setRowSelectionInterval(row, row);
			Rectangle cell = table.getCellRect(row, 1, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 1, cell.y + 1, 2, false));
			FlatTaskDetailPanel details = find(table, FlatTaskDetailPanel.class, 0);
			assertNotNull(label(details, "<html><b>Network adapter: " + DESCRIPTION + "</b></html>"));
			assertEquals("The network adapter used by the IP router has changed.", find(details, JTextPane.class, 0).getText());

			// Clear empties its own tab
			button(all, "Clear").doClick();
			assertEquals(0, model(all).getRowCount());
			assertSame(update, task(errors, "ROUTER_TASK_ACTION_ADAPTER_UPDATE"));
		});
	}

	private static FlatTaskTableModel model(WallCoolerHistoryPanel panel)
	{
		return (FlatTaskTableModel) find(panel, CustomHierarchicalTable.class, 0).getSortableTableModelX().getActualModel();
	}

	private static JxTask task(WallCoolerHistoryPanel panel, String action)
	{
		FlatTaskTableModel model = model(panel);
		for (int i = 0; i < model.getRowCount(); i++)
			if (model.getTaskAt(i).getAction().equals(action))
				return model.getTaskAt(i);
		return null;
	}

	private static AbstractButton button(Container c, String text)
	{
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		return null;
	}

	private static JLabel label(Container c, String text)
	{
		for (JLabel l : all(c, JLabel.class))
			if (text.equals(l.getText()))
				return l;
		return null;
	}

	private static <T> T find(Container c, Class<T> type, int index)
	{
		return all(c, type).elementAt(index);
	}
}
