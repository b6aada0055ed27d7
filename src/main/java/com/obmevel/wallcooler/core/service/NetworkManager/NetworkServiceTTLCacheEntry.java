package com.obmevel.wallcooler.core.service.NetworkManager;

import com.obmevel.util.StringUtils;

/**
 * An entry of a NetworkServiceTTLCache, holding an address, a DNS name, access statuses
 * and an expiry time.
 */
public class NetworkServiceTTLCacheEntry {
	/**
	 * Only ACCESS_YES and ACCESS_NO count as a set status (see isStatusSet).
	 */
	public static final int ACCESS_UNKNOWN = 0; 			// Address access unknown (new).
	public static final int ACCESS_PENDING = 1; 			// Address access currently under decision.
	public static final int ACCESS_EXCLUDED = 2;			// Address is excluded at this stage.
	public static final int ACCESS_CHECKING = 3; 			// Address is being checked.
	public static final int ACCESS_YES = 4;					// Address is allowed.
	public static final int ACCESS_NO = 5;					// Address is not allowed.
	/**
	 * Sentinel for expiryTime. hasExpired(), isExpirable() and resetExpiry() all check it.
	 */
	public static final int NEVER_EXPIRES = -1; 			// This entry never expires.
	
	/**
	 * TTL Cache to which this address cache entry is attached to.
	 */
	private NetworkServiceTTLCache cache = null;
	
	/**
	 * Expiration time of this cache entry (ms), or NEVER_EXPIRES.
	 */
	private long expiryTime = 0;
	
	/**
	 * Address of the entry.
	 */
	private long address = 0;
	
	/**
	 * DNS name of the entry.
	 */
	private String dnsName = null;
	
	/**
	 * Current address access status. 
	 */
	private int localStatus = NetworkServiceTTLCacheEntry.ACCESS_UNKNOWN;
	
	/**
	 * Current address access status (remote). 
	 */
	private int remoteStatus = NetworkServiceTTLCacheEntry.ACCESS_UNKNOWN;
	
	/**
	 * Number of hits of this entry.
	 */
	private int hitCount = 0; 
	
	/**
	 * Time of the last hit of this entry.
	 */
	private long lastHitTime = 0;
	
	/**
	 * Time at which this address was made pending for the last time.
	 */
	private long pendingTime = 0;
	
	/**
	 * Create a new cache entry. Should only be called from within the TTL Cache class.
	 * @param parentCache The cache to which this entry belongs.
	 */
	public NetworkServiceTTLCacheEntry(NetworkServiceTTLCache parentCache) {
		this.cache = parentCache;
		
		// Creating an entry counts as its first hit, so hitCount starts at 1.
		updateHit();
	}
	
	/**
	 * Increment the hit count of this entry, and update its last hit time.
	 */
	public void updateHit() {
		this.hitCount++;
		this.lastHitTime = System.currentTimeMillis();
	}
	
	/**
	 * Reset the time at which this address became pending.
	 */
	public void resetPendingTime() {
		this.pendingTime = System.currentTimeMillis();
	}
	
	/**
	 * Return the time this address became pending.
	 */
	public long getPendingTime() {
		return this.pendingTime;
	}
	
	/**
	 * Return the number of hits this address cache entry has had.
	 */
	public int getHitCount() {
		return this.hitCount;
	}
	
	public long getLastHitTime() {
		return this.lastHitTime;
	}
	
	/**
	 * Return the TTL cache to which this entry belongs.
	 */
	public NetworkServiceTTLCache getTTLCache() {
		return this.cache;
	}
	
	/**
	 * Return the expiry time.
	 */
	public long getExpiryTime() {
		return this.expiryTime;
	}
	
	public void setExpiryTime(long expiry) {
		this.expiryTime = expiry;
	}
	
	/**
	 * Return whether this cache entry has expired.
	 */
	public boolean hasExpired() {
		// expiryTime starts at 0, so a new entry counts as expired until resetExpiry() or
		// setExpiryTime() is called.
		return getExpiryTime() != NEVER_EXPIRES && getExpiryTime() < System.currentTimeMillis(); 
	}
	
	/**
	 * Return whether this cache entry has an expirable lifetime.
	 */
	public boolean isExpirable() {
		return getExpiryTime() != NEVER_EXPIRES;
	}
	
	/**
	 * Return how long this cache entry has before it expires.
	 */
	public long getRemainingTime() {
		// For NEVER_EXPIRES, or for an unset expiry of 0, this is negative, so check isExpirable()
		// first.
		return this.expiryTime - System.currentTimeMillis();
	}
	
	/**
	 * Reset the timeout.
	 */
	public void resetExpiry() {
		// With the default TTL of 300 s, the entry expires 300000 ms from now. A NEVER_EXPIRES
		// entry keeps its expiry.
		if (getExpiryTime() != NEVER_EXPIRES)
			setExpiryTime(System.currentTimeMillis() + getTTLCache().getTimeToLive() * 1000);
	}
	
	/**
	 * Set the address of the entry.
	 * @param address The address.
	 */
	public void setAddress(long address) {
		this.address = address;
	}
	
	/**
	 * Return the address of the entry.
	 */
	public long getAddress() {
		return this.address;
	}
	
	/**
	 * Set the DNS name of the entry.
	 * @param dnsName
	 */
	public void setDNSName(String dnsName) {
		this.dnsName = dnsName;
	}
	
	/**
	 * Return the DNS name of the entry.
	 */
	public String getDNSName() {
		return this.dnsName;
	}
	
	/**
	 * Check the status given as a parameter to know whether a status is "set".
	 */
	public boolean isStatusSet(int status) {
		return status == ACCESS_YES || status == ACCESS_NO;
	}
	
	/**
	 * Set the local status of the entry. Each change of this status
	 * is passed to the TTL Cache listeners.
	 * @param localStatus
	 */
	public void setLocalStatus(int localStatus) {
		int oldStatus = this.localStatus;
		
		// Listeners are notified only when the value actually changes, and synchronously, even if
		// the entry is not yet in the cache.
		if (oldStatus != localStatus) {
			this.localStatus = localStatus;
			
			getTTLCache().fireListener_onCacheEntryStatusUpdated(this, true, oldStatus, localStatus);
		}
	}
	
	/**
	 * Return the local sync status of the entry.
	 */
	public int getLocalStatus() {
		return this.localStatus;
	}
	
	public boolean isLocalStatusSet() {
        return isStatusSet(getLocalStatus());
	}
	
    /**
     * Set the remote status of the entry. Each change of this status
     * is passed to the TTL Cache listeners.
     * @param remoteStatus The new remote status.
     */
    public void setRemoteStatus(int remoteStatus) {
        int oldStatus = this.remoteStatus;
        
        if (oldStatus != remoteStatus) {
            this.remoteStatus = remoteStatus;
            
            getTTLCache().fireListener_onCacheEntryStatusUpdated(this, false, oldStatus, remoteStatus);
        }
    }
    
    /**
     * Return the remote sync status of the entry.
     */
    public int getRemoteStatus() {
        return this.remoteStatus;
    }
	
    public boolean isRemoteStatusSet() {
        return isStatusSet(getRemoteStatus());
    }
    
	/**
	 * Override of equal. Two entries are equal if they have the same address and the same dns name.
	 */
	@Override
	public boolean equals(Object entry) {
		// Vector.contains() and removeElement() use this, so entries with the same DNS name and
		// address count as the same entry.
		boolean equal = false;
		
		if (entry instanceof NetworkServiceTTLCacheEntry) {
			NetworkServiceTTLCacheEntry e = (NetworkServiceTTLCacheEntry)entry;
			
			equal = StringUtils.compareStrings(getDNSName(), e.getDNSName()) && getAddress() == e.getAddress();
		}
		
		return equal;
	}
}
