package com.obmevel.wallcooler.ui2.bridge;

import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.account.VediviOnlineAccount;
import com.obmevel.wallcooler.core.account.VediviOnlineAccountListener;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.bridge.BridgeListener;
import com.obmevel.wallcooler.core.service.WCService;

import javax.swing.SwingUtilities;

/**
 * Watches a bridge and the online account and turns their events, which come
 * from worker threads, into calls of onUIStatusChanged on the event thread.
 */
public abstract class BridgeUIStatusWatcher implements BridgeListener, VediviOnlineAccountListener
{
	private Bridge bridge = null;

	/**
	 * Follows the bridge and the account; null follows neither.
	 */
	public void setBridge(Bridge b)
	{
		// Detaches from the old bridge first, so a watcher follows at most one bridge.
		if (bridge != null)
			bridge.removeBridgeListener(this);

		bridge = b;

		VediviOnlineAccount account = WallCoolerManager.getDefaultInstance().getOnlineAccount();
		// The account listener is added on each non-null call and removed only when null is
		// passed.
		if (b != null)
		{
			b.addBridgeListener(this);
			account.addListener(this);
		}
		else
			account.removeListener(this);
	}

	public Bridge getBridge()
	{
		return bridge;
	}

	/**
	 * Called on the event thread when the bridge changed.
	 */
	public abstract void onUIStatusChanged(Bridge b);

	/**
	 * Called on the event thread when the online account changed.
	 */
	public void onUIStatusChanged(VediviOnlineAccount account)
	{
	}

	/**
	 * b is the bridge that sent the event, which may not be the followed bridge by the time the
	 * runnable runs.
	 */
	private void postBridgeChanged(final Bridge b)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				onUIStatusChanged(b);
			}
		});
	}

	public void onStatusChanged(Bridge b, int oldStatus, int newStatus)
	{
		postBridgeChanged(b);
	}

	public void onSettingsChanged(Bridge b)
	{
		postBridgeChanged(b);
	}

	public void onServiceRegistered(Bridge b, WCService service)
	{
		postBridgeChanged(b);
	}

	public void onServiceUnregistered(Bridge b, WCService service)
	{
		postBridgeChanged(b);
	}

	/**
	 * Account events come from worker threads too, so they are posted to the event thread like
	 * bridge events.
	 */
	public void onStatusChanged(final VediviOnlineAccount account, int oldStatus, int newStatus)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				onUIStatusChanged(account);
			}
		});
	}
}
