package com.obmevel.wallcooler.ui2.account;

import static com.obmevel.wallcooler.core.bridge.PeerFixture.*;
import static org.junit.Assert.*;

import com.obmevel.net.https.JxHttpsProtocol;
import com.obmevel.net.https.JxSSLManager;
import com.obmevel.standin.OnlineServiceStandIn;
import com.obmevel.standin.RelayStandIn;
import com.obmevel.standin.StandInServers;
import com.obmevel.wallcooler.core.PasswordDigester;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.account.VediviOnlineAccount;
import com.obmevel.wallcooler.core.bridge.ConnectProxy;
import com.obmevel.wallcooler.core.bridge.PeerFixture;
import com.obmevel.wallcooler.ui2.WallCoolerFrame2;
import com.obmevel.wallcooler.ui2.wizard.account.ConfigureAccountWizard;
import com.obmevel.wallcooler.ui2.wizard.account.ConfigureAccountWizardCompletionPage;
import com.obmevel.wallcooler.ui2.wizard.account.ConfigureAccountWizardOnlineAccountPage;
import com.jidesoft.swing.JideButton;
import com.jidesoft.wizard.WizardDialog;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The account jobs from the program's start, against the online and relay stand-ins: sign in (good, wrong
 * password, empty field), sign out, auto sign-in at the next start and its cancel, the account setup wizard (and
 * its saved proxy when opened again).
 */
public class AccountJobsTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String LOGIN = "test@wallcooler.example";
	private static final String HASH = PasswordDigester.hashPassword("testpass1");

	private static WallCoolerManager wcm = WallCoolerManager.getDefaultInstance();
	private static VediviOnlineAccount account = wcm.getOnlineAccount();
	private static File install;
	private static RelayStandIn relay;
	private static OnlineServiceStandIn online;
	private static int onlinePort;
	private static WallCoolerFrame2 frame;

	@BeforeClass
	public static void setUp() throws Exception
	{
		System.setProperty("WCBaseDir", tmp.newFolder("user").getPath());
		System.setProperty("WCDebug", "true"); // keep System.out
		install = tmp.newFolder("install");
		SSLContext context = StandInServers.setup(install, new File(tmp.getRoot(), "standin.p12"));
		Properties accounts = StandInServers.loadAccounts(new File(StandInServers.ACCOUNTS_FILE));
		relay = new RelayStandIn(context, accounts);
		online = new OnlineServiceStandIn(context, accounts, relay.start(0));
		onlinePort = online.start(0);

		WallCoolerFrame2.main(new String[0]);
		frame = WallCoolerFrame2.getInstance();
		// the install keystore holding the stand-ins' CA, and the online stand-in
		JxSSLManager.setKeyStoreBaseLocation(install.getPath(), wcm.getSettingsDirectory());
		wcm.getHttpsProtocol().setOnlineHost("127.0.0.1");
		wcm.getHttpsProtocol().setOnlinePort(onlinePort);
	}

	@After
	public void signOut() throws Exception
	{
		for (Window w : Window.getWindows())
			if (w instanceof JDialog)
				onEdt(w::dispose);
		if (account.isAutoSigningIn())
			account.cancelAutoSignIn();
		account.setAutoSignIn(false);
		if (!account.isSignedOut())
			account.signOut();
		waitFor("sign-in view", 20, () -> showing(MyAccountSignInPanel.class) != null);
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		close(frame);
		removeBridges();
		online.stop();
		relay.stop();
		System.clearProperty("WCBaseDir");
		System.clearProperty("WCDebug");
	}

	@Test
	public void signInShowsTheAccountAndTheMainWindowFollows() throws Exception
	{
		signIn("testpass1", false);
		// the sign-in's status event renames the button
		waitFor("account view", 20, () -> showing(MyAccountGeneralSettingsPanel.class) != null
			&& find(frame, JideButton.class, "My Account") != null);
		onEdt(() -> {
			MyAccountGeneralSettingsPanel general = showing(MyAccountGeneralSettingsPanel.class);
			assertEquals(LOGIN, PeerFixture.<JLabel>field(general, "emailLabel").getText());
			assertEquals("Stand-in", PeerFixture.<JLabel>field(general, "schemeLabel").getText());
			assertEquals("Unlimited", PeerFixture.<JLabel>field(general, "bandwidthLabel").getText());
			AccountBridgeStatusPanel bridge = showing(AccountBridgeStatusPanel.class);
			assertEquals("Remote Computer", bridge.getBridge().getName()); // the default bridge
		});
	}

	@Test
	public void wrongPasswordShowsTheRefusal() throws Exception
	{
		signIn("wrongpass", false);
		waitFor("refusal", 20, () -> find(frame, JLabel.class, "Sign-in failed for " + LOGIN) != null);
		assertTrue(account.isSignedOut());
		assertNotNull(showing(MyAccountSignInPanel.class));
	}

	@Test
	public void emptyPasswordIsRefused() throws Exception
	{
		MyAccountSignInPanel panel = showing(MyAccountSignInPanel.class);
		onEdt(() -> {
			PeerFixture.<JTextField>field(panel, "loginField").setText(LOGIN);
			PeerFixture.<JTextField>field(panel, "passwordField").setText("");
		});
		SwingUtilities.invokeLater(PeerFixture.<AbstractButton>field(panel, "signInButton")::doClick);
		waitFor("warning", 20, () -> dialog("Missing Email or Password") != null);
		assertTrue(account.isSignedOut());
		assertNull(account.getLastSignInError());
	}

	@Test
	public void signOutStopsTheBridgesAndShowsSignIn() throws Exception
	{
		signIn("testpass1", false);
		waitFor("bridge started", 20, () -> showing(MyAccountGeneralSettingsPanel.class) != null
			&& wcm.getBridgeManager().getBridgeCount() > 0 && wcm.getBridgeManager().getBridgeAt(0).isStarted());
		onEdt(() -> find(frame, AbstractButton.class, "Sign Out").doClick());
		waitFor("signed out", 20, () -> account.isSignedOut() && !wcm.getBridgeManager().isAnyBridgeStarted()
			&& showing(MyAccountSignInPanel.class) != null);
	}

	@Test
	public void autoSignInAtTheNextStart() throws Exception
	{
		signIn("testpass1", true);
		waitFor("signed in", 20, () -> showing(MyAccountGeneralSettingsPanel.class) != null);
		account.signOut();

		Thread autoStart = restart();
		waitFor("signed in at start", 20, () -> account.isSignedIn() && showing(MyAccountGeneralSettingsPanel.class) != null);
		autoStart.join(5000);
		assertFalse(autoStart.isAlive());

		// My Account's box turns it off for the next start
		onEdt(() -> PeerFixture.<AbstractButton>field(showing(MyAccountGeneralSettingsPanel.class), "autoSignInBox").doClick());
		account.signOut();
		autoStart = restart();
		autoStart.join(5000);
		assertTrue(account.isSignedOut());
		assertFalse(account.getAutoSignIn());
	}

	@Test
	public void autoSignInCanBeCancelled() throws Exception
	{
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		account.setLogin(LOGIN);
		account.setPasswordHash(HASH);
		account.setAutoSignIn(true);
		wcm.getHttpsProtocol().setOnlinePort(closed.getLocalPort());
		wcm.save();
		try
		{
			Thread autoStart = restart();
			MyAccountSignInPanel panel = showing(MyAccountSignInPanel.class);
			AbstractButton button = field(panel, "signInButton");
			waitFor("Cancel", 20, () -> "Cancel".equals(button.getText()) && button.isEnabled() && account.isAutoSigningIn());
			onEdt(button::doClick);
			autoStart.join(5000);
			assertFalse("the auto sign-in ended", autoStart.isAlive());
			waitFor("Sign In", 20, () -> "Sign In".equals(button.getText()) && button.isEnabled());
			assertTrue(account.isSignedOut());
		}
		finally
		{
			wcm.getHttpsProtocol().setOnlinePort(onlinePort);
			wcm.save();
		}
	}

	@Test
	public void accountWizardChecksTheConnectionAndTheAccountThenStoresThem() throws Exception
	{
		// The connection page probes account-server.example:443: a proxy sends every tunnel to the online stand-in
		ConnectProxy proxy = new ConnectProxy(onlinePort);
		JxHttpsProtocol protocol = wcm.getHttpsProtocol();
		try
		{
			SwingUtilities.invokeLater(find(showing(MyAccountSignInPanel.class), JideButton.class,
				"Account setup (connection and credentials)...")::doClick);
			waitFor("wizard", 20, () -> onScreen(WizardDialog.class) != null);
			WizardDialog wizard = onScreen(WizardDialog.class);
			onEdt(() -> {
				Object page = wizard.getCurrentPage();
				PeerFixture.<AbstractButton>field(page, "useProxyRadio").doClick();
				PeerFixture.<JTextField>field(page, "hostnameField").setText("127.0.0.1");
				PeerFixture.<JTextField>field(page, "portField").setText(Integer.toString(proxy.getPort()));
				wizardButton(wizard, "NEXT").doClick();
			});
			waitFor("account page", 20, () -> wizard.getCurrentPage() instanceof ConfigureAccountWizardOnlineAccountPage);
			assertEquals("account-server.example:443", proxy.targets.firstElement());

			onEdt(() -> {
				PeerFixture.<JTextField>field(wizard.getCurrentPage(), "loginField").setText(LOGIN);
				PeerFixture.<JTextField>field(wizard.getCurrentPage(), "passwordField").setText("testpass1");
				wizardButton(wizard, "NEXT").doClick();
			});
			waitFor("completion page", 20, () -> wizard.getCurrentPage() instanceof ConfigureAccountWizardCompletionPage);
			onEdt(wizardButton(wizard, "FINISH")::doClick);
			waitFor("wizard closed", 20, () -> !wizard.isShowing());

			assertEquals(LOGIN, account.getLogin());
			assertEquals(HASH, account.getPasswordHash());
			assertTrue(account.isSignedOut()); // the wizard does not sign in
			// saved: the next start reads them
			account.setLogin("");
			protocol.setUseProxy(false);
			restart().join(5000);
			assertEquals(LOGIN, account.getLogin());
			assertTrue(protocol.getUseProxy());
			assertEquals("127.0.0.1", protocol.getProxyHost());
			assertEquals(proxy.getPort(), protocol.getProxyPort());

			// opened again, the wizard shows the saved proxy
			SwingUtilities.invokeLater(() -> ConfigureAccountWizard.runWizard(frame.getRootPane(), account));
			waitFor("wizard again", 20, () -> onScreen(WizardDialog.class) != null);
			onEdt(() -> {
				Object page = onScreen(WizardDialog.class).getCurrentPage();
				assertTrue(PeerFixture.<AbstractButton>field(page, "useProxyRadio").isSelected());
				assertEquals("127.0.0.1", PeerFixture.<JTextField>field(page, "hostnameField").getText());
				assertEquals(Integer.toString(proxy.getPort()), PeerFixture.<JTextField>field(page, "portField").getText());
			});
		}
		finally
		{
			proxy.close();
			protocol.setUseProxy(false);
			wcm.save();
		}
	}

	/** Fills the sign-in form and presses Sign In. */
	private void signIn(String password, boolean autoSignIn) throws Exception
	{
		MyAccountSignInPanel panel = showing(MyAccountSignInPanel.class);
		onEdt(() -> {
			PeerFixture.<JTextField>field(panel, "loginField").setText(LOGIN);
			PeerFixture.<JTextField>field(panel, "passwordField").setText(password);
			PeerFixture.<AbstractButton>field(panel, "autoSignInBox").setSelected(autoSignIn);
			PeerFixture.<AbstractButton>field(panel, "signInButton").doClick();
		});
	}

	/**
	 * The start's steps after WallCoolerManager.initialize() (which would point the keystore back at ./settings):
	 * load the settings into a fresh account and no bridges, show a new main window, auto start on a thread.
	 */
	private static Thread restart() throws Exception
	{
		close(frame);
		removeBridges();
		account.setLogin("");
		account.setPasswordHash("");
		account.setAutoSignIn(true);
		wcm.load();
		onEdt(() -> {
			frame = new WallCoolerFrame2();
			frame.setVisible(true);
		});
		Thread autoStart = new Thread(wcm::performAutoStart);
		autoStart.start();
		return autoStart;
	}

	private static <T extends Component> T showing(Class<T> type)
	{
		T c = find(frame, type, null);
		return (c != null && c.isShowing()) ? c : null;
	}
}
