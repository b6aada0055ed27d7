/*
 * A Runnable that scrolls a scroll pane to its bottom by setting the vertical bar to its maximum
 * minus the visible amount; ScrollUtil queues it on the event thread.
 */
package com.obmevel.wallcooler.util;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

public class PaneScroller implements Runnable
{
  JScrollPane m_pScrollPane = null;

  public PaneScroller(JScrollPane pScrollPane)
  {
    m_pScrollPane = pScrollPane;
  }

  @Override
  public void run()
  {
    JScrollBar pScrollBar = m_pScrollPane.getVerticalScrollBar();
    if (pScrollBar != null)
    {
      int iScrollHeight = pScrollBar.getMaximum();
      int iVisibleHeight = pScrollBar.getVisibleAmount();

      // For example, a maximum of 1000 and a visible amount of 200 give 800, the largest value the
      // bar allows, which shows the last rows.
      pScrollBar.setValue(iScrollHeight - iVisibleHeight);
    }
  }
}
