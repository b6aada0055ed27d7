/*
 * Receives callbacks from JxRouteTable after a route is added or removed.
 */
package com.obmevel.vpn;

public interface JxRouteTableListener
{
    /**
     * Runs after the route is stored and given the table's router.
     */
    public void onRouteAdded(JxRouteTable source, JxRoute route);
    public void onRouteRemoved(JxRouteTable source, JxRoute route);
}
