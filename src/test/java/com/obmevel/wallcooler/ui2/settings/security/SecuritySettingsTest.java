package com.obmevel.wallcooler.ui2.settings.security;

import static com.obmevel.wallcooler.core.bridge.PeerFixture.*;
import static org.junit.Assert.*;

import com.obmevel.net.https.JxKeyStoreUtil;
import com.obmevel.net.https.JxSSLManager;
import com.obmevel.wallcooler.core.PasswordDigester;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.account.VediviOnlineAccount;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.bridge.BridgeManager;
import com.obmevel.wallcooler.ui2.bridge.BridgeDisplayPanel;
import com.jidesoft.grid.SortableTable;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStoreException;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Security settings on the signed-in user's keystore: trusted certificates (import, export, delete), a
 * bridge's trusted certificate, trusted publishers; saved, then loaded again as at the next start.
 */
public class SecuritySettingsTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String LOGIN = "test@wallcooler.example";
	/**
	 * Hashed once, so every sign-in and every keystore call below passes the same login and hash.
	 */
	private static final String HASH = PasswordDigester.hashPassword("testpass1");

	private static WallCoolerManager wcm = WallCoolerManager.getDefaultInstance();
	private static JxSSLManager ssl;
	private static File peerCer;

	@BeforeClass
	public static void setUp() throws Exception
	{
		System.setProperty("WCBaseDir", tmp.newFolder("user").getPath());
		System.setProperty("WCDebug", "true"); // keep System.out
		wcm.initialize();
		ssl = wcm.getHttpsProtocol().getSSLManager();
		signIn();
		// a peer's public certificate, as another instance would export it
		peerCer = tmp.newFile("peer.cer");
		// This keystore's own certificate serves as the peer's, so no second keystore is needed.
		Files.write(peerCer.toPath(), ssl.getPrivateKeyCertificate().getEncoded());
	}

	@AfterClass
	public static void tearDown()
	{
		// The second test leaves kept.example in the loaded settings; it is removed before the
		// keystore is closed.
		ssl.removeTrustedPublisher("kept.example");
		ssl.uninitializeKeystore();
		System.clearProperty("WCBaseDir");
		System.clearProperty("WCDebug");
	}

	/** What a sign-in does with the keystore. */
	private static void signIn()
	{
		VediviOnlineAccount account = wcm.getOnlineAccount();
		account.setLogin(LOGIN);
		account.setPasswordHash(HASH);
		// Fails at once if the keystore cannot be opened for this login and hash.
		assertTrue(ssl.initializeKeystore(LOGIN, HASH));
	}

	@Test
	public void certificateImportExportDelete() throws Exception
	{
		TrustedCertificatePanel panel = callOnEdt(() -> new TrustedCertificatePanel(JxKeyStoreUtil.ALIAS_PREFIX_BRIDGE));
		SortableTable table = all(panel, SortableTable.class).firstElement();

		choose(find(panel, AbstractButton.class, "Import..."), peerCer);
		// The import runs after the queued click and the file choice, so the row is waited for
		// instead of read at once.
		waitFor("imported", 10, () -> table.getRowCount() == 1);
		String alias = callOnEdt(() -> (String) table.getValueAt(0, 0));
		// Only the prefix is checked, in upper case.
		assertTrue(alias, alias.toUpperCase().startsWith(JxKeyStoreUtil.ALIAS_PREFIX_BRIDGE));

		File exported = new File(tmp.getRoot(), "exported.cer");
		onEdt(() -> table.setRowSelectionInterval(0, 0));
		choose(find(panel, AbstractButton.class, "Export..."), exported);
		waitFor("exported", 10, () -> exported.length() > 0);
		assertArrayEquals(Files.readAllBytes(peerCer.toPath()), Files.readAllBytes(exported.toPath()));

		signIn(); // the keystore file keeps it
		onEdt(() -> {
			panel.refresh();
			table.setRowSelectionInterval(0, 0);
		});
		// The confirmation is modal, so the click is queued with invokeLater and await finds the
		// dialog while it blocks the event thread.
		SwingUtilities.invokeLater(find(panel, AbstractButton.class, "Remove")::doClick);
		JOptionPane confirmation = await(JOptionPane.class);
		onEdt(() -> find(confirmation, AbstractButton.class, "OK").doClick());
		waitFor("removed", 10, () -> table.getRowCount() == 0);
		// Opening the keystore again reads it from its file, so the null below shows the removal
		// was saved.
		signIn();
		assertNull(JxKeyStoreUtil.getTrustedCertificate(ssl.getKeyStore(), alias));

		// signed out there is no keystore to work on
		ssl.uninitializeKeystore();
		try
		{
			ssl.importTrustedCertificate("BRIDGE_X", peerCer.getPath(), LOGIN, HASH);
			fail("imported without a keystore");
		}
		catch (KeyStoreException expected)
		{
		}
		finally
		{
			// Signed in again whatever happened, so the other test finds an open keystore.
			signIn();
		}
	}

	@Test
	public void bridgeCertificateAndPublishersAreSavedAndLoaded() throws Exception
	{
		// Gives the selection dialog a row to pick; deleted at the end so the other test's table
		// holds only its own import.
		ssl.importTrustedCertificate("BRIDGE_PEER", peerCer.getPath(), LOGIN, HASH);
		BridgeManager bridges = wcm.getBridgeManager();
		Bridge bridge = bridges.createBridge(true);

		// the bridge view's Select button: the dialog's choice becomes the bridge's trusted certificate (and is saved)
		BridgeDisplayPanel view = callOnEdt(() -> new BridgeDisplayPanel(bridge));
		SwingUtilities.invokeLater(find(view, AbstractButton.class, "Select Trusted Certificate...")::doClick);
		SelectTrustedCertificateDialog dialog = await(SelectTrustedCertificateDialog.class);
		onEdt(() -> all(dialog, SortableTable.class).firstElement().setRowSelectionInterval(0, 0));
		onEdt(() -> find(dialog, AbstractButton.class, "OK").doClick());
		// Waits for the alias instead of reading it right after the click.
		waitFor("selected", 10, () -> bridge.getTrustedCertificateAlias() != null);
		assertNotNull(bridge.getTrustedCertificate());

		TrustedPublisherPanel publishers = callOnEdt(() -> new TrustedPublisherPanel());
		onEdt(() -> {
			JTextField field = all(publishers, JTextField.class).firstElement();
			for (String suffix : new String[] { "peer.example", "kept.example" })
			{
				field.setText(suffix);
				find(publishers, AbstractButton.class, "Allow").doClick();
			}
			all(publishers, JList.class).firstElement().setSelectedValue("peer.example", false);
			find(publishers, AbstractButton.class, "Remove").doClick();
		});
		assertFalse(ssl.getTrustedPublishers().contains("peer.example"));
		wcm.save(); // as the Security dialog does when it closes

		// Kept before the bridge and kept.example are removed, so only the load can bring them
		// back from what save wrote.
		String alias = bridge.getTrustedCertificateAlias();
		bridges.removeBridge(bridge);
		ssl.removeTrustedPublisher("kept.example");
		wcm.load();

		Bridge loaded = bridges.getBridge(bridge.getId());
		assertEquals(alias, loaded.getTrustedCertificateAlias());
		assertNotNull(loaded.getTrustedCertificate());
		assertTrue(ssl.getTrustedPublishers().contains("kept.example"));
		assertFalse(ssl.getTrustedPublishers().contains("peer.example"));
		// Leaves no bridge or certificate behind for the other test.
		bridges.removeBridge(loaded);
		ssl.deleteTrustedCertificate("BRIDGE_PEER", LOGIN, HASH);
	}

	//-------------------------------------------------------------------------

	/** The first component of the type in a showing window, waiting for it. */
	private static <T> T await(Class<T> type) throws Exception
	{
		// Polls until such a component shows, then looks it up again to return it.
		waitFor(type.getSimpleName(), 10, () -> onScreen(type) != null);
		return onScreen(type);
	}

	/** Clicks the button, then picks the file in the file chooser it opens. */
	private static void choose(AbstractButton button, File file) throws Exception
	{
		// The file chooser dialog is modal, so the click is queued with invokeLater and the
		// chooser is then driven from outside.
		SwingUtilities.invokeLater(button::doClick);
		JFileChooser chooser = await(JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}
}
