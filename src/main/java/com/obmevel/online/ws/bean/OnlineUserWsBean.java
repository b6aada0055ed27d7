package com.obmevel.online.ws.bean;

/**
 * Login data and bandwidth limit for one user. The id is a long, like onlineUserId in
 * ConnectionInfoWsBean.
 */
public class OnlineUserWsBean
{
	/**
	 * A long, 0 until set.
	 */
	private long bandwidthMax;
	private String onlineLogin;
	private String onlinePassword;
	private long id;

	/**
	 * @return the id
	 */
	public long getId()
	{
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id)
	{
		this.id = id;
	}

	/**
	 * @return the onlineLogin
	 */
	public String getOnlineLogin()
	{
		return onlineLogin;
	}

	/**
	 * @param onlineLogin the onlineLogin to set
	 */
	public void setOnlineLogin(String onlineLogin)
	{
		this.onlineLogin = onlineLogin;
	}

	/**
	 * @return the onlinePassword
	 */
	public String getOnlinePassword()
	{
		return onlinePassword;
	}

	/**
	 * @param onlinePassword the onlinePassword to set
	 */
	public void setOnlinePassword(String onlinePassword)
	{
		this.onlinePassword = onlinePassword;
	}

	/**
	 * @return the bandwidthMax
	 */
	public long getBandwidthMax()
	{
		return bandwidthMax;
	}

	/**
	 * @param bandwidthMax the bandwidthMax to set
	 */
	public void setBandwidthMax(long bandwidthMax)
	{
		this.bandwidthMax = bandwidthMax;
	}

}
