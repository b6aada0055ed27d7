package com.obmevel.wallcooler.ui2.help;

import com.obmevel.net.https.JxHttpsProtocol;
import com.obmevel.util.log.JxLogger;
import com.obmevel.wallcooler.core.WCOnlineStatus;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.util.VersionUtil;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Opens help pages in the system browser. A help topic is served by the help
 * dispatcher of the online host: /help/dispatcher?product=&product_version=&help_id=
 */
public class HelpBroker
{
	private static JxLogger log = new JxLogger(HelpBroker.class);

	public static void showHelp(String topic)
	{
		browseUrl(getHelpURL(topic));
	}

	public static String getHelpURL(String helpId)
	{
		JxHttpsProtocol protocol = WallCoolerManager.getDefaultInstance().getHttpsProtocol();
		String version = VersionUtil.getVersionAttribute(VersionUtil.TYPE_VERSION_MAX) + "."
			+ VersionUtil.getVersionAttribute(VersionUtil.TYPE_VERSION_MIN) + "."
			+ VersionUtil.getVersionAttribute(VersionUtil.TYPE_VERSION_BUILD);

		return "https://" + protocol.getOnlineHost() + ":" + protocol.getOnlinePort() + WCOnlineStatus.HTTP_HELP_ONLINE_URI
			+ "?" + WCOnlineStatus.HTTP_HELP_ONLINE_PARAM_PRODUCT + "=" + encode(VersionUtil.getVersionAttribute(VersionUtil.TYPE_VERSION_TITLE))
			+ "&" + WCOnlineStatus.HTTP_HELP_ONLINE_PARAM_VERSION + "=" + encode(version)
			+ "&" + WCOnlineStatus.HTTP_HELP_ONLINE_PARAM_HELP_ID + "=" + encode(helpId);
	}

	public static void browseUrl(String url)
	{
		try
		{
			// If browsing is unsupported or throws, the URL is logged so the page can be opened by
			// hand.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		}
		catch (Exception ex)
		{
			log.logWarn("Browse", "Browser failed: " + ex.getMessage());
		}
		log.logInfo("Browse", "Open this page in a browser", "URL", url);
	}

	private static String encode(String value)
	{
		// String.valueOf turns null into "null". Spaces become "+", and other reserved characters
		// are percent-encoded as UTF-8.
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}
}
