package com.obmevel.wallcooler.core.service;

import com.obmevel.net.JxStatistics;

/**
 * Common statistical information of services.
 */

public class WCServiceStatistics extends JxStatistics  {

    /**
     * Default counters; subclasses install their own through setStats.
     */
    public WCServiceStatistics() {
    }

}
