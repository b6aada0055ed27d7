/*
 * Callback notified with old and new status when an account changes.
 */
package com.obmevel.wallcooler.core.account;

public interface VediviOnlineAccountListener
{

	void onStatusChanged( VediviOnlineAccount onlineAccount, int oldStatus, int newStatus );
	
}
