package com.obmevel.wallcooler.ui2;

import static org.junit.Assert.*;

import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.ui2.account.MyAccountDisplayPanel;
import com.obmevel.wallcooler.ui2.control.ControlFrameMenuBar;
import com.obmevel.wallcooler.ui2.performance.PerformanceDisplayPanel;
import com.obmevel.wallcooler.ui2.routing.RoutingDisplayPanel;
import com.jidesoft.swing.JideButton;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The program's start builds the main window, whose navigation buttons show the display panels. */
public class WallCoolerFrame2Test
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@AfterClass
	public static void tearDown() throws Exception
	{
		close(WallCoolerFrame2.getInstance());
		System.clearProperty("WCBaseDir");
		System.clearProperty("WCDebug");
	}

	/**
	 * Closes a main window of a test without the exit, and drops the window's listeners from the bridge manager
	 * and the account (they would go on following, and saving, in the tests run after it in this JVM).
	 */
	public static void close(final WallCoolerFrame2 frame) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
				frame.getControlFrame().stopTimer();
				frame.dispose();
			}
		});
		WallCoolerManager wcm = WallCoolerManager.getDefaultInstance();
		removeWindowListeners(wcm.getBridgeManager());
		removeWindowListeners(wcm.getOnlineAccount());
	}

	private static void removeWindowListeners(Object source) throws Exception
	{
		Field field = source.getClass().getDeclaredField("listeners");
		field.setAccessible(true);
		Vector<?> listeners = (Vector<?>) field.get(source);
		synchronized (listeners)
		{
			for (int i = listeners.size() - 1; i >= 0; i--)
				if (listeners.elementAt(i).getClass().getName().startsWith("com.obmevel.wallcooler.ui2."))
					listeners.removeElementAt(i);
		}
	}

	@Test
	public void startShowsTheMainWindowAndItsDisplayPanels() throws Exception
	{
		System.setProperty("WCBaseDir", tmp.newFolder("user").getPath());
		System.setProperty("WCDebug", "true"); // keep System.out
		WallCoolerFrame2.main(new String[0]);

		final WallCoolerFrame2 frame = WallCoolerFrame2.getInstance();
		final Component[] shown = new Component[4];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
				assertTrue(frame.isShowing());
				assertNotNull(find(frame, ControlFrameMenuBar.class, null));
				shown[0] = workspace(frame); // the account view comes first
				String[] buttons = { "Sign In", "IP Router", "Performance" };
				for (int i = 0; i < buttons.length; i++)
				{
					find(frame, JideButton.class, buttons[i]).doClick();
					shown[i + 1] = workspace(frame);
				}
			}
		});
		assertTrue(shown[0] instanceof MyAccountDisplayPanel);
		assertTrue(shown[1] instanceof MyAccountDisplayPanel);
		assertTrue(shown[2] instanceof RoutingDisplayPanel);
		assertTrue(shown[3] instanceof PerformanceDisplayPanel);
	}

	private static Component workspace(WallCoolerFrame2 frame)
	{
		Container workspace = frame.getControlFrame().getDockingManager().getWorkspace();
		assertEquals(1, workspace.getComponentCount());
		assertTrue(workspace.getComponent(0).isShowing());
		return workspace.getComponent(0);
	}

	private static <T extends Component> T find(Container root, Class<T> type, String text)
	{
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c) && (text == null || text.equals(((JideButton) c).getText())))
				return type.cast(c);
			if (c instanceof Container)
			{
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
