package com.obmevel.vpn;

import net.sourceforge.jpcap.net.EthernetPacket;

/**
*  Listener to use if you need to receive packets from the
*  backend <code>JxRoute</code> class.  After you've added
*  your listener to an instance of <code>JxRoute</code>, it
*  will receive events corresponding to packet activity
*  of that particular route.
*
*/
public interface JxRoutePacketListener {

	/**
	* All packets sent to <code>JxRoute</code> get filtered
	* through this method.
	*
	*	@param theRoute	the backend <code>JxRoute</code>
	*					in which the listener was registered.
	*	@param thePacket	packet received from Backend.
	*/
	public boolean onPacketReceived(JxRoute theRoute, EthernetPacket thePacket);
}
