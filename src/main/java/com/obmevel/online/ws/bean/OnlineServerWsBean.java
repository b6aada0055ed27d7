package com.obmevel.online.ws.bean;

/**
 * Configuration for one online server. The getters getDNS and getIP are spelled in capitals, so
 * JavaBeans introspection exposes them as properties "DNS" and "IP", not "dns" and "ip". Renaming
 * them changes the property names seen by anything that maps beans by introspection.
 */
public class OnlineServerWsBean
{
	private int id;
	private String dns;
	private String ip;
	private int onlinePort;
	private int adminPort;
	/**
	 * startPort is kept separate from onlinePort and adminPort. No port here is range-checked, and
	 * each stays 0 until set.
	 */
	private int startPort;
	private String serverName;
	private String serverDescription;
	/**
	 * The periods are plain ints with no unit fixed by this bean. Each stays 0 if never set, so
	 * readers must handle a zero period.
	 */
	private int updateStatisticsPeriod;
	private int updateActivityPeriod;
	private int connectionCheckPeriod;
	private int updateLogPeriod;
	private int updateHeartbeatPeriod;
	/**
	 * Pool size, queue size and buffer size are taken as given, with no lower or upper bound
	 * checked.
	 */
	private int dispatchPoolSize;
	private int dispatchQueueSize;
	private int rawSocketBufferSize;
	private int socketTimeout;
	private String keystorePath;
	private String keystorePassword;
	private String truststorePath;
	private String truststorePassword;
	/**
	 * Kept as a String; it is not parsed or validated as a URL here.
	 */
	private String onlineWebserviceWsdlURL;

	/**
	 * @return the id
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id)
	{
		this.id = id;
	}

	/**
	 * @return the dns
	 */
	public String getDNS()
	{
		return dns;
	}

	/**
	 * @param dns the dns to set
	 */
	public void setDNS(String dns)
	{
		this.dns = dns;
	}

	/**
	 * @return the ip
	 */
	public String getIP()
	{
		return ip;
	}

	/**
	 * @param ip the ip to set
	 */
	public void setIP(String ip)
	{
		this.ip = ip;
	}

	/**
	 * @return the onlinePort
	 */
	public int getOnlinePort()
	{
		return onlinePort;
	}

	/**
	 * @param onlinePort the onlinePort to set
	 */
	public void setOnlinePort(int onlinePort)
	{
		this.onlinePort = onlinePort;
	}

	/**
	 * @return the adminPort
	 */
	public int getAdminPort()
	{
		return adminPort;
	}

	/**
	 * @param adminPort the adminPort to set
	 */
	public void setAdminPort(int adminPort)
	{
		this.adminPort = adminPort;
	}

	/**
	 * @return the startPort
	 */
	public int getStartPort()
	{
		return startPort;
	}

	/**
	 * @param startPort the startPort to set
	 */
	public void setStartPort(int startPort)
	{
		this.startPort = startPort;
	}

	/**
	 * @return the serverName
	 */
	public String getServerName()
	{
		return serverName;
	}

	/**
	 * @param serverName the serverName to set
	 */
	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}

	/**
	 * @return the serverDescription
	 */
	public String getServerDescription()
	{
		return serverDescription;
	}

	/**
	 * @param serverDescription the serverDescription to set
	 */
	public void setServerDescription(String serverDescription)
	{
		this.serverDescription = serverDescription;
	}

	/**
	 * @return the updateStatisticsPeriod
	 */
	public int getUpdateStatisticsPeriod()
	{
		return updateStatisticsPeriod;
	}

	/**
	 * @param updateStatisticsPeriod the updateStatisticsPeriod to set
	 */
	public void setUpdateStatisticsPeriod(int updateStatisticsPeriod)
	{
		this.updateStatisticsPeriod = updateStatisticsPeriod;
	}

	/**
	 * @return the updateActivityPeriod
	 */
	public int getUpdateActivityPeriod()
	{
		return updateActivityPeriod;
	}

	/**
	 * @param updateActivityPeriod the updateActivityPeriod to set
	 */
	public void setUpdateActivityPeriod(int updateActivityPeriod)
	{
		this.updateActivityPeriod = updateActivityPeriod;
	}

	/**
	 * @return the connectionCheckPeriod
	 */
	public int getConnectionCheckPeriod()
	{
		return connectionCheckPeriod;
	}

	/**
	 * @param connectionCheckPeriod the connectionCheckPeriod to set
	 */
	public void setConnectionCheckPeriod(int connectionCheckPeriod)
	{
		this.connectionCheckPeriod = connectionCheckPeriod;
	}

	/**
	 * @return the updateLogPeriod
	 */
	public int getUpdateLogPeriod()
	{
		return updateLogPeriod;
	}

	/**
	 * @param updateLogPeriod the updateLogPeriod to set
	 */
	public void setUpdateLogPeriod(int updateLogPeriod)
	{
		this.updateLogPeriod = updateLogPeriod;
	}

	/**
	 * @return the updateHeartbeatPeriod
	 */
	public int getUpdateHeartbeatPeriod()
	{
		return updateHeartbeatPeriod;
	}

	/**
	 * @param updateHeartbeatPeriod the updateHeartbeatPeriod to set
	 */
	public void setUpdateHeartbeatPeriod(int updateHeartbeatPeriod)
	{
		this.updateHeartbeatPeriod = updateHeartbeatPeriod;
	}

	/**
	 * @return the dispatchPoolSize
	 */
	public int getDispatchPoolSize()
	{
		return dispatchPoolSize;
	}

	/**
	 * @param dispatchPoolSize the dispatchPoolSize to set
	 */
	public void setDispatchPoolSize(int dispatchPoolSize)
	{
		this.dispatchPoolSize = dispatchPoolSize;
	}

	/**
	 * @return the dispatchQueueSize
	 */
	public int getDispatchQueueSize()
	{
		return dispatchQueueSize;
	}

	/**
	 * @param dispatchQueueSize the dispatchQueueSize to set
	 */
	public void setDispatchQueueSize(int dispatchQueueSize)
	{
		this.dispatchQueueSize = dispatchQueueSize;
	}

	/**
	 * @return the rawSocketBufferSize
	 */
	public int getRawSocketBufferSize()
	{
		return rawSocketBufferSize;
	}

	/**
	 * @param rawSocketBufferSize the rawSocketBufferSize to set
	 */
	public void setRawSocketBufferSize(int rawSocketBufferSize)
	{
		this.rawSocketBufferSize = rawSocketBufferSize;
	}

	/**
	 * @return the socketTimeout
	 */
	public int getSocketTimeout()
	{
		return socketTimeout;
	}

	/**
	 * @param socketTimeout the socketTimeout to set
	 */
	public void setSocketTimeout(int socketTimeout)
	{
		this.socketTimeout = socketTimeout;
	}

	/**
	 * @return the keystorePath
	 */
	public String getKeystorePath()
	{
		return keystorePath;
	}

	/**
	 * @param keystorePath the keystorePath to set
	 */
	public void setKeystorePath(String keystorePath)
	{
		this.keystorePath = keystorePath;
	}

	/**
	 * @return the keystorePassword
	 */
	public String getKeystorePassword()
	{
		return keystorePassword;
	}

	/**
	 * @param keystorePassword the keystorePassword to set
	 */
	public void setKeystorePassword(String keystorePassword)
	{
		this.keystorePassword = keystorePassword;
	}

	/**
	 * @return the truststorePath
	 */
	public String getTruststorePath()
	{
		return truststorePath;
	}

	/**
	 * @param truststorePath the truststorePath to set
	 */
	public void setTruststorePath(String truststorePath)
	{
		this.truststorePath = truststorePath;
	}

	/**
	 * @return the truststorePassword
	 */
	public String getTruststorePassword()
	{
		return truststorePassword;
	}

	/**
	 * @param truststorePassword the truststorePassword to set
	 */
	public void setTruststorePassword(String truststorePassword)
	{
		this.truststorePassword = truststorePassword;
	}

	/**
	 * @return the onlineWebserviceWsdlURL
	 */
	public String getOnlineWebserviceWsdlURL()
	{
		return onlineWebserviceWsdlURL;
	}

	/**
	 * @param onlineWebserviceWsdlURL the onlineWebserviceWsdlURL to set
	 */
	public void setOnlineWebserviceWsdlURL(String onlineWebserviceWsdlURL)
	{
		this.onlineWebserviceWsdlURL = onlineWebserviceWsdlURL;
	}

}
