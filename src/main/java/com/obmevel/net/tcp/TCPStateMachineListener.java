package com.obmevel.net.tcp;

/**
 * Callbacks from a TCPStateMachine; both pass the machine, so one listener can serve several
 * machines.
 */
public interface TCPStateMachineListener
{
	/**
	 * Called when the server accept a new connection and before it becomes
	 * available.
	 */
	void onAcceptConnection(TCPStateMachine stateMachine,
		TCPConnection connection);
	
	/**
	 * Called when an opened connection is closed for any reason and before it's
	 * removed from the connection active list.
	 */
	void onCloseConnection(TCPStateMachine stateMachine,
		TCPConnection connection);
}
