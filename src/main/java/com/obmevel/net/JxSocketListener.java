package com.obmevel.net;

/**
 * Ecouteur des changements de statut d'un JxSocket.
 */
public interface JxSocketListener
{
	/** Appelé quand le statut change.*/
	public void onSocketStatusChange(JxSocket socket, int prevStatus, int newStatus);
	
}
