package com.obmevel.util.thread;

/**
 * This listener interface is used by timer instances to notify registered
 * listeners.
 * 
 * @see JxTimer
 */
public interface JxTimerListener
{
  /**
   * This method is called by the timer when the timer time is expired.
   */
  public void onTimer();
}
