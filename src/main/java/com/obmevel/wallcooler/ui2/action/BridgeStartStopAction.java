package com.obmevel.wallcooler.ui2.action;

import com.obmevel.util.thread.JxThread;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.bridge.BridgeListener;
import com.obmevel.wallcooler.core.service.WCService;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.obmevel.wallcooler.ui2.bridge.BridgeDisplayPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Starts a stopped bridge or stops a started one. Name, icon and tooltip follow the
 * state of the bridge; the work runs on a thread since Bridge.start/stop block.
 */
public class BridgeStartStopAction extends AbstractAction
{
	private Bridge bridge = null;
	private BridgeDisplayPanel displayPanel = null;
	private JButton button = null;
	private boolean updateName = true;
	private String iconSize = IconFactory.SIZE_MEDIUM;
	private BridgeWatcher bridgeWatcher = new BridgeWatcher();

	public BridgeStartStopAction()
	{
		update();
	}

	public void setUpdateName(boolean updateName)
	{
		this.updateName = updateName;
		update();
	}

	public void setIconSize(String iconSize)
	{
		this.iconSize = iconSize;
		update();
	}

	/**
	 * The given button is disabled while the bridge is being started or stopped.
	 */
	public void setButton(JButton button)
	{
		this.button = button;
	}

	public void setBridge(Bridge bridge, BridgeDisplayPanel displayPanel)
	{
		// The listener moves only when the bridge changes, so calling again with the same bridge
		// does not register bridgeWatcher twice. The display panel is replaced on every call.
		if (this.bridge != bridge)
		{
			if (this.bridge != null)
				this.bridge.removeBridgeListener(bridgeWatcher);
			if (bridge != null)
				bridge.addBridgeListener(bridgeWatcher);
			this.bridge = bridge;
		}
		this.displayPanel = displayPanel;
		update();
	}

	private void update()
	{
		// A missing bridge counts as stopped, and the action is then disabled.
		boolean started = (bridge != null) && bridge.isStarted();
		String name = started ? "Stop Bridge" : "Start Bridge";

		// A null name leaves only the icon and tooltip on the button; the tooltip always keeps the
		// text.
		putValue(NAME, updateName ? name : null);
		putValue(SHORT_DESCRIPTION, name);
		putValue(SMALL_ICON, IconFactory.getImageIcon(started ? IconFactory.DISCONNECT : IconFactory.CONNECT, iconSize));
		setEnabled(bridge != null);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (bridge == null)
			return;

		// Apply pending edits of the bridge view before (re)starting
		if (displayPanel != null)
			displayPanel.updateObject();
		if (button != null)
			button.setEnabled(false);

		// The thread gets the bridge and button as they are at click time, so a later setBridge
		// does not change what a running thread toggles.
		new StartStopThread(bridge, button).start();
	}

	class StartStopThread extends JxThread
	{
		private Bridge b;
		private JButton btn;

		StartStopThread(Bridge b, JButton btn)
		{
			this.b = b;
			this.btn = btn;
		}

		public void run()
		{
			// Start or stop is decided from the state when the thread runs, not when the click
			// happened.
			if (b.isStarted())
				b.stop();
			else
				b.start();

			// Back on the event thread. The button comes back only while the account is signed in,
			// and update() relabels it from the new state.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					if (btn != null)
						btn.setEnabled(WallCoolerManager.getDefaultInstance().getOnlineAccount().isSignedIn());
					update();
				}
			});
		}
	}

	class BridgeWatcher implements BridgeListener
	{
		public void onStatusChanged(Bridge b, int iOldStatus, int iNewStatus)
		{
			// Status events may arrive on other threads, so the Swing update is posted to the
			// event thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					update();
				}
			});
		}
		public void onSettingsChanged(Bridge b)
		{
		}
		public void onServiceRegistered(Bridge b, WCService service)
		{
		}
		public void onServiceUnregistered(Bridge b, WCService service)
		{
		}
	}
}
