/*
 * Holds one IP-to-MAC mapping and its absolute expiry time in epoch milliseconds. Non-expireable
 * entries keep NEVER_EXPIRES (-1), which hasExpired, isExpirable and resetExpiry all test for. An
 * expireable entry expires EXPIRY_TIME, ten minutes, after its last resetExpiry.
 */
package com.obmevel.vpn;

public class JxAddressResolutionTableEntry {
    public static final int EXPIRY_TIME = 10 * 60 * 1000;
    public static final int NEVER_EXPIRES = -1;

    private long mac = 0;
    private long ip = 0;
    private long expiry = 0;

    public JxAddressResolutionTableEntry(long mac, long ip, boolean expireable) {
        setMAC(mac);
        setIP(ip);
        // The mode must be set before resetExpiry, which leaves -1 alone and turns the placeholder
        // 0 into now plus ten minutes.
        expiry = (expireable) ? 0 : NEVER_EXPIRES;
        resetExpiry();
    }

    public void setMAC(long mac) {
        this.mac = mac;
    }

    public long getMAC() {
        return mac;
    }

    public void setIP(long ip) {
        this.ip = ip;
    }

    public long getIP() {
        return ip;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public long getExpiry() {
        return expiry;
    }

    public boolean hasExpired() {
        return ((getExpiry() != NEVER_EXPIRES) && (getExpiry() < System
                .currentTimeMillis()));
    }

    public boolean isExpirable() {
        return (getExpiry() != NEVER_EXPIRES);
    }

    public long getRemainingTime() {
        return (expiry - System.currentTimeMillis());
    }

    public void resetExpiry() {
        if (getExpiry() != NEVER_EXPIRES)
            setExpiry(System.currentTimeMillis() + EXPIRY_TIME);
    }
}
