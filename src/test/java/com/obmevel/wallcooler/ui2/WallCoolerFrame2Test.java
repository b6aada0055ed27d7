package com.obmevel.wallcooler.ui2;

import static com.obmevel.wallcooler.core.bridge.PeerFixture.close;
import static com.obmevel.wallcooler.core.bridge.PeerFixture.find;
import static org.junit.Assert.*;

import com.obmevel.wallcooler.ui2.account.MyAccountDisplayPanel;
import com.obmevel.wallcooler.ui2.control.ControlFrameMenuBar;
import com.obmevel.wallcooler.ui2.performance.PerformanceDisplayPanel;
import com.obmevel.wallcooler.ui2.routing.RoutingDisplayPanel;
import com.jidesoft.swing.JideButton;

import java.awt.Component;
import java.awt.Container;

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
}
