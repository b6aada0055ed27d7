package com.obmevel.online.ws.bean;

/**
 * Keys/values for Properties used in access to the WebService
 */
public interface WebserviceProperties
{
	/**
	 * KEY_STATUS carries VALUE_STATUS_OK or VALUE_STATUS_NOK; KEY_STATUS_MSG carries the
	 * accompanying text.
	 */
	String KEY_STATUS = "Status";
	String KEY_STATUS_MSG = "StatusMsg";
	String VALUE_STATUS_OK = "StatusOk";
	String VALUE_STATUS_NOK = "StatusNok";
	String KEY_SERVER_HOST = "ServerHost";
	String KEY_SERVER_IP = "ServerIP";
	String KEY_SERVER_PORT = "ServerPort";
}
