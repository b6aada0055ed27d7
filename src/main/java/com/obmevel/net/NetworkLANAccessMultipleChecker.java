package com.obmevel.net;

import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.util.thread.JxThread;
import com.obmevel.vpn.JxIPRouter;

/**
 * Uses multiple methods, each in its own thread, to determine whether a distant host
 * is accessible from the LAN or not.
 */
public class NetworkLANAccessMultipleChecker
{
	public static final int CHECK_MAX_TIME = 2000;

	public static final int METHOD_TYPE_ARP = 0;
	public static final int METHOD_TYPE_PING = 1;
	public static final int METHOD_TYPE_JAVA_CHECK = 2;
	public static final int METHOD_TYPE_TCP_ECHO = 3;

	/**
	 * The lock is shared by every call on this instance. A success in one call can wake another
	 * call that is running at the same time.
	 */
	private final Object lock = new Object();

	public NetworkLANAccessMultipleChecker()
	{
		super();
	}

	/**
	 * Determines whether the specified distant host
	 * is accessible from the LAN of the current host,
	 * using multiple check operations
	 * (ARP, Ping, Java, TCP echo).
	 * Public addresses are never considered accessible from the LAN.
	 * @param host
	 * @param router
	 * @return boolean
	 */
	public boolean isAddressAccessibleFromLAN(long host, JxIPRouter router)
	{
		boolean r = false;
		// Returns for public addresses before any checker thread is started.
		if (IPAddressUtil.isPublicAddress(host))
			return false;

		//Créer les méthodes de vérification
		int iMethods = 4;
		LANMethodChecker[] methods = new LANMethodChecker[iMethods];
		methods[METHOD_TYPE_ARP] =
			new LANMethodChecker(host, router, METHOD_TYPE_ARP);
		methods[METHOD_TYPE_PING] =
			new LANMethodChecker(host, router, METHOD_TYPE_PING);
		methods[METHOD_TYPE_JAVA_CHECK] =
			new LANMethodChecker(host, router, METHOD_TYPE_JAVA_CHECK);
		methods[METHOD_TYPE_TCP_ECHO] =
			new LANMethodChecker(host, router, METHOD_TYPE_TCP_ECHO);

		//Démarrer
		for (int i = 0; i < methods.length; i++)
			methods[i].start();

		//Attendre un résultat
		synchronized (lock)
		{
			try
			{
				// Waits at most 2500 ms, which is 500 ms beyond each method's CHECK_MAX_TIME. The
				// first positive result ends the wait early. An interrupt also ends it, and the
				// results are read as they stand.
				lock.wait(2500L);
			}
			catch (InterruptedException iE)
			{
			}
		}

		//Finir !
		for (int i = 0; i < methods.length; i++)
		{
			// One successful method is enough. Every thread is stopped whatever its result.
			if (methods[i].getResult())
			{
				r = true;
			}
			//Tuer le thread
			methods[i].stop();
		}

		return r;
	}

	/**
	 * Method-specific checker, which runs as an individual thread.
	 */
	class LANMethodChecker extends JxThread
	{
		private long address;
		private JxIPRouter ipRouter;
		private boolean result;
		private int methodType;

		public LANMethodChecker(long sourceAddress, JxIPRouter sourceRouter, int methodType)
		{
			super();
			this.address = sourceAddress;
			this.ipRouter = sourceRouter;
			this.methodType = methodType;
			this.result = false;
		}

		public long getAddress()
		{
			return address;
		}
		public JxIPRouter getRouter()
		{
			return ipRouter;
		}
		public boolean getResult()
		{
			return result;
		}

		@Override
		public void run()
		{
			boolean r = false;

			if (methodType == METHOD_TYPE_ARP)
				r = NetworkUtil.isAddressAccessibleFromLANUsingARP(getAddress(), getRouter(), CHECK_MAX_TIME);
			if (methodType == METHOD_TYPE_PING)
				r = NetworkUtil.isAddressAccessibleFromLANUsingPing(getAddress());
			if (methodType == METHOD_TYPE_JAVA_CHECK)
				r = NetworkUtil.isAddressAccessibleFromLANUsingJava(getAddress(), CHECK_MAX_TIME);
			if (methodType == METHOD_TYPE_TCP_ECHO)
			{
				//Port echo
				int port = 7;
				r = NetworkUtil.isAddressAccessibleFromLANUsingTCPConnection(getAddress(), port, CHECK_MAX_TIME);
			}

			if (r)
			{
				// This is set before taking the lock, so the waiting thread sees it once it
				// reacquires the lock after the notify.
				this.result = true;

				//Réveille le thread en attente
				synchronized (lock)
				{
					lock.notifyAll();
				}
			}
		}
	}
}
