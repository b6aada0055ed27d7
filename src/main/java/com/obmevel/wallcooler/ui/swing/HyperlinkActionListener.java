/*
 * Action listener that opens its stored URL through HelpBroker.browseUrl each time it fires;
 * setUrl changes the target for later events.
 */
package com.obmevel.wallcooler.ui.swing;

import com.obmevel.wallcooler.ui2.help.HelpBroker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class HyperlinkActionListener
    implements ActionListener
{
  private String url = "";
  public HyperlinkActionListener(String url)
  {
    this.url = url;
  }

  public void actionPerformed(ActionEvent e)
  {
    HelpBroker.browseUrl(url);
  }

  public void setUrl(String url)
  {
    this.url = url;
  }
}
