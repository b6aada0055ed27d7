package com.obmevel.wallcooler.ui2.bridge;

import com.obmevel.wallcooler.core.bridge.ConnectProxy;
import static com.obmevel.wallcooler.core.bridge.PeerFixture.*;
import static org.junit.Assert.*;

import com.obmevel.net.https.JxHttpsProtocol;
import com.obmevel.util.history.JxTask;
import com.obmevel.util.security.FileEncryptionUtil;
import com.obmevel.wallcooler.core.PasswordDigester;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.bridge.BridgeManager;
import com.obmevel.wallcooler.core.bridge.PeerFixture;
import com.obmevel.wallcooler.ui2.WallCoolerFrame2;
import com.obmevel.wallcooler.ui2.control.ControlFrameMenuBar;
import com.obmevel.wallcooler.ui2.wizard.ConfigureBridgeWizardCompletionPage;
import com.obmevel.wallcooler.ui2.wizard.ConfigureBridgeWizardOnlineAccountPage;
import com.obmevel.wallcooler.ui2.wizard.ConfigureBridgeWizardOnlineNamePage;
import com.jidesoft.swing.JideButton;
import com.jidesoft.wizard.WizardDialog;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/** The bridge jobs of the main window: create with the wizard, start and stop, start all and stop all, remove. */
public class BridgeJobsTest
{
	@ClassRule
	public static PeerFixture peers = new PeerFixture();

	private WallCoolerManager wcm = peers.wcm;
	private BridgeManager bridges = wcm.getBridgeManager();

	@Before
	public void noBridges() throws Exception
	{
		removeBridges(); // the default bridge of the sign-in, or one of an earlier test
		waitFor("no bridge shown", 5, () -> find(frame(), BridgeDisplayPanel.class, null) == null);
	}

	@Test
	public void wizardCreatesTheBridgeWhichIsShownSavedAndStarted() throws Exception
	{
		// The connection page probes online.bridge-service.example:443: the proxy sends that tunnel to the online stand-in
		ConnectProxy proxy = new ConnectProxy(peers.onlinePort);
		JxHttpsProtocol protocol = wcm.getHttpsProtocol();
		try
		{
			SwingUtilities.invokeLater(find(frame(), JideButton.class, "Create Bridge")::doClick);
			waitFor("wizard", 5, () -> onScreen(WizardDialog.class) != null);
			final WizardDialog wizard = onScreen(WizardDialog.class);
			next(wizard); // welcome
			onEdt(() -> {
				Object page = wizard.getCurrentPage();
				PeerFixture.<AbstractButton>field(page, "useProxyRadio").doClick();
				PeerFixture.<JTextField>field(page, "hostnameField").setText("127.0.0.1");
				PeerFixture.<JTextField>field(page, "portField").setText("" + proxy.getPort());
			});
			next(wizard);
			waitFor("account page", 10, () -> wizard.getCurrentPage() instanceof ConfigureBridgeWizardOnlineAccountPage);
			onEdt(() -> {
				PeerFixture.<JTextField>field(wizard.getCurrentPage(), "userNameField").setText(LOGIN);
				PeerFixture.<JTextField>field(wizard.getCurrentPage(), "passwordField").setText("testpass1");
			});
			next(wizard);
			waitFor("name page", 10, () -> wizard.getCurrentPage() instanceof ConfigureBridgeWizardOnlineNamePage);
			onEdt(() -> {
				PeerFixture.<JTextField>field(wizard.getCurrentPage(), "nameField").setText("Office PC");
				PeerFixture.<JComboBox>field(wizard.getCurrentPage(), "bridgeLocationComboBox").setSelectedIndex(1);
			});
			next(wizard); // name
			next(wizard); // network: automatic
			waitFor("completion page", 5, () -> wizard.getCurrentPage() instanceof ConfigureBridgeWizardCompletionPage);
			onEdt(() -> wizardButton(wizard, "FINISH").doClick()); // start now, and at each start

			waitFor("bridge shown and started", 10, () -> bridges.getBridgeCount() == 1 && bridges.getBridgeAt(0).isStarted()
				&& find(frame(), BridgeDisplayPanel.class, null) != null
				&& find(frame(), BridgeDisplayPanel.class, null).getObject() == bridges.getBridgeAt(0));
			Bridge bridge = bridges.getBridgeAt(0);
			assertEquals("Office PC", bridge.getName());
			assertEquals(2, bridge.getLocation());
			assertEquals(2, bridge.getType());
			assertFalse(wizard.isShowing());
			String saved = savedSettings();
			assertTrue(saved, saved.contains("Name=\"Office PC\"") && saved.contains("AutoStart=\"true\""));
		}
		finally
		{
			proxy.close();
			protocol.setUseProxy(false);
		}
	}

	@Test
	public void startAndStopFromTheBridgeViewAndTheMenuBar() throws Exception
	{
		Bridge bridge = show(bridges.createBridge(true));
		onEdt(() -> find(find(frame(), BridgeGeneralStatusPanel.class, null), JButton.class, "Start Bridge").doClick());
		waitFor("started", 5, () -> bridge.isStarted()
			&& find(frame(), BridgeGeneralStatusPanel.class, null) != null
			&& find(find(frame(), BridgeGeneralStatusPanel.class, null), JButton.class, "Stop Bridge") != null);
		assertEquals("BRIDGE_TASK_ACTION_START", lastTask(bridge).getAction());

		onEdt(() -> menuButton("startStopButton").doClick());
		waitFor("stopped", 5, () -> !bridge.isStarted()
			&& find(find(frame(), BridgeGeneralStatusPanel.class, null), JButton.class, "Start Bridge") != null);
		assertEquals("BRIDGE_TASK_ACTION_STOP", lastTask(bridge).getAction());
	}

	@Test
	public void startAllAndStopAll() throws Exception
	{
		Bridge first = bridges.createBridge(true);
		Thread.sleep(5); // bridge ids are the creation time in ms
		Bridge second = show(bridges.createBridge(true));
		waitFor("Start All shown", 5, () -> menuButton("startAllButton").getParent() != null);

		onEdt(() -> menuButton("startAllButton").doClick());
		waitFor("all started", 5, () -> first.isStarted() && second.isStarted());
		onEdt(() -> menuButton("stopAllButton").doClick());
		waitFor("all stopped", 5, () -> !first.isStarted() && !second.isStarted());
	}

	@Test
	public void removeTakesTheBridgeOutOfTheWindowAndTheSettings() throws Exception
	{
		Bridge bridge = show(bridges.createBridge(true));
		assertTrue(savedSettings().contains("Name=\"" + bridge.getName() + "\""));
		Vector<?> accountListeners = field(wcm.getOnlineAccount(), "listeners");
		Object viewWatcher = field(find(frame(), BridgeDisplayPanel.class, null), "watcher");
		assertTrue(accountListeners.contains(viewWatcher));

		SwingUtilities.invokeLater(menuButton("removeButton")::doClick);
		waitFor("confirmation", 5, () -> dialog("Remove Bridge") != null);
		onEdt(() -> find(dialog("Remove Bridge"), JButton.class, "Yes").doClick());
		waitFor("removed", 5, () -> bridges.getBridgeCount() == 0
			&& find(frame(), JideButton.class, bridge.getName()) == null
			&& find(frame(), BridgeDisplayPanel.class, null) == null);
		assertFalse(savedSettings().contains("Name=\"" + bridge.getName() + "\""));
		assertFalse("the removed bridge's view follows the account", accountListeners.contains(viewWatcher));
	}

	private static WallCoolerFrame2 frame()
	{
		return WallCoolerFrame2.getInstance();
	}

	/** Clicks the bridge's button in the main window, which shows its view. */
	private static Bridge show(Bridge bridge) throws Exception
	{
		waitFor("bridge button", 5, () -> find(frame(), JideButton.class, bridge.getName()) != null);
		onEdt(() -> find(frame(), JideButton.class, bridge.getName()).doClick());
		return bridge;
	}

	/** A button of the main window's command bar. */
	private static JideButton menuButton(String name) throws Exception
	{
		ControlFrameMenuBar bar = find(frame(), ControlFrameMenuBar.class, null);
		return field(bar, name);
	}

	private JxTask lastTask(Bridge bridge)
	{
		JxTask last = null;
		for (JxTask task : history(frame()))
			if (task.getSourceID() == bridge.getId() && task.getType().equals("BRIDGE_TASK"))
				last = task;
		return last;
	}

	/** The settings file as the next start reads it. */
	private String savedSettings() throws Exception
	{
		try (InputStream in = FileEncryptionUtil.createCryptedStream(new FileInputStream(wcm.getSettingFileName()),
			PasswordDigester.hashPassword(wcm.getInstallSettingsDirectory())))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void next(WizardDialog wizard) throws Exception
	{
		onEdt(() -> wizardButton(wizard, "NEXT").doClick());
	}
}
