package com.obmevel.wallcooler.ui2.action;

import com.obmevel.wallcooler.ui2.IconFactory;
import com.obmevel.wallcooler.ui2.help.HelpBroker;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the help page of a topic.
 */
public class WallCoolerHelpAction extends AbstractAction
{
	private String helpTopic = null;

	public WallCoolerHelpAction(String helpTopic)
	{
		super("Help", IconFactory.getImageIcon(IconFactory.ACTION_HELP, IconFactory.SIZE_NORMAL));
		putValue(SHORT_DESCRIPTION, "Help");
		// The topic goes to HelpBroker unchanged; a null topic ends up as the text "null" in the
		// URL.
		this.helpTopic = helpTopic;
	}

	public void actionPerformed(ActionEvent e)
	{
		HelpBroker.showHelp(helpTopic);
	}
}
