package com.obmevel.wallcooler.ui2.help;

import com.obmevel.ui.swing.JxPanelUtil;
import com.obmevel.util.StringUtils;

import java.awt.GridLayout;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * List of "Related Topics" hyperlinks read from a resource bundle with the keys
 * TOPIC.<i>.HELP_LABEL and TOPIC.<i>.HELP_ID, i = 0, 1, ... up to the first missing one.
 */
public class HelpTopicsPanel extends JPanel
{
	private static final String TOPIC_KEY = "TOPIC";
	private static final String HELP_LABEL_KEY = "HELP_LABEL";
	private static final String HELP_ID_KEY = "HELP_ID";

	public HelpTopicsPanel()
	{
		setOpaque(false);
		setBorder(new EmptyBorder(0, 10, 0, 10));
		// One column with any number of rows, one hyperlink per row.
		setLayout(new GridLayout(0, 1));
	}

	public void setResourceBundle(String resourceBundle)
	{
		// Clears earlier links first, so each call replaces the list.
		removeAll();
		try
		{
			ResourceBundle bundle = ResourceBundle.getBundle(resourceBundle);
			// Stops at the first index that lacks either key. With TOPIC.0 and TOPIC.2 present,
			// only TOPIC.0 is shown.
			for (int index = 0; ; index++)
			{
				String label = getValue(bundle, TOPIC_KEY + "." + index + "." + HELP_LABEL_KEY);
				String helpId = getValue(bundle, TOPIC_KEY + "." + index + "." + HELP_ID_KEY);
				if (label == null || helpId == null)
					break;
				add(JxPanelUtil.createHyperlink(null, label, HelpBroker.getHelpURL(helpId)));
			}
		}
		catch (MissingResourceException e)
		{
			// A missing bundle leaves the panel empty; revalidate still runs.
			System.err.println("Missing resource: " + resourceBundle);
		}
		revalidate();
	}

	private static String getValue(ResourceBundle bundle, String key)
	{
		try
		{
			return StringUtils.getString(bundle.getString(key));
		}
		catch (MissingResourceException e)
		{
			// A missing key reads as null, which ends the topic loop.
			return null;
		}
	}
}
