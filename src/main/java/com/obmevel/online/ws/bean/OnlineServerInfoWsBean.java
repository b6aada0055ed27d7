package com.obmevel.online.ws.bean;

import java.util.Date;

/**
 * Runtime figures for one online server, keyed by an int id like OnlineServerWsBean.getId(). All
 * counts are 0 until set.
 */
public class OnlineServerInfoWsBean
{
	private int onlineServerId;
	private int onlineStatusId;
	private int userCount;
	private int connectionCount;
	private int threadCount;
	/**
	 * An int, so the value must stay below 2^31 in whatever unit the caller uses.
	 */
	private int memorySize;
	/**
	 * The Date is stored and returned by reference, so changing it through the getter changes this
	 * bean.
	 */
	private Date lastHeartbeatTime;

	/**
	 * @return the onlineServerId
	 */
	public int getOnlineServerId()
	{
		return onlineServerId;
	}

	/**
	 * @param onlineServerId the onlineServerId to set
	 */
	public void setOnlineServerId(int onlineServerId)
	{
		this.onlineServerId = onlineServerId;
	}
	
	/**
	 * @return the onlineStatusId
	 */
	public int getOnlineStatusId()
	{
		return onlineStatusId;
	}
	
	/**
	 * @param onlineStatusId the onlineStatusId to set
	 */
	public void setOnlineStatusId(int onlineStatusId)
	{
		this.onlineStatusId = onlineStatusId;
	}
	
	/**
	 * @return the userCount
	 */
	public int getUserCount()
	{
		return userCount;
	}
	
	/**
	 * @param userCount the userCount to set
	 */
	public void setUserCount(int userCount)
	{
		this.userCount = userCount;
	}
	
	/**
	 * @return the connectionCount
	 */
	public int getConnectionCount()
	{
		return connectionCount;
	}
	
	/**
	 * @param connectionCount the connectionCount to set
	 */
	public void setConnectionCount(int connectionCount)
	{
		this.connectionCount = connectionCount;
	}
	
	/**
	 * @return the threadCount
	 */
	public int getThreadCount()
	{
		return threadCount;
	}
	
	/**
	 * @param threadCount the threadCount to set
	 */
	public void setThreadCount(int threadCount)
	{
		this.threadCount = threadCount;
	}
	
	/**
	 * @return the memorySize
	 */
	public int getMemorySize()
	{
		return memorySize;
	}
	
	/**
	 * @param memorySize the memorySize to set
	 */
	public void setMemorySize(int memorySize)
	{
		this.memorySize = memorySize;
	}
	
	/**
	 * @return the lastHeartbeatTime
	 */
	public Date getLastHeartbeatTime()
	{
		return lastHeartbeatTime;
	}
	
	/**
	 * @param lastHeartbeatTime the lastHeartbeatTime to set
	 */
	public void setLastHeartbeatTime(Date lastHeartbeatTime)
	{
		this.lastHeartbeatTime = lastHeartbeatTime;
	}
	
	
}
