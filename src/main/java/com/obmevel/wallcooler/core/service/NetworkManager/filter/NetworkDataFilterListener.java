package com.obmevel.wallcooler.core.service.NetworkManager.filter;

public interface NetworkDataFilterListener
{
	/**
	 * Called from updateFilter() on the thread that changed the settings, after the change.
	 */
	public void onProtocolFilterModified(NetworkDataFilter caller, NetworkDataProtocolFilter protocol);
}
