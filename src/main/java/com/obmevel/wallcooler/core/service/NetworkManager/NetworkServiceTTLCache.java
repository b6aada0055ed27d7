package com.obmevel.wallcooler.core.service.NetworkManager;

import com.obmevel.net.dns.DNSUtil;
import com.obmevel.util.StringUtils;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.thread.JxTimer;
import com.obmevel.util.thread.JxTimerListener;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is dedicated to NetworkService's caches.
 * It provides features such as expiration, pending entries and similar entry search.
 */
public class NetworkServiceTTLCache {
	/**
	 * Internal logger to the TTL Cache class
	 */
	private JxLogger logger = new JxLogger(this);
	
	/**
	 * Timer that repeatedly checks for expired entries.
	 */
	private JxTimer timeoutTimer;
	
    /**
     * Default lifetime given to a cache entry (in seconds). 
     */
	public static final int DEFAULT_TTL = 300;
	
	/**
	 * Default interval between two checks.
	 */
	public static final int DEFAULT_TIMER = 30 * 1000;
		
	/**
	 * Contains the entries of this TTL cache. This can be accessed by getEntries() by any process. 
	 * Lookups and modifications synchronize on this vector.
	 */
	private final Vector<NetworkServiceTTLCacheEntry> entries;
	
	/**
	 * Time an entry remains in the cache after its expiry was reset (in seconds). 
	 */
	private int timeToLive = DEFAULT_TTL;
	
	/**
	 * With a check every 1000 ms and a limit of 2000 ms, an entry made pending at t=0 is not
	 * changed at t=2000 (not strictly greater). It becomes ACCESS_CHECKING at the first check
	 * after that, roughly 2 to 3 seconds later.
	 */
	private static final long CHECK_INTERVAL = 1000;
	private static final long PENDING_TIMEOUT = 2000;

	/**
	 * Timer that periodically checks the pending cache entries. 
	 */
	private final JxTimer pendingCheckTimer = new JxTimer(CHECK_INTERVAL, true);
	
	/**
	 * Listeners for cache entries events.
	 */
	private Vector<NetworkServiceTTLCacheListener> listeners;
	
	/**
	 * Construct a new TTL cache. 
	 */
	public NetworkServiceTTLCache() {
		this.entries = new Vector<NetworkServiceTTLCacheEntry>();
		this.listeners = new Vector<NetworkServiceTTLCacheListener>();
		
		// The expiry timer fires every 30000 ms. It is started only when an entry is added, so an
		// entry with the default 300 s TTL can be reported up to 30 s after it expires.
		this.timeoutTimer = new JxTimer(true, false);
		this.timeoutTimer.setTimeout(DEFAULT_TIMER);
		this.timeoutTimer.addTimerListener(new TimeoutWatcher());
	}
	
	/**
	 * Set the duration of living for cache entries.
	 * @param timeToLive Time to live in seconds.
	 */
	public void setTimeToLive(int timeToLive) {
		// This affects only entries whose expiry is reset after the call.
		this.timeToLive = timeToLive;
	}
	
	public int getTimeToLive() {
		return this.timeToLive;
	}
	
	/**
	 * Create a new address cache entry attached to the current cache.
	 * @return New address cache entry.
	 */
	public NetworkServiceTTLCacheEntry createEntry() {
		return new NetworkServiceTTLCacheEntry(this);
	}
	
	/**
	 * Add an entry to the cache.
	 */
	public void addEntry(NetworkServiceTTLCacheEntry entry) {
		// Duplicates are found with NetworkServiceTTLCacheEntry.equals() (same DNS name and
		// address). A duplicate is not added and fires no event.
		if (!entries.contains(entry)) {
			synchronized (entries) {
				entries.addElement(entry);
				
				if (!this.timeoutTimer.isRunning()) {
					this.timeoutTimer.start();
				}
				
				this.logger.logFine("TTL Cache", "Entry Added", "Entry", WCLogUtil.format(entry));
			}
			
			// Listeners are called outside the lock, on the caller's thread.
			fireEntryAdded(entry);
		}
	}
	
	/**
	 * Remove an entry from the cache.
	 */
	public void removeEntry(NetworkServiceTTLCacheEntry e) {
		boolean removed;
		
		synchronized (entries) {
			removed = entries.removeElement(e);
			
			// The expiry timer stops once the cache is empty. The pending checker keeps running.
			if (entries.size() == 0) {
				this.timeoutTimer.stop();
			}
		}
		
		if (removed) {
			fireEntryRemoved(e);
		}
	}
	
	/**
	 * Return the entries contained in the cache.
	 */
	public Vector<NetworkServiceTTLCacheEntry> getEntries() {
		// This returns the live vector. Callers that iterate over it should synchronize on it, as
		// the lookups here do.
		return this.entries;
	}
	
	/**
	 * Return the last entry with the given address.
	 * @param address
	 */
	public NetworkServiceTTLCacheEntry getEntryByAddress(long address) {
		// The loop does not stop early, so the last matching entry wins.
		NetworkServiceTTLCacheEntry foundEntry = null;
		
		synchronized (entries) {
			Enumeration e = getEntries().elements();
			
			while (e.hasMoreElements()) {
				NetworkServiceTTLCacheEntry en = (NetworkServiceTTLCacheEntry)e.nextElement();
				
				if (en.getAddress() == address) {
					foundEntry = en;
				}
			}
		}
		
		return foundEntry;
	}
	
	/**
	 * Return the last entry in cache similar to the argument dnsName.
	 * An entry with a short name matches only the same short name; any other entry matches
	 * the names that start with the entry name followed by a dot.
	 * @param dnsName
	 */
	public NetworkServiceTTLCacheEntry getSimilarEntryByDNSName(String dnsName) {
		NetworkServiceTTLCacheEntry foundEntry = null;

		if (StringUtils.getString(dnsName) == null) {
			return null;
		}
		
		synchronized (entries) {
			// The dot makes matches end on label boundaries. For a non-short entry "a.b", the
			// lookups "a.b" and "a.b.c" match but "a.bc" does not.
			dnsName = dnsName + ".";
			
			Enumeration e = getEntries().elements();
			
			while (e.hasMoreElements()) {
				NetworkServiceTTLCacheEntry en = (NetworkServiceTTLCacheEntry)e.nextElement();
				String enDNSName = en.getDNSName();
				
				// A short-name entry matches only an identical name, never a longer one.
				if (DNSUtil.isDNSShortName(enDNSName)) {
					if (StringUtils.compareStrings(enDNSName + ".", dnsName)) {
						foundEntry = en;
					}
					
					continue;
				}
				
				if (dnsName.startsWith(enDNSName + ".")) {
					foundEntry = en;
				}
			}
		}
		
		return foundEntry;
	}
	
	/**
	 * Return the entry for the given dns name.
	 * @param dnsName
	 */
	public NetworkServiceTTLCacheEntry getEntryByDNSName(String dnsName) {
		NetworkServiceTTLCacheEntry foundEntry = null;
		
		synchronized (entries) {
			Enumeration e = getEntries().elements();
			
			while (e.hasMoreElements()) {
				NetworkServiceTTLCacheEntry en = (NetworkServiceTTLCacheEntry)e.nextElement();
				
				if (StringUtils.compareStrings(en.getDNSName(), dnsName)) {
					foundEntry = en;
				}
			}
		}
		
		return foundEntry;
	}
	
	/**
	 * Clear the TTL Cache.
	 */
	public void reset() {
		synchronized (entries) {
			this.timeoutTimer.stop();
			
			// Both timers are stopped and the entries are cleared under the same lock.
			stopPendingChecker();
			
			entries.clear();
		}
		
		// A null entry tells the listeners that all entries were removed
		fireEntryRemoved(null);
	}
	
	/**
	 * Private method dedicated to expiration of cache entries. Should be called periodically by the timer
	 * of the TTL Cache class.
	 */
	private void expireEntries() {
    	// Iterating over a copy lets listeners remove entries while it runs. Expired entries are
    	// only reported here, and removing them is left to the listeners.
    	Enumeration e = new Vector<NetworkServiceTTLCacheEntry>(getEntries()).elements();
    	
    	while (e.hasMoreElements()) {
    		NetworkServiceTTLCacheEntry entry = (NetworkServiceTTLCacheEntry)e.nextElement();
    		
    		if (entry.hasExpired()) { 
    			fireEntryExpired(entry);
    		}
    	}
	}
	
	/**
	 * Start the pending address checker if it is not running yet.
	 */
	private void startPendingChecker() {
		synchronized (this.pendingCheckTimer) {
			if (!this.pendingCheckTimer.isRunning()) {
				this.pendingCheckTimer.addTimerListener(this.pendingAddressChecker);
				this.pendingCheckTimer.start();
			}
		}
	}
	
	/**
	 * Stop the pending address checker.
	 */
	private void stopPendingChecker() {
		if (this.pendingCheckTimer.isRunning()) {
			this.pendingCheckTimer.stop();
		}
	}
	
	/**
	 * Add an address to the cache with the pending flag. This automatically creates a new entry and 
	 * resets its timers.
	 * Note : This methods triggers a timer that turns pending addresses to ACCESS_CHECKING once they
	 * have been pending too long.
	 * @param address The address of the client.
	 */
	public void addPendingAddress(long address) {
		// If the address is already cached, nothing is created and the existing entry's status is
		// left unchanged.
		if (getEntryByAddress(address) == null) {
			NetworkServiceTTLCacheEntry e = createEntry();
			e.setAddress(address);
			// The status setters notify listeners before addEntry(), so the status event arrives
			// before the entry is in the cache.
			e.setLocalStatus(NetworkServiceTTLCacheEntry.ACCESS_PENDING);
			e.resetExpiry();
			e.resetPendingTime();
			
			addEntry(e);
			
			startPendingChecker();
		}
	}
	
	/**
	 * Add an address to the cache with the ACCESS_NO local flag.
	 * @param ipAddr The IP address of the client.
	 * @return The new entry, or null if the address was already in the cache.
	 */
	public NetworkServiceTTLCacheEntry addRemoteCheckAddress(long ipAddr) {
		NetworkServiceTTLCacheEntry entry = null;
		
		if (getEntryByAddress(ipAddr) == null) {
			entry = createEntry();
			entry.setAddress(ipAddr);
			entry.setLocalStatus(NetworkServiceTTLCacheEntry.ACCESS_NO);
			entry.resetExpiry();
			entry.resetPendingTime();
			
			addEntry(entry);
		}
		
		return entry;
	}
	
	/**
	 * Replace the ACCESS_PENDING flag of the given address by ACCESS_EXCLUDED.
	 */
	public void clearPendingAddress(long address) {
		NetworkServiceTTLCacheEntry e = getEntryByAddress(address);
		
		if (e != null && e.getLocalStatus() == NetworkServiceTTLCacheEntry.ACCESS_PENDING) {
			e.setLocalStatus(NetworkServiceTTLCacheEntry.ACCESS_EXCLUDED);
		}
	}

	/**
	 * Add an DNS name to the cache with the pending flag. This automatically creates a new entry and 
	 * resets its timers.
	 * @param dnsName The DNS name.
	 */
	public void addPendingDNSName(String dnsName) {
		if (getSimilarEntryByDNSName(dnsName) == null) {
			NetworkServiceTTLCacheEntry e = createEntry();
			e.setDNSName(dnsName);
			// Pending DNS entries use address 0 until an address is known.
			e.setAddress(0);
			e.setLocalStatus(NetworkServiceTTLCacheEntry.ACCESS_PENDING);
			e.resetExpiry();
			e.resetPendingTime();
			
			addEntry(e);
			
			startPendingChecker();
		}
	}

    /**
     * The entry never expires, because resetExpiry() leaves NEVER_EXPIRES in place. It is not
     * added if an equal entry with the same name and address already exists.
     */
    public void addStaticDNSName(String dnsName, long address) {
        NetworkServiceTTLCacheEntry e = createEntry();
        e.setDNSName(dnsName);
        e.setAddress(address);
        e.setLocalStatus(NetworkServiceTTLCacheEntry.ACCESS_NO);
        e.setRemoteStatus(NetworkServiceTTLCacheEntry.ACCESS_YES);
        e.setExpiryTime(NetworkServiceTTLCacheEntry.NEVER_EXPIRES);
        addEntry(e);
    }

	/**
	 * Replace the ACCESS_PENDING flag of the given DNS name by ACCESS_EXCLUDED.
	 */
	public void clearPendingDNSName(String dnsName) {
		NetworkServiceTTLCacheEntry e = getEntryByDNSName(dnsName);
		
		if (e != null && e.getLocalStatus() == NetworkServiceTTLCacheEntry.ACCESS_PENDING) {
			e.setLocalStatus(NetworkServiceTTLCacheEntry.ACCESS_EXCLUDED);
		}
	}
	
	/**
	 * Add a listener to the entries. 
	 * @param l
	 */
	public synchronized void addListener(NetworkServiceTTLCacheListener l) {
		// A listener is registered at most once.
		if (!listeners.contains(l))	{
			listeners.addElement(l);
		}
	}
	
	/**
	 * Remove a listener from the entries. 
	 * @param l
	 */
	public synchronized void removeListener(NetworkServiceTTLCacheListener l) {
		if (listeners.contains(l))	{
			listeners.removeElement(l);
		}
	}
	
	/**
	 * Fire a new entry added event.
	 * @param newEntry The newly added entry.
	 */
	private void fireEntryAdded(NetworkServiceTTLCacheEntry newEntry) {
		// Listeners run on the thread that raised the event. For expiry and pending checks, that
		// is the timer thread.
		for (int i=0; i<this.listeners.size(); i++)
			listeners.elementAt(i).onCacheEntryAdded(this, newEntry);
	}
		
	/**
	 * Fire an entry expired event.
	 * @param expiredEntry The expired entry.
	 */
	private void fireEntryExpired(NetworkServiceTTLCacheEntry expiredEntry) {
		for (int i=0; i<this.listeners.size(); i++)
			listeners.elementAt(i).onCacheEntryExpired(this, expiredEntry);
	}
	
	/**
	 * Fire an entry removed event, which is called whenever an entry is explicitely deleted.
	 * @param removedEntry The removed entry.
	 */
	private void fireEntryRemoved(NetworkServiceTTLCacheEntry removedEntry) {
		for (int i=0; i<this.listeners.size(); i++)
			listeners.elementAt(i).onCacheEntryRemoved(this, removedEntry);
	}
	
	/**
	 * Fire an event to inform the listeners that cache entry statuses have been updated.
	 * Passed are the entry, the status modified, the old value, and the new one.
	 * @param statusEntry Entry which was modified.
	 * @param localStatus Flag indicating whether a local status was modified (true) or a remote one(false).
	 * @param oldStatus Old value of the status.
	 * @param newStatus New value of the status.
	 */
	void fireListener_onCacheEntryStatusUpdated(NetworkServiceTTLCacheEntry statusEntry, boolean localStatus, int oldStatus, int newStatus) {
		for (int i=0; i<this.listeners.size(); i++)
			listeners.elementAt(i).onCacheEntryStatusUpdated(this, statusEntry, localStatus, oldStatus, newStatus);
	}
	
	/**
	 * Listener to the TTL Cache's timer used for entries expiration.
	 *
	 */
	class TimeoutWatcher implements JxTimerListener {
		/**
		 * Process the timer event (expire old entries).
		 */
		@Override
		public void onTimer() {
			expireEntries();
		}
	}
	
    /**
     * Listener to the TTL Cache's timer used to check pending addresses.
     *
     */
    class PendingAddressCheckerTimerListener implements JxTimerListener {
        /**
         * Turn entries pending for too long to ACCESS_CHECKING.
         */
        @Override
        public void onTimer() {
        	Enumeration e = new Vector<NetworkServiceTTLCacheEntry>(getEntries()).elements();
        	
        	while (e.hasMoreElements()) {
       		NetworkServiceTTLCacheEntry entry = (NetworkServiceTTLCacheEntry)e.nextElement();
        		
        		// This timer keeps running after the last pending entry has changed status. Only
        		// reset() stops it.
        		if (entry.getLocalStatus() == NetworkServiceTTLCacheEntry.ACCESS_PENDING && 
        			System.currentTimeMillis() - entry.getPendingTime() > PENDING_TIMEOUT) {
	    			entry.setLocalStatus(NetworkServiceTTLCacheEntry.ACCESS_CHECKING);
        		}
        	}
        }
    }
	
	/**
	 * Pending addresses checker, run by the pending check timer.
	 */
	private PendingAddressCheckerTimerListener pendingAddressChecker = new PendingAddressCheckerTimerListener();
}
