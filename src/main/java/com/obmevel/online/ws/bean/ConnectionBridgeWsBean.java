package com.obmevel.online.ws.bean;

/**
 * Describes two bridges side by side. Each field ending in 1 belongs to the first bridge, and the
 * field with the same name ending in 2 belongs to the second. Strings start null and ints start 0
 * until they are set.
 */
public class ConnectionBridgeWsBean
{
	/**
	 * A String id, of the same type as ConnectionInfoWsBean.id, which holds a bean of this class.
	 */
	private String connectionInfoId;
	private String bridgeName1;
	private String bridgeUKey1;
	private String bridgeIP1;
	/**
	 * An int with no range check here; it stays 0 if never set.
	 */
	private int bridgeLocation1;
	private int onlineStatusId1;
	private String computerName1;
	private String versionName1;
	/**
	 * Held as a String, so no numeric parsing or ordering happens in this bean.
	 */
	private String versionNumber1;
	/**
	 * Second bridge: the same fields in the same order as the first.
	 */
	private String bridgeName2;
	private String bridgeUKey2;
	private String bridgeIP2;
	private int bridgeLocation2;
	private int onlineStatusId2;
	private String computerName2;
	private String versionName2;
	private String versionNumber2;

	/**
	 * @return the connectionInfoId
	 */
	public String getConnectionInfoId()
	{
		return connectionInfoId;
	}

	/**
	 * @param connectionInfoId the connectionInfoId to set
	 */
	public void setConnectionInfoId(String connectionInfoId)
	{
		this.connectionInfoId = connectionInfoId;
	}

	/**
	 * @return the bridgeName1
	 */
	public String getBridgeName1()
	{
		return bridgeName1;
	}

	/**
	 * @param bridgeName1 the bridgeName1 to set
	 */
	public void setBridgeName1(String bridgeName1)
	{
		this.bridgeName1 = bridgeName1;
	}

	/**
	 * @return the bridgeUKey1
	 */
	public String getBridgeUKey1()
	{
		return bridgeUKey1;
	}

	/**
	 * @param bridgeUKey1 the bridgeUKey1 to set
	 */
	public void setBridgeUKey1(String bridgeUKey1)
	{
		this.bridgeUKey1 = bridgeUKey1;
	}

	/**
	 * @return the bridgeIP1
	 */
	public String getBridgeIP1()
	{
		return bridgeIP1;
	}

	/**
	 * @param bridgeIP1 the bridgeIP1 to set
	 */
	public void setBridgeIP1(String bridgeIP1)
	{
		this.bridgeIP1 = bridgeIP1;
	}

	/**
	 * @return the bridgeLocation1
	 */
	public int getBridgeLocation1()
	{
		return bridgeLocation1;
	}

	/**
	 * @param bridgeLocation1 the bridgeLocation1 to set
	 */
	public void setBridgeLocation1(int bridgeLocation1)
	{
		this.bridgeLocation1 = bridgeLocation1;
	}

	/**
	 * @return the onlineStatusId1
	 */
	public int getOnlineStatusId1()
	{
		return onlineStatusId1;
	}

	/**
	 * @param onlineStatusId1 the onlineStatusId1 to set
	 */
	public void setOnlineStatusId1(int onlineStatusId1)
	{
		this.onlineStatusId1 = onlineStatusId1;
	}

	/**
	 * @return the computerName1
	 */
	public String getComputerName1()
	{
		return computerName1;
	}

	/**
	 * @param computerName1 the computerName1 to set
	 */
	public void setComputerName1(String computerName1)
	{
		this.computerName1 = computerName1;
	}

	/**
	 * @return the versionName1
	 */
	public String getVersionName1()
	{
		return versionName1;
	}

	/**
	 * @param versionName1 the versionName1 to set
	 */
	public void setVersionName1(String versionName1)
	{
		this.versionName1 = versionName1;
	}

	/**
	 * @return the versionNumber1
	 */
	public String getVersionNumber1()
	{
		return versionNumber1;
	}

	/**
	 * @param versionNumber1 the versionNumber1 to set
	 */
	public void setVersionNumber1(String versionNumber1)
	{
		this.versionNumber1 = versionNumber1;
	}

	/**
	 * @return the bridgeName2
	 */
	public String getBridgeName2()
	{
		return bridgeName2;
	}

	/**
	 * @param bridgeName2 the bridgeName2 to set
	 */
	public void setBridgeName2(String bridgeName2)
	{
		this.bridgeName2 = bridgeName2;
	}

	/**
	 * @return the bridgeUKey2
	 */
	public String getBridgeUKey2()
	{
		return bridgeUKey2;
	}

	/**
	 * @param bridgeUKey2 the bridgeUKey2 to set
	 */
	public void setBridgeUKey2(String bridgeUKey2)
	{
		this.bridgeUKey2 = bridgeUKey2;
	}

	/**
	 * @return the bridgeIP2
	 */
	public String getBridgeIP2()
	{
		return bridgeIP2;
	}

	/**
	 * @param bridgeIP2 the bridgeIP2 to set
	 */
	public void setBridgeIP2(String bridgeIP2)
	{
		this.bridgeIP2 = bridgeIP2;
	}

	/**
	 * @return the bridgeLocation2
	 */
	public int getBridgeLocation2()
	{
		return bridgeLocation2;
	}

	/**
	 * @param bridgeLocation2 the bridgeLocation2 to set
	 */
	public void setBridgeLocation2(int bridgeLocation2)
	{
		this.bridgeLocation2 = bridgeLocation2;
	}

	/**
	 * @return the onlineStatusId2
	 */
	public int getOnlineStatusId2()
	{
		return onlineStatusId2;
	}

	/**
	 * @param onlineStatusId2 the onlineStatusId2 to set
	 */
	public void setOnlineStatusId2(int onlineStatusId2)
	{
		this.onlineStatusId2 = onlineStatusId2;
	}

	/**
	 * @return the computerName2
	 */
	public String getComputerName2()
	{
		return computerName2;
	}

	/**
	 * @param computerName2 the computerName2 to set
	 */
	public void setComputerName2(String computerName2)
	{
		this.computerName2 = computerName2;
	}

	/**
	 * @return the versionName2
	 */
	public String getVersionName2()
	{
		return versionName2;
	}

	/**
	 * @param versionName2 the versionName2 to set
	 */
	public void setVersionName2(String versionName2)
	{
		this.versionName2 = versionName2;
	}

	/**
	 * @return the versionNumber2
	 */
	public String getVersionNumber2()
	{
		return versionNumber2;
	}

	/**
	 * @param versionNumber2 the versionNumber2 to set
	 */
	public void setVersionNumber2(String versionNumber2)
	{
		this.versionNumber2 = versionNumber2;
	}
	
	
}
