package com.obmevel.wallcooler.ui2.action;

import com.obmevel.util.thread.JxThread;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.bridge.BridgeManager;
import com.obmevel.wallcooler.ui2.IconFactory;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;

/**
 * Starts every stopped bridge (type 0) or stops every started bridge (type 1).
 */
public class BridgeStartAllAction extends AbstractAction
{
	private int type = 0;
	private boolean updateName = true;

	public BridgeStartAllAction()
	{
		update();
	}

	public void setUpdateName(boolean updateName)
	{
		this.updateName = updateName;
		update();
	}

	public void setType(int type)
	{
		this.type = type;
		update();
	}

	private void update()
	{
		String name = (type == 0) ? "Start All Bridges" : "Stop All Bridges";

		putValue(NAME, updateName ? name : null);
		putValue(SHORT_DESCRIPTION, name);
		putValue(SMALL_ICON, IconFactory.getImageIcon((type == 0) ? IconFactory.CONNECT_ALL : IconFactory.DISCONNECT_ALL, IconFactory.SIZE_MEDIUM));
	}

	public void actionPerformed(ActionEvent e)
	{
		// The type is read at click time; a later setType() does not change a running thread.
		new StartAllThread(type).start();
	}

	class StartAllThread extends JxThread
	{
		private int t;

		StartAllThread(int t)
		{
			this.t = t;
		}

		public void run()
		{
			BridgeManager manager = WallCoolerManager.getDefaultInstance().getBridgeManager();
			if (t == 1)
			{
				manager.autoStopBridges();
				return;
			}

			// Iterates over a copy, so the bridge list may change while bridges start.
			Vector bridges = new Vector(manager.getBridges());
			for (int i = 0; i < bridges.size(); i++)
			{
				Bridge bridge = (Bridge) bridges.elementAt(i);
				// Bridges start one after another on this thread; started bridges are skipped.
				if (!bridge.isStarted())
					bridge.start();
			}
		}
	}
}
