/*
 * Keeps heartbeat, reconnection and data statistics for a socket on top of the named values of
 * JxStatistics. Each counter is indexed by direction, IO_READ_STATS or IO_WRITE_STATS, and the
 * data counters also by a slot. updateGeneral adds each packet to the standard slot.
 * updateRealTimeSlot snapshots the standard totals into the old-value slot and stores the
 * difference since the previous snapshot in the real-time slot, which the rate getters read. That
 * snapshot is taken automatically at most once per second per direction, or on demand through
 * updateRealTime.
 */
package com.obmevel.net;

/**
 * Statistiques d'un JxSocket.
 */
public class JxSocketStatistics extends JxStatistics
{
	//Heartbeats
	private int[] hbCounts =
		{ 0, 0 };
	private long[] hbLastTimes =
		{ 0L, 0L };

	//Connect count & delay
	private int internalConnectCount = 0;
	private long lastInternalConnectTime = 0;

	//Types de statistiques (Old Value, Real Time, Standard)
	public static final int TYPE_OLDVALUE = 0;
	public static final int TYPE_REALTIME = 1;
	public static final int TYPE_STANDARD = 2;

	//Valeurs possibles pour ioType
	public static final int IO_READ_STATS = 0;
	public static final int IO_WRITE_STATS = 1;

	//Indexés par [TYPE_xxx][IO_xxx_STATS]
	private int ioCounts[][] =
		{{0,0},  //TYPE_OLDVALUE
		{0,0},   //TYPE_REALTIME
		{0,0}    //TYPE_STANDARD
		};	
	private long ioDataSizes[][] =
		{{0,0},  //TYPE_OLDVALUE
		{0,0},   //TYPE_REALTIME
		{0,0}    //TYPE_STANDARD
		};	
	/**
	 * Compressed byte totals; a packet sent without a compressed size adds its plain size here.
	 */
	private long ioZipSizes[][] =
		{{0,0},  //TYPE_OLDVALUE
		{0,0},   //TYPE_REALTIME
		{0,0}    //TYPE_STANDARD
		};	
	private long ioTimes[][] =
		{{0,0},  //TYPE_OLDVALUE
		{0,0},   //TYPE_REALTIME
		{0,0}    //TYPE_STANDARD
		};
	/**
	 * Standard slot holds the wall-clock time of the last update; real-time slot holds the
	 * milliseconds between the last two snapshots.
	 */
	private long ioUpdateTimes[][] =
		{{0,0},  //TYPE_OLDVALUE
		{0,0},   //TYPE_REALTIME
		{0,0}    //TYPE_STANDARD
		};
	private long lastIOSizes[][] =
		{{0,0},  //TYPE_OLDVALUE
		{0,0},   //TYPE_REALTIME
		{0,0}    //TYPE_STANDARD
		};
	private boolean autoUpdateRealTime = false;
   /**
    * Time of the last automatic real-time refresh per direction; neither clear nor
    * clearDataStatistics resets it.
    */
   private long[] lastRealTimeUpdates = { 0, 0 };
   
	@Override
	public void clear()
	{	
		super.clear();
		clearHBStatistics();
		clearConnectionStatistics();
		clearDataStatistics();
	}

	public int getHBCount(int ioType)
	{
		return hbCounts[ioType];
	}

	public long getHBLastTime(int ioType)
	{
		return hbLastTimes[ioType];
	}

	public void updateHBInfo(int ioType)
	{
		hbCounts[ioType]++;
		hbLastTimes[ioType] = System.currentTimeMillis();
	}
	
	public void clearHBStatistics()
	{
		hbCounts[IO_READ_STATS] = 0;
		hbCounts[IO_WRITE_STATS] = 0;
		hbLastTimes[IO_READ_STATS] = 0;
      hbLastTimes[IO_WRITE_STATS] = 0;		
	}
	
	public int getInternalConnectCount()
	{
		return internalConnectCount;
	}

	public long getLastInternalConnectTime()
	{
		return lastInternalConnectTime;
	}

	public void updateInternalReconnect()
	{
		internalConnectCount++;
		lastInternalConnectTime = System.currentTimeMillis();
	}
	
	public void clearConnectionStatistics()
	{
		lastInternalConnectTime = 0;
		internalConnectCount = 0;
	}	
	
   //--------------
   // I / O Data
   //--------------
   
	public int getIOCount(int iType, int ioType)
	{
		return ioCounts[iType][ioType];
	}

	public long getIODataSize(int iType, int ioType)
	{
		return ioDataSizes[iType][ioType];
	}
	public long getIOZipSize(int iType, int ioType)
	{
		return ioZipSizes[iType][ioType];
	}

	public long getIOTime(int iType, int ioType)
	{
		return ioTimes[iType][ioType];
	}
	public long getIOUpdateTime(int iType, int ioType)
	{
		return ioUpdateTimes[iType][ioType];
	}
	/**
	 * Time of the last updateGeneral call for this direction, or 0 if there has been none since
	 * the last clear.
	 */
	public long getLastIOTime(int ioType)
	{
		return ioUpdateTimes[TYPE_STANDARD][ioType];
	}

	public long getLastIOSize(int ioType)
	{
		return lastIOSizes[TYPE_STANDARD][ioType];
	}
	
	public void setAutoUpdateRealTime(boolean value)
	{
		autoUpdateRealTime = value;
	}
	public boolean getAutoUpdateRealTime()
	{
		return autoUpdateRealTime;
	}
	
	/**
	 * The later of the two directions; 0 when neither has any data.
	 */
	public long getLastIOTime()
	{
		return Math.max(getLastIOTime(IO_READ_STATS), getLastIOTime(IO_WRITE_STATS));
	}
	
	//In byte / s
	public int getIODataRate(int ioType)
	{
	   int r = 0;
		long lastTime = getLastIOTime(ioType);
		long dt = System.currentTimeMillis() - lastTime;
		
		if (dt < 1 * 1000)
		{
			long realDT = ioUpdateTimes[TYPE_REALTIME][ioType];
			long realSize = getIODataSize(TYPE_REALTIME, ioType);
			r = (realDT == 0 ? 0 : (int) (realSize * 1000 / realDT));
		}
		
		return r;
	}
	/**
	 * Same rule as getIODataRate, applied to compressed byte totals.
	 */
	public int getIOZipRate(int ioType)
	{
		int r = 0;
		long lastTime = getLastIOTime(ioType);
		long dt = System.currentTimeMillis() - lastTime;
		
		if (dt < 1 * 1000)
		{
			long realDT = ioUpdateTimes[TYPE_REALTIME][ioType];
			long realSize = getIOZipSize(TYPE_REALTIME, ioType);
			r = (realDT == 0 ? 0 : (int) (realSize * 1000 / realDT));
		}
		
		return r;
	}	
	
	public void updateGeneral(
		int ioType,
		int dataSize,
		long timeUsed)
	{
		// A zipSize of 0 makes the compressed total count the full dataSize.
		updateGeneral(ioType, dataSize, 0, timeUsed);
	}
		
	/**
	 * Enregistre les statistiques à la réception ou à l'émission d'un paquet de données
	 * indiqué par ioType (IO_READ_STATS ou IO_WRITE_STATS).
	 * @param ioType
	 * @param dataSize
	 * @param zipSize
	 * @param timeUsed
	 */
	public void updateGeneral(
		int ioType,
		int dataSize,
		int zipSize,
		long timeUsed)
	{
		// Only writes to standard output; the totals below are updated either way.
		if (zipSize > dataSize)
			System.out.println("Yo, pas normal: iIOType="+ioType+", iDataSize="+dataSize+", iZipSize="+zipSize);
		//Mise à jour Standard
		ioCounts[TYPE_STANDARD][ioType]++;
		ioDataSizes[TYPE_STANDARD][ioType] += dataSize;
		// E.g. dataSize 1000 with zipSize 0 adds 1000; with zipSize 300 it adds 300.
		ioZipSizes[TYPE_STANDARD][ioType] += (zipSize == 0 ? dataSize : zipSize);
		ioTimes[TYPE_STANDARD][ioType] += timeUsed;
		ioUpdateTimes[TYPE_STANDARD][ioType] = System.currentTimeMillis();
		lastIOSizes[TYPE_STANDARD][ioType] = dataSize;

		//Mise à jour temps réel
		//Si autoUpdate, met à jour au plus une fois par seconde
		if (getAutoUpdateRealTime())
		{
			long now = System.currentTimeMillis();
			// The first call always refreshes, since lastRealTimeUpdates starts at 0. After a
			// refresh at time t, a call at t+400 skips and a call at t+1100 refreshes.
			if ((now - lastRealTimeUpdates[ioType] >= 1 * 1000)
				|| (!getAutoUpdateRealTime()))
			{
				lastRealTimeUpdates[ioType] = now;
				updateRealTimeSlot(ioType);
			}
		}
	}
	
	/** Effectue une mise à jour manuelle des statistiques en temps réel. */
	public void updateRealTime()
	{
		// Refreshes both directions regardless of autoUpdateRealTime and leaves
		// lastRealTimeUpdates unchanged.
		updateRealTimeSlot(IO_READ_STATS);
		updateRealTimeSlot(IO_WRITE_STATS);
	}
	
	//Temps réel = standard - ancienne valeur, puis ancienne valeur = standard
	private void updateRealTimeSlot(int ioType)
	{
		// Totals are read before the old-value slot is overwritten, so each difference is taken
		// against the previous snapshot. E.g. a standard count of 12 with an old value of 5 gives
		// 7, and the old value becomes 12.
		int newCount = ioCounts[TYPE_STANDARD][ioType];
		long newDataSize = ioDataSizes[TYPE_STANDARD][ioType];
		long newZipSize = ioZipSizes[TYPE_STANDARD][ioType];
		long newTime = ioTimes[TYPE_STANDARD][ioType];
		long newTimestamp = ioUpdateTimes[TYPE_STANDARD][ioType];

		ioCounts[TYPE_REALTIME][ioType] = newCount - ioCounts[TYPE_OLDVALUE][ioType];
		ioDataSizes[TYPE_REALTIME][ioType] = newDataSize - ioDataSizes[TYPE_OLDVALUE][ioType];
		ioZipSizes[TYPE_REALTIME][ioType] = newZipSize - ioZipSizes[TYPE_OLDVALUE][ioType];
		ioTimes[TYPE_REALTIME][ioType] = newTime - ioTimes[TYPE_OLDVALUE][ioType];
		ioUpdateTimes[TYPE_REALTIME][ioType] = newTimestamp - ioUpdateTimes[TYPE_OLDVALUE][ioType];

		ioCounts[TYPE_OLDVALUE][ioType] = newCount;
		ioDataSizes[TYPE_OLDVALUE][ioType] = newDataSize;
		ioZipSizes[TYPE_OLDVALUE][ioType] = newZipSize;
		ioTimes[TYPE_OLDVALUE][ioType] = newTime;
		ioUpdateTimes[TYPE_OLDVALUE][ioType] = newTimestamp;
	}




	//Remet à 0 les données stockées
	public void clearDataStatistics()
	{
		// ioCounts has three rows, so all three slots are cleared.
		for (int ty = 0; ty < ioCounts.length; ty++)
		{
			//Total time used for I/O
			ioTimes[ty][IO_READ_STATS] = 0l;
			ioTimes[ty][IO_WRITE_STATS] = 0l;
			//Total Count of I/O packets
			ioCounts[ty][IO_READ_STATS] = 0;
			ioCounts[ty][IO_WRITE_STATS] = 0;
			//Total Data Size
			ioDataSizes[ty][IO_READ_STATS] = 0l;
			ioDataSizes[ty][IO_WRITE_STATS] = 0l;
			//Total compressed Data Size
			ioZipSizes[ty][IO_READ_STATS] = 0l;
			ioZipSizes[ty][IO_WRITE_STATS] = 0l;

			ioUpdateTimes[ty][IO_READ_STATS] = 0;
			ioUpdateTimes[ty][IO_WRITE_STATS] = 0;

			lastIOSizes[ty][IO_READ_STATS] = 0l;
			lastIOSizes[ty][IO_WRITE_STATS] = 0l;

		}
		// Also resets the connection counters, just as clearConnectionStatistics does.
		lastInternalConnectTime = 0;
		internalConnectCount = 0;
	}
}
