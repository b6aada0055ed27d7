/*
 * Abstract base for protocol filter settings panels. It holds the NetworkDataProtocolFilter being
 * edited, which is null until setProtocolFilter is called, and subclasses implement updateDisplay
 * to show that filter's current settings.
 */
package com.obmevel.wallcooler.ui2.service.NetworkManager.filter;

import com.obmevel.wallcooler.core.service.NetworkManager.filter.NetworkDataProtocolFilter;

import javax.swing.JPanel;

/**
 * Base panel for a protocol filter settings panel.
 */

public abstract class AbstractProtocolSettingsPanel extends JPanel
{
   private NetworkDataProtocolFilter protocolFilter = null;

   //----------------------------------------------------------------------

   public void setProtocolFilter(NetworkDataProtocolFilter filter)
   {
      protocolFilter = filter;
   }

   public NetworkDataProtocolFilter getProtocolFilter()
   {
      return protocolFilter;
   }

   //----------------------------------------------------------------------

   public abstract void updateDisplay();
}

/** EOF **/
