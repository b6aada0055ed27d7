package com.obmevel.wallcooler.ui2.action;

import com.obmevel.util.thread.JxThread;
import com.obmevel.wallcooler.core.WallCoolerManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Signs out of the online account. Signing out stops the bridges, so it runs on a
 * thread; the account's status event then brings the sign in view.
 */
public class WallCoolerSignOutAction extends AbstractAction
{
	public WallCoolerSignOutAction()
	{
		super("Sign Out");
	}

	public void actionPerformed(ActionEvent e)
	{
		// Each click starts a new thread, so repeated clicks call signOut once per click.
		new SignOutThread().start();
	}

	class SignOutThread extends JxThread
	{
		public void run()
		{
			WallCoolerManager.getDefaultInstance().getOnlineAccount().signOut();
		}
	}
}
