package com.obmevel.wallcooler.ui2;

import com.obmevel.util.log.JxLogger;
import com.obmevel.util.thread.JxThread;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.account.VediviOnlineAccount;
import com.obmevel.wallcooler.ui2.control.WallCoolerControlFrame;
import com.jidesoft.plaf.LookAndFeelFactory;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The main window of WallCooler and the start of the program.
 */
public class WallCoolerFrame2 extends JFrame
{
	private static JxLogger logger = new JxLogger(WallCoolerFrame2.class);
	private static WallCoolerFrame2 instance = null;

	private WallCoolerControlFrame controlFrame = null;

	public WallCoolerFrame2()
	{
		super("WallCooler");
		controlFrame = new WallCoolerControlFrame();
		setContentPane(controlFrame);
		// Closing is left to windowClosing(), so exit() runs before the program ends.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				exit();
			}
		});
		setSize(960, 680);
		setLocationRelativeTo(null);
	}

	public static WallCoolerFrame2 getInstance()
	{
		return instance;
	}

	public WallCoolerControlFrame getControlFrame()
	{
		return controlFrame;
	}

	/**
	 * Saves the settings, logging a failure.
	 */
	public static void saveSettings()
	{
		// Failures are only logged; callers go on as if the settings were saved.
		try
		{
			WallCoolerManager.getDefaultInstance().save();
		} catch (IOException ex)
		{
			logger.log(Level.WARNING, "Settings", "Save failed", ex);
		}
	}

	/**
	 * Saves the settings, signs out (which stops the bridges), stops the IP
	 * router and ends the program.
	 */
	private void exit()
	{
		controlFrame.stopTimer();
		// The window goes away at once; saving, signing out and stopping the router run on
		// ExitThread, off the event thread.
		dispose();
		new ExitThread().start();
	}

	public static void main(String[] args) throws Exception
	{
		WallCoolerManager wcm = WallCoolerManager.getDefaultInstance();
		wcm.initialize();
		try
		{
			wcm.load();
		} catch (IOException ex)
		{
			logger.log(Level.INFO, "Settings", "No settings loaded, using defaults", ex);
		}

		// invokeAndWait sets instance before AutoStartThread starts; getInstance() returns null
		// until then.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// Installed before the frame and its Jide components are created.
				LookAndFeelFactory.installJideExtension();
				instance = new WallCoolerFrame2();
				instance.setVisible(true);
			}
		});

		new AutoStartThread().start();
	}

	// Named classes: JxLogger names its logger by the canonical class name, which anonymous classes lack.

	static class AutoStartThread extends JxThread
	{
		public void run()
		{
			WallCoolerManager.getDefaultInstance().performAutoStart();
		}
	}

	static class ExitThread extends JxThread
	{
		public void run()
		{
			WallCoolerManager wcm = WallCoolerManager.getDefaultInstance();
			saveSettings();
			VediviOnlineAccount account = wcm.getOnlineAccount();
			// An automatic sign in still running at start is cancelled instead of signing out.
			if (account.isAutoSigningIn())
				account.cancelAutoSignIn();
			else
				account.signOut();
			wcm.getIPRouter().stop();
			// Ends the JVM even if other threads are still running.
			System.exit(0);
		}
	}
}
