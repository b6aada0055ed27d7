package com.obmevel.wallcooler.ui2.action;

import com.obmevel.util.thread.JxThread;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.obmevel.wallcooler.ui2.WallCoolerFrame2;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Removes a bridge after confirmation: stops it if started, removes it from the
 * bridge manager and saves the settings.
 */
public class BridgeRemoveAction extends AbstractAction
{
	private Bridge bridge = null;
	private boolean updateName = true;

	public BridgeRemoveAction()
	{
		update();
	}

	public void setUpdateName(boolean updateName)
	{
		this.updateName = updateName;
		update();
	}

	public void setBridge(Bridge bridge)
	{
		this.bridge = bridge;
		update();
	}

	private void update()
	{
		// Without a name the action shows only its icon; the tooltip stays.
		putValue(NAME, updateName ? "Remove Bridge" : null);
		putValue(SHORT_DESCRIPTION, "Remove Bridge");
		putValue(SMALL_ICON, IconFactory.getImageIcon((bridge != null) ? IconFactory.ACTION_REMOVE : IconFactory.ACTION_REMOVE_OFF, IconFactory.SIZE_MEDIUM));
		setEnabled(bridge != null);
	}

	public void actionPerformed(ActionEvent e)
	{
		// Copied so a later setBridge() does not change which bridge is removed.
		Bridge b = bridge;
		if (b == null)
			return;

		// The dialog centers on the event source when it is a Component, otherwise on the screen.
		Component parent = (e != null && e.getSource() instanceof Component) ? (Component) e.getSource() : null;
		int answer = JOptionPane.showConfirmDialog(parent, "Remove the bridge '" + b.getName() + "'?",
			"Remove Bridge", JOptionPane.YES_NO_OPTION);
		if (answer != JOptionPane.YES_OPTION)
			return;

		new RemoveThread(b).start();
	}

	class RemoveThread extends JxThread
	{
		private Bridge b;

		RemoveThread(Bridge b)
		{
			this.b = b;
		}

		/**
		 * Stopping runs off the event thread; removal and saving go back to the event thread only
		 * after stop() returns.
		 */
		public void run()
		{
			if (b.isStarted())
				b.stop();

			// Bridge manager listeners update the UI
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					WallCoolerManager.getDefaultInstance().getBridgeManager().removeBridge(b);
					WallCoolerFrame2.saveSettings();
				}
			});
		}
	}
}
