package com.obmevel.vpn;

import java.util.Vector;

/**
 * Simple container for all the routes that one bridge
 * could have.  Many methods are merely dispatching to
 * <code>Vector</code> methods internally.
 *
 */

public class JxRouteTable  {

	/**
	 * Route changes lock this Vector, while the listener methods lock the table itself, so the two
	 * lists are guarded by different monitors.
	 */
	final private Vector<JxRoute> routes = new Vector<JxRoute>();
	// applied to all new routes added to this routetable
	private JxIPRouter router = null;

	private final Vector<JxRouteTableListener> listeners = new Vector<JxRouteTableListener>();

	public void setRouter(JxIPRouter theRouter) {
		router = theRouter;
	}

	public JxIPRouter getRouter() {
		return router;
	}

	/**
	 * Adds a new route, assigns it this table's router and
	 * notifies the <code>RouteTableListeners</code>.
	 *
	 *	@param	theRouteToAdd	route to add to the route table
	 */
	public void addRoute(JxRoute theRouteToAdd) {
		synchronized(routes) {
			routes.addElement(theRouteToAdd);
			// The router is copied into the route only when it is added; a later setRouter leaves
			// routes already in the table unchanged.
			theRouteToAdd.setRouter(getRouter());
		}

		// Listeners are notified after the routes lock is released.
		fireBridgeListener_onRouteAdded(theRouteToAdd);
	}

	/**
	 * If a route is removed, the listeners will be notified.
	 *
	 *	@param theRouteToRemove	route to remove
	 */
	public void removeRoute(JxRoute theRouteToRemove) {
		synchronized(routes) {
			routes.removeElement(theRouteToRemove);
		}
		// Listeners are notified even when the route was not in the table and nothing was removed.
		fireBridgeListener_onRouteRemoved(theRouteToRemove);
	}

	/**
	 * @return The <code>Vector</code> of routes
	 */
	public Vector getRoutes() {
		// This is the internal Vector itself, so adding or removing through it skips router
		// assignment and listener notification.
		return routes;
	}

	/**
	 * Stops all routes attached to this route table.
	 */
	public void stopAllRoutes() {
		synchronized(routes) {
			for(int n = 0; n < routes.size(); n++) {
				JxRoute route = routes.elementAt(n);
				// Closed routes stay in the table; nothing is removed here.
				route.close();
			}
		}
	}


	/**
	 * Adds a <code>JxRouteTableListener</code> to the list.
	 * @param theListenerToAdd		listener to register
	 */
	public synchronized void addRouteTableListener(JxRouteTableListener theListenerToAdd) {
		// A listener is stored at most once, so it gets one call per event and one remove call
		// unregisters it.
		if (!listeners.contains(theListenerToAdd))
			listeners.addElement(theListenerToAdd);
	}


	/**
	 * Removes a <code>JxRouteTableListener</code> from the
	 * list.
	 * @param theListenerToRemove		listener to remove
	 */
	public synchronized void removeRouteTableListener(JxRouteTableListener theListenerToRemove) {
		if (listeners.contains(theListenerToRemove))
			listeners.removeElement(theListenerToRemove);
	}


	/**
	 * dispatch method for <code>RouteTableListener</code>
	 * event method <code>onRouteAdded</code>.
	 * @param theRouteToAdd		added route
	 */
	public synchronized void fireBridgeListener_onRouteAdded(JxRoute theRouteToAdd) {
		// Listeners run on the caller's thread while the table's monitor is held, so a slow
		// listener delays registration and other notifications.
		for(int n = 0; n < listeners.size(); n++)
			listeners.elementAt(n).onRouteAdded(this, theRouteToAdd);
	}


	/**
	 * dispatch method for <code>RouteTableListener</code>
	 * method <code>onRouteRemoved</code>.
	 * @param theRouteToRemove		removed route
	 */
	public synchronized void fireBridgeListener_onRouteRemoved(JxRoute theRouteToRemove) {
		for(int n = 0; n < listeners.size(); n++)
			listeners.elementAt(n).onRouteRemoved(this, theRouteToRemove);
	}

}
