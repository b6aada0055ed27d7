package com.obmevel.online.ws.bean;

/**
 * Traffic counters for one connection of one user; every value is 0 until set.
 */
public class ConnectionStatisticsWsBean
{
	private long userId;
	private String connectionInfoId;
	private long ioRead;
	private long ioWrite;
	/**
	 * A short, so it can hold at most 32767; callers must narrow larger counts themselves.
	 */
	private short rawSocketCount;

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
	 * @return the ioRead
	 */
	public long getIoRead()
	{
		return ioRead;
	}

	/**
	 * @param ioRead the ioRead to set
	 */
	public void setIoRead(long ioRead)
	{
		this.ioRead = ioRead;
	}

	/**
	 * @return the ioWrite
	 */
	public long getIoWrite()
	{
		return ioWrite;
	}

	/**
	 * @param ioWrite the ioWrite to set
	 */
	public void setIoWrite(long ioWrite)
	{
		this.ioWrite = ioWrite;
	}

	/**
	 * @return the rawSocketCount
	 */
	public short getRawSocketCount()
	{
		return rawSocketCount;
	}

	/**
	 * @param rawSocketCount the rawSocketCount to set
	 */
	public void setRawSocketCount(short rawSocketCount)
	{
		this.rawSocketCount = rawSocketCount;
	}

	/**
	 * @return the userId
	 */
	public long getUserId()
	{
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(long userId)
	{
		this.userId = userId;
	}

}
