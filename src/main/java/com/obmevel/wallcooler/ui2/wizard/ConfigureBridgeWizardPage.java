/*
 * Contract for bridge wizard pages: update a Bridge, name a help topic.
 */
package com.obmevel.wallcooler.ui2.wizard;

import com.obmevel.wallcooler.core.bridge.Bridge;

public interface ConfigureBridgeWizardPage
{
   public void updateBridge(Bridge bridge);
   public String getHelpTopic();
}
