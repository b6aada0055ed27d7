package com.obmevel.wallcooler.core.service.NetworkManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** More address checks are queued than the queue holds while the listener takes the results. */
public class LocalAddressAsyncCheckerTest
{
	/**
	 * If a check is lost, the count never reaches 100 and the timeout fails the test.
	 */
	@Test(timeout = 20000)
	public void everyQueuedCheckIsDone() throws Exception
	{
		LocalAddressAsyncChecker checker = new LocalAddressAsyncChecker();
		final AtomicInteger done = new AtomicInteger();
		checker.addListener(new LocalAddressAsyncCheckerListener() {
			public void onLocalAddressCheckDone(long address, boolean status)
			{
				try
				{
					// A slow listener, so results back up while checks are still being added.
					Thread.sleep(10);
				} catch (InterruptedException e)
				{
				}
				done.incrementAndGet();
			}

			public void onLocalDNSNameCheckDone(String dnsName, long address)
			{
			}
		});
		// public addresses: each check answers at once that the LAN does not reach them
		for (long address = 0x08080001L; address <= 0x08080064L; address++)
			checker.addCheck(address);
		while (done.get() < 100)
			Thread.sleep(50);
		checker.kill();
	}
}
