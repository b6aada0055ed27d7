/*
 * Throttles I/O to a byte-per-second limit by pausing the calling thread after a transfer.
 * checkBandwidthAfterIO keeps one shared timestamp, lastCheckTime, under this object's monitor and
 * compares the bytes reported against what the limit allows since that time. BANDWIDTH_UNLIMITED
 * turns both check methods into no-ops, and the first reported transfer only starts the clock.
 */
package com.obmevel.bandwidth;

import com.obmevel.util.DateTimeUtil;

public class BandwidthManager
{
  /**
   * Preset limits in bytes per second, since checkBandwidthAfterIO scales the limit by elapsed
   * milliseconds over 1000; BANDWIDTH_LOW is 10240 bytes per second.
   */
  public static final int BANDWIDTH_LOW = 10*1024;
  public static final int BANDWIDTH_MEDIUM = 64*1024;
  public static final int BANDWIDTH_HIGH = 256*1024;
  public static final int BANDWIDTH_VHIGH = 1024*1024;

  public static final int BANDWIDTH_UNLIMITED = -1;

  private static final int minSleepMillis = 10;

  private int maxGeneralBandwidth = -1;


  private long bytesTransferred = 0;
  private int pendingCount = 0;
  private long ioCounter = 0;
  private long lastCheckTime = 0;

  private DateTimeUtil dateTimeUtil = new DateTimeUtil();

  private final Object sleepLock = new Object();

  public BandwidthManager()
  {
  }

  public void setMaxGeneralBandwidth(int bandwidth)
  {
    this.maxGeneralBandwidth = bandwidth;
  }

  public int getMaxGeneralBandwidth()
  {
    return this.maxGeneralBandwidth;
  }

  public void checkBandwidthBeforeIO(boolean uploading)
  {
    if (this. maxGeneralBandwidth == BANDWIDTH_UNLIMITED)
    {
      return;
    }

    synchronized (this)
    {
      this.ioCounter ++;
      if (this.ioCounter > -1)
      {
        this.ioCounter = 0;
      }
    }
  }

  public void checkBandwidthAfterIO(boolean uploading, int nrBytesTransferred)
  {
    if (this. maxGeneralBandwidth == BANDWIDTH_UNLIMITED)
    {
      return;
    }

    synchronized (this)
    {
      if (this.lastCheckTime == 0)
      {
        this.lastCheckTime = System.currentTimeMillis();
        return;
      }

      final int timePassedMillis = (int)(System.currentTimeMillis()-this.lastCheckTime);

      if (timePassedMillis < 1000)
      {
        // Bytes beyond what the limit allowed since lastCheckTime; e.g. a limit of 10240 and 4096
        // bytes after 100 ms gives 4096 - 1024 = 3072 excess, a frameTime of 400 and a 300 ms
        // wait.
        int rest = nrBytesTransferred - (timePassedMillis*this.maxGeneralBandwidth/1000);

        final long frameTime = 1000*nrBytesTransferred/maxGeneralBandwidth;

        this.lastCheckTime += frameTime;

        if (rest > 0)
        {
          long sleepTime = (1000*rest)/this.maxGeneralBandwidth;

          if (sleepTime > minSleepMillis)
          {
            try
            {
              // throttle by waiting on the lock for the computed time
              synchronized (sleepLock)
              {
                // The wait runs while this object's monitor is still held, so other threads
                // reporting I/O block until it ends; waits of 10 ms or less are skipped, and after
                // a wait the clock restarts from now.
                sleepLock.wait(sleepTime);
              }
            }
            catch (InterruptedException ex)
            {
              ex.printStackTrace();
            }
            this.lastCheckTime = System.currentTimeMillis();
          }
        }
      }
      else
      {
        this.lastCheckTime = System.currentTimeMillis();
      }
    }
  }

  public void reset()
  {
  }
}
