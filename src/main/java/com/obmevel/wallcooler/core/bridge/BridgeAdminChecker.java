package com.obmevel.wallcooler.core.bridge;

import com.obmevel.util.log.JxLogger;
import com.obmevel.util.thread.JxTimer;
import com.obmevel.util.thread.JxTimerListener;
import com.obmevel.vpn.JxIPRouter;
import com.obmevel.vpn.JxIPRouterListener;
import com.obmevel.wallcooler.core.WallCoolerManager;

import net.ateb.xjpcap.NetworkAdapter;

/**
 *	Checking thread for admin connection
 */
public class BridgeAdminChecker {

	private JxLogger logger = new JxLogger(this);

	private Bridge bridge = null;

	private boolean started = true;
	private JxTimer adminTimer = new JxTimer(true, true);

	/**
	 *	Default Constructor
	 */
	public BridgeAdminChecker(Bridge bridge) {

		this.bridge = bridge;

		// Add Router Listener
		JxIPRouter router = getIPRouter();
		router.addRouterListener(new IPRouterWatcher());

		// Configure Admin Socket Timer
		adminTimer.setTimeout(getBridge().getAdminReconDelay());
		adminTimer.addTimerListener(new AdminSocketTimerWatcher());
	}

	/**
	 *	IPRouter Accesor
	 */
	public JxIPRouter getIPRouter() {
		return WallCoolerManager.getDefaultInstance().getIPRouter();
	}

	/**
	 *	Bridge Accesor
	 */
	public Bridge getBridge() {
		return bridge;
	}

	/**
	 *	Start Admin Socket Checker
	 */
	public void start() {
		logger.logInfo("Start", "OK");
		started = true;
		adminTimer.start();
	}

	/**
	 *	Is Admin Socket Checker Started
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 *	Stop Admin Socket Checker
	 */
	public void stop() {
		logger.logInfo("Stop", "OK");
		started = false;
		adminTimer.stop();
	}

	/**
	 *	Check Bridge Admin Connection (wakeup timer)
	 */
	public void checkConnection() {
		// A no-op unless the checker is started and the timer is running.
		if (isStarted()) {
			if (adminTimer.isRunning())
				adminTimer.wakeup();
		}
	}

	/**
	 *	Timer Listener
	 */
	class AdminSocketTimerWatcher implements JxTimerListener {

		/**
		 *	Default Constructor
		 */
		public AdminSocketTimerWatcher() {}

		/**
		 *	On Timer
		 */
		@Override
		public void onTimer() {
			synchronized(this) {
				try {
					// short pause before checking the admin socket
					this.wait(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Checked again after the pause so that a stop during the wait skips the check.
			if (!isStarted())
				return; // stopped during the pause: stop() interrupts it
			BridgeAdminConnection admin = getBridge().getAdminConnection();
			admin.checkAdminSocket();
		}
	}

	/**
	 *	IPRouter Listener
	 */
	class IPRouterWatcher implements JxIPRouterListener {

		/**
		 *	Default Constructor
		 */
		public IPRouterWatcher() {}

		/**
		 *	On Router Status Changed
		 */
		@Override
		public void onRouterStatusChanged(JxIPRouter router, int oldStatus, int newStatus) {
			if (newStatus == JxIPRouter.STATUS_RUNNING) {
				checkConnection();
			}
			else if (newStatus == JxIPRouter.STATUS_STOPPED) {

				Bridge bridge = getBridge();
				// The socket is reset only for a RUNNING bridge.
				if (bridge.isRunning()) {
					BridgeAdminConnection admin = bridge.getAdminConnection();
					admin.resetAdminSocket();
				}
			}
		}

		/**
		 *	On Router Network Adapter Changed
		 */
		@Override
		public void onRouterNetworkAdapterChanged(JxIPRouter router, NetworkAdapter adapter) {
		}

		/**
		 *	On Router Network Adapter List Changed
		 */
		@Override
		public void onRouterNetworkAdapterListChanged(JxIPRouter router) {
		}

		/**
		 *	On Router Info
		 */
		@Override
		public void onRouterInfo(JxIPRouter router, int level, String message) {
		}
	}
}
