package com.obmevel.wallcooler.core.service.NetworkManager;

/**
 * The base (required) listener for a TTL Cache to which modules interested in the contents of the cache
 * can register to follow it step by step.
 *
 */
public interface NetworkServiceTTLCacheListener {
	/**
	 * Function called whenever an entry is added to the TTL Cache.
	 * Passed are the modified cache and the entry that was added.
	 * @param cache The modified cache.
	 * @param addedEntry The entry that was added.
	 */
	public void onCacheEntryAdded(NetworkServiceTTLCache cache, NetworkServiceTTLCacheEntry addedEntry);
	
	/**
	 * Function called whenever an entry is removed. 
	 * @param cache The cache from which the entry was removed.
	 * @param removedEntry The entry that was removed.
	 */
	public void onCacheEntryRemoved(NetworkServiceTTLCache cache, NetworkServiceTTLCacheEntry removedEntry);
	
	/**
	 * Function called whenever an entry expires.
	 * @param cache The cache in which the entry expired.
	 * @param expiredEntry The entry that expired.
	 */
	public void onCacheEntryExpired(NetworkServiceTTLCache cache, NetworkServiceTTLCacheEntry expiredEntry);
	
	/**
	 * Called if an entry's local or remote status was updated.
	 * Passed are the entry, the status modified, the old value, and the new one.
	 * @param statusCache Cache where entry was modified.
	 * @param statusEntry Entry which was modified.
	 * @param localStatus Whether the local status (true) or the remote one (false) was modified.
	 * @param oldStatus Old value of the status.
	 * @param newStatus New value of the status.
	 */
	public void onCacheEntryStatusUpdated(NetworkServiceTTLCache statusCache, NetworkServiceTTLCacheEntry statusEntry, boolean localStatus, int oldStatus, int newStatus);
}
