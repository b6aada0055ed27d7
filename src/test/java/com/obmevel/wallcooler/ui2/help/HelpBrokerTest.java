package com.obmevel.wallcooler.ui2.help;

import static org.junit.Assert.*;

import com.obmevel.net.https.JxHttpsProtocol;
import com.obmevel.wallcooler.core.WallCoolerManager;

import javax.swing.AbstractButton;

import org.junit.Test;

/** Help pages are served by the online host's help dispatcher; the panes' related topics come from bundles. */
public class HelpBrokerTest
{
	@Test
	public void helpTopicsLinkToTheDispatcherOfTheOnlineHost()
	{
		JxHttpsProtocol protocol = WallCoolerManager.getDefaultInstance().getHttpsProtocol();
		String host = protocol.getOnlineHost();
		int port = protocol.getOnlinePort();
		protocol.setOnlineHost("127.0.0.1");
		protocol.setOnlinePort(8443);
		try
		{
			String url = HelpBroker.getHelpURL("WIZARD_BRIDGE_START_PAGE");
			assertTrue(url, url.startsWith("https://127.0.0.1:8443/help/dispatcher?product="));
			assertTrue(url, url.contains("&product_version="));
			assertTrue(url, url.endsWith("&help_id=WIZARD_BRIDGE_START_PAGE"));

			HelpTopicsPanel topics = new HelpTopicsPanel();
			topics.setResourceBundle("res.locale.helptopics.myaccount");
			assertEquals(4, topics.getComponentCount());
			assertEquals("Managing your WallCooler account", ((AbstractButton) topics.getComponent(0)).getText());
			topics.setResourceBundle("res.locale.helptopics.signin_topics");
			assertEquals(3, topics.getComponentCount());
		}
		finally
		{
			protocol.setOnlineHost(host);
			protocol.setOnlinePort(port);
		}
	}
}
