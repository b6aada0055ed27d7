package com.obmevel.util.thread;

import com.obmevel.util.DateTimeUtil;
import com.obmevel.util.log.JxLogger;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;

/**
 * This timer class is used to encapsule a timer and notify
 * all registered listeners that the timer was triggered. This
 * timer is not exact. But it will notify in a time-frame which
 * is near of the set timeout.
 * <p>
 * The timer may be a singular timer (timer is ringing only once)
 * or a recurring time. The first time is entered will the specified time-out.  
 * <p>
 * This timer can also run permanently. When it initially reaches 
 * the time it suspends itself (does not impact the CPU and goes into
 * sleep).
 * 
 * @see JxTimerListener
 */
public class JxTimer
{
  private JxLogger logger = new JxLogger(this);
  /**
   * Default is 500 ms.
   */
  private long timeout = 500;
  private boolean repeatTimer = false;
  private JxTimerRunner runner = null;
  private Vector<JxTimerListener> listeners = new Vector<JxTimerListener>();
  private boolean startImmediately = false;

  /**
   * creates a new time.
   * 
   * @param repeat
   *          set this to true if you want a timer that rings more than one
   *          times.
   */
  public JxTimer(boolean repeat)
  {
    repeatTimer = repeat;
  }

  /**
   * creates a new time.
   * 
   * @param repeat
   *          set this to true if you want a timer that rings more than one
   *          times.
   */
  public JxTimer(boolean repeat, boolean startImmediately)
  {
    this.repeatTimer = repeat;
    this.startImmediately = startImmediately;
  }

  /**
   * creates a new time.
   * 
   * @param repeat
   *          set this to true if you want a timer that rings more than one
   *          times.
   */
  public JxTimer(long timeout, boolean repeat)
  {
    this.timeout = timeout;
    this.repeatTimer = repeat;
  }

  /**
   * set this timer to start immediately when the start() method is called. Otherwise it will wait for the specified
   * timeout before the first notification is triggered. 
   * 
   * @param startImmediately
   *          true to notify the listeners right after start.
   */
  public void setStartImmediately(boolean startImmediately)
  {
    this.startImmediately = startImmediately;
  }

  /**
   * defines the number of milliseconds after which a listener is notified.
   * 
   * @param newTimeout
   *          number of milliseconds
   */
  public void setTimeout(long newTimeout)
  {
    timeout = newTimeout;
  }

  /**
   * returns the currently set timeout in milliseconds.
   * 
   * @return number of milliseconds
   */
  public long getTimeout()
  {
    return timeout;
  }

  /**
   * defines whether the timer is repeatedly ringing or starts over and over
   * again.
   * 
   * @param repeat
   *          set this value to true to repeat this timer indefinitely.
   */
  public void setRepeatTimer(boolean repeat)
  {
    repeatTimer = repeat;
  }

  /**
   * returns whether the timer is repeatedly ringing
   * 
   * @return true if the timer repeats
   */
  public boolean isRepeatTimer()
  {
    return repeatTimer;
  }

  /**
   * call this method to count down the set timeout. It will count down
   * in a background thread.
   */
  public synchronized void start()
  {
    // A second start while running does nothing. After stop, the runner is null and a fresh thread
    // is created.
    if (runner == null)
    {
      runner = new JxTimerRunner();
      runner.start();
    }
  }

  /**
   * returns if the timer is running.
   * 
   * @return true if the timer was started and not stopped
   */
  public boolean isRunning()
  {
    // Stays true from start until stop, even after a non-repeating timer has fired and its thread
    // has ended.
    return (runner != null);
  }

  /**
   * stops the timer. This method does not wait for the timer thread to end.
   */
  public synchronized void stop()
  {
    if (runner != null)
    {
      // stop clears the running flag and interrupts. reset then wakes a thread waiting on the
      // lock, and the run loop exits without notifying. A round already notifying listeners still
      // completes.
      runner.stop();
      runner.reset();
      runner = null;
    }
  }

  /**
   * resets the timer and returns immediately. Warning This timer does not
   * guarantee that the listeners will not be notified! This depends on when the
   * timer reset is carried out. the best thing would be to use the timer only
   * for one timer and certainly not within the timer.onTimer() method.
   */
  public void reset()
  {
    // Read once into a local so that a concurrent stop() cannot null the field between the check
    // and the call.
    JxTimerRunner currentRunner = runner;
    if (currentRunner == null) logger.log(Level.WARNING, "Timer", "Reset Failed: Timer not started",
        new IOException("Reset Failed: Timer not started"));
    else
      currentRunner.reset();
  }

  /**
   * wake up the timer and return immediately.
   */
  public void wakeup()
  {
    JxTimerRunner currentRunner = runner;
    if (currentRunner == null) logger.log(Level.WARNING, "Timer", "Wakeup Failed: Timer not started",
        new IOException("Wakeup Failed: Timer not started"));
    else
      currentRunner.wakeup();
  }

  /**
   * registers a listener to handle timer notifications.
   * 
   * @param listener
   *          the timer listener which will be notified.
   */
  public void addTimerListener(JxTimerListener listener)
  {
    // The contains check keeps a listener from being notified twice per round.
    if (!listeners.contains(listener)) listeners.addElement(listener);
  }

  /**
   * unregisters a listener from the list of listeners triggered when the timer
   * is expired.
   * 
   * @param listener
   *          the listener to remove.
   */
  public void removeTimerListener(JxTimerListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * this inner thread class implements the timer functionality. It will listen
   * to the specified time-out and inform all registered listeners , each time
   * the specified timeout is reached or multiple times as the timer runs
   * continuously.
   */
  class JxTimerRunner extends JxThread
  {
    private final Object lock = new Object();
    private boolean resetRequested = false;
    private DateTimeUtil dateTimeUtil = new DateTimeUtil();

    public JxTimerRunner()
    {
    }

    /**
     * reset the timer
     */
    public void reset()
    {
      // Set before notifying, so the woken loop skips listeners and then waits a full timeout
      // again.
      resetRequested = true;
      synchronized (lock)
      {
        lock.notifyAll();
      }
    }

    /**
     * wake up the timer
     */
    public void wakeup()
    {
      // Cleared before notifying, so the woken loop notifies listeners early.
      resetRequested = false;
      synchronized (lock)
      {
        lock.notifyAll();
      }
    }

    /**
     * helper method which awaits the timer notification until the timeout is
     * reached or the thread gets interrupted.
     * 
     * @param timeoutMS
     *          the number of milliseconds to wait to wake up.
     */
    private void await(long timeoutMS)
    {
      synchronized (lock)
      {
        try
        {
          // A timeout of zero or less waits until reset, wakeup or stop. An interrupt is swallowed
          // and the loop re-checks isRunning().
          if (timeoutMS > 0) lock.wait(timeoutMS);
          else lock.wait();
        }
        catch (InterruptedException ie)
        {
        }
      }

    }

    /**
     * the implementation of the timer which notifies all listeners when a
     * timeout occurred, unless the timer got reset.
     */
    @Override
    public void run()
    {
      // Skips the first wait, so listeners fire right after start.
      boolean firstTimeout = startImmediately ? true : false;
      
      // With timeout 500 and repeat set, listeners run about every 500 ms plus the time the
      // listeners take.
      while (isRunning())
      {
        // Cleared at the start of each round, so only a reset during this wait cancels this round.
        resetRequested = false;
        if (! firstTimeout)
          await(timeout);
        firstTimeout = false;
        // After stop, leave without notifying.
        if (!isRunning()) continue;
        if (!resetRequested)
        {
          try
          {
            // One throwing listener skips the rest for this round. The error goes to stderr and
            // the timer keeps running.
            for (int i = 0; i < listeners.size(); i++)
              listeners.elementAt(i).onTimer();
          }
          catch (Throwable th)
          {
            String now = dateTimeUtil.formatLogDateTime(new Date(System.currentTimeMillis()));
            System.err.println(now + " | Timer.onTimer() threw uncaught Exception: " + th.getMessage());
            th.printStackTrace(System.err);
          }
        }
        // A single timer ends after one round. If that round was reset, it never notifies.
        if (!repeatTimer) break;
      }
    }
  }
}
