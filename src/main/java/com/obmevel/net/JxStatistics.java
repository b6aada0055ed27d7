package com.obmevel.net;

import java.util.Date;
import java.util.Hashtable;

/**
 * Statistiques génériques : dates de début et de fin, et valeurs nommées.
 */
public class JxStatistics
{
	private Date startDate = null;
	private Date endDate = null;

	private long startTime = 0L;

	/**
	 * Hashtable synchronizes each call and throws NullPointerException on a null key or value.
	 */
	private Hashtable values = new Hashtable();

	/** Constructor for JxStatistics. */
	public JxStatistics()
	{
		super();
	}

	/**
	 * Empty here. Dates and named values are never cleared by it.
	 */
	public void clear()
	{

	}

	/**
	 * Returns the startDate of the statistics.
	 * @return Date
	 */
	public Date getStartDate()
	{
		return startDate;
	}

	public long getStartTime()
	{
		return startTime;
	}

	/**
	 * Sets the startDate, and records the current time as start time.
	 * @param startDate The startDate to set
	 */
	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
		// startTime is the wall clock at the time of the call, not the time in the startDate
		// argument.
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * Returns the endDate.
	 * @return Date
	 */
	public Date getEndDate()
	{
		return endDate;
	}

	/**
	 * Sets the endDate.
	 * @param endDate The endDate to set
	 */
	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public void setIntValue(String k, int v)
	{
		// Autoboxed to Integer, so getLongValue on the same key returns 0.
		setValue(k, v);
	}

	public int getIntValue(String k)
	{
		int x = 0;
		Object obj = getValue(k);
		// A missing key, or a value of another type, yields 0.
		if (obj instanceof Integer)
			x = ((Integer) obj).intValue();
		return x;
	}

	public void setLongValue(String k, long v)
	{
		setValue(k, v);
	}
	public long getLongValue(String k)
	{
		long x = 0l;
		Object obj = getValue(k);
		if (obj instanceof Long)
			x = ((Long) obj).longValue();
		return x;
	}

	public Object getValue(String k)
	{
		return values.get(k);
	}

	public void setValue(String k, Object v)
	{
		values.put(k, v);
	}

}
