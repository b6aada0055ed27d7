package com.obmevel.online.ws.bean;

/**
 * Describes one connection. The bridge details sit in a nested ConnectionBridgeWsBean, which is
 * null until set.
 */
public class ConnectionInfoWsBean
{
	private String id;
	private int onlineServerId;
	/**
	 * A long, matching OnlineUserWsBean.id and ConnectionStatisticsWsBean.userId.
	 */
	private long onlineUserId;
	private int onlineStatusId;
	private int virtualPort;
	/**
	 * Stored by reference: the getter returns the same instance, so changes made through it show
	 * in this bean.
	 */
	private ConnectionBridgeWsBean connectionBridgeWsBean;
	
	/**
	 * @return the id
	 */
	public String getId()
	{
		return id;
	}
	
	/**
	 * @param id the id to set
	 */
	public void setId(String id)
	{
		this.id = id;
	}
	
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
	 * @return the onlineUserId
	 */
	public long getOnlineUserId()
	{
		return onlineUserId;
	}
	
	/**
	 * @param onlineUserId the onlineUserId to set
	 */
	public void setOnlineUserId(long onlineUserId)
	{
		this.onlineUserId = onlineUserId;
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
	 * @return the virtualPort
	 */
	public int getVirtualPort()
	{
		return virtualPort;
	}
	
	/**
	 * @param virtualPort the virtualPort to set
	 */
	public void setVirtualPort(int virtualPort)
	{
		this.virtualPort = virtualPort;
	}
	
	/**
	 * @return the connectionBridgeWsBean
	 */
	public ConnectionBridgeWsBean getConnectionBridgeWsBean()
	{
		return connectionBridgeWsBean;
	}
	
	/**
	 * @param connectionBridgeWsBean the connectionBridgeWsBean to set
	 */
	public void setConnectionBridgeWsBean(ConnectionBridgeWsBean connectionBridgeWsBean)
	{
		this.connectionBridgeWsBean = connectionBridgeWsBean;
	}
	
	
}
