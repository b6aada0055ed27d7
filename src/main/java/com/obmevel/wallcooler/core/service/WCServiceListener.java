package com.obmevel.wallcooler.core.service;

/**
 * Receives service status changes; stop() reports only after its cleanup has run.
 */
public interface WCServiceListener {
    /**
     * This method is called by services when their status changes
     * @param source the service whose status was changed
     * @param oldStatus the old status of the service
     * @param newStatus the new status of the service
     */
    public void onStatusChanged(WCService source, int oldStatus, int newStatus);
}
