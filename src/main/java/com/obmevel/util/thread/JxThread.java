package com.obmevel.util.thread;

import com.obmevel.util.log.JxLogger;

import java.util.logging.Level;

/**
 * This abstract class wraps a java.lang.Thread in a META-like
 * thread which expects derived classes to implement the Runnable
 * method {public void run()}. Using this thread class allows
 * adding code at thread start & stop.
 */
public abstract class JxThread
{
  private JxLogger logger = new JxLogger(this);
  private InnerThread thread = null;
  private volatile boolean running = false;

  /**
   * Each instance runs once. The inner thread is never cleared, so a later call, even after stop,
   * only logs.
   */
  public synchronized void start()
  {
    if (thread == null)
    {
      thread = new InnerThread();
      setRunning(true);
      thread.start();
    }
    else
    {
      logger.log(Level.SEVERE, "Thread", "Dead Thread cannot be started.",
          new Exception("Dead Thread cannot be started"));
    }
  }

  /**
   * Returns as soon as the thread is started, the same as start.
   */
  public void startSynchron()
  {
    start();
  }

  private void setRunning(boolean running)
  {
    this.running = running;
  }

  public boolean isRunning()
  {
    return running;
  }

  /**
   * Only clears the flag and interrupts, without waiting. run() must check isRunning() or react to
   * the interrupt in order to end.
   */
  public synchronized void stop()
  {
    if (!isRunning()) return;
    setRunning(false);
    try
    {
      thread.interrupt();
    }
    catch (Throwable ignore)
    {
    }
  }

  class InnerThread extends Thread
  {
    @Override
    public void run()
    {
      try
      {
        JxThread.this.run();
      }
      catch (Throwable th)
      {
        th.printStackTrace();
      }
      // Cleared even when run() throws, so isRunning() turns false once the task ends.
      JxThread.this.setRunning(false);
    }
  }

  /**
   * the implementation of a long standing thread task.
   */
  public abstract void run();
}
