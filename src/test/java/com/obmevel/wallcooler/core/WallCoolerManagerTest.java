package com.obmevel.wallcooler.core;

import static org.junit.Assert.*;

import com.obmevel.net.JxProtocol;
import com.obmevel.util.history.JxTask;
import com.obmevel.wallcooler.core.account.VediviOnlineAccount;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.bridge.BridgeManager;
import com.obmevel.wallcooler.core.history.HistoryManager;
import com.obmevel.wallcooler.core.history.HistoryManagerListener;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkManagerService;

import java.io.File;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Bridges, their services, the task history and the settings file, through WallCoolerManager. */
public class WallCoolerManagerTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * All tests share this one manager and its state.
	 */
	private static WallCoolerManager manager = WallCoolerManager.getDefaultInstance();

	@BeforeClass
	public static void setUp() throws Exception
	{
		// Set before initialize, so the settings file is written under the temporary folder.
		System.setProperty("WCBaseDir", tmp.newFolder("user").getPath());
		System.setProperty("WCDebug", "true"); // keep System.out
		manager.initialize();
	}

	@AfterClass
	public static void tearDown()
	{
		// Cleared so later test classes do not inherit them.
		System.clearProperty("WCBaseDir");
		System.clearProperty("WCDebug");
	}

	@Test
	public void createBridgeRegistersTheFiveServices()
	{
		Bridge bridge = manager.getBridgeManager().createBridge(false);
		String[] types = { "NetworkManagerService", "IPRoutingService", "TCPRoutingService", "NetworkDiscoveryService", "DNSService" };
		for (String type : types)
		{
			assertNotNull(type, bridge.getServiceBySignature(type));
			// Each service must point back to the bridge that made it.
			assertSame(bridge, bridge.getServiceBySignature(type).getBridge());
		}
	}

	@Test
	public void saveThenLoadRestoresBridgesProtocolAndAccount() throws Exception
	{
		BridgeManager bridges = manager.getBridgeManager();
		JxProtocol protocol = JxProtocol.getProtocol(0);
		VediviOnlineAccount account = manager.getOnlineAccount();

		Bridge bridge = bridges.createBridge(true);
		bridge.setName("Office PC");
		bridge.setAutoStart(true);
		((NetworkManagerService) bridge.getServiceBySignature("NetworkManagerService")).getDataFilter().getProtocol(1).setEnabled(false);
		protocol.setOnlineHost("127.0.0.1");
		protocol.setOnlinePort(8443);
		account.setLogin("user@test");
		account.setAutoSignIn(true);
		account.setPasswordHash("0123456789abcdef");
		manager.save();
		assertTrue(new File(manager.getSettingFileName()).isFile());

		bridges.removeBridge(bridge);
		// Everything is changed after the save, so load must restore the saved values, not keep
		// these.
		protocol.setOnlineHost("elsewhere.test");
		protocol.setOnlinePort(1);
		account.setLogin("someone@else");
		account.setPasswordHash(null);
		manager.load();

		// Load makes a new bridge with the same id.
		Bridge loaded = bridges.getBridge(bridge.getId());
		assertNotNull(loaded);
		assertNotSame(bridge, loaded);
		assertEquals("Office PC", loaded.getName());
		assertTrue(loaded.getAutoStart());
		NetworkManagerService nms = (NetworkManagerService) loaded.getServiceBySignature("NetworkManagerService");
		assertFalse(nms.getDataFilter().getProtocol(1).getEnabled());
		assertTrue(nms.getDataFilter().getProtocol(2).getEnabled());
		assertEquals("127.0.0.1", protocol.getOnlineHost());
		assertEquals(8443, protocol.getOnlinePort());
		assertEquals("user@test", account.getLogin());
		assertEquals("0123456789abcdef", account.getPasswordHash());
		assertTrue(account.getAutoSignIn());
		bridges.removeBridge(loaded);
	}

	@Test
	public void bridgeStartRecordsATaskInTheHistory()
	{
		final Vector<JxTask> created = new Vector<JxTask>();
		HistoryManager history = manager.getHistoryManager();
		history.addTaskManagerListener(new HistoryManagerListener() {
			public void onTaskCreated(HistoryManager m, JxTask task)
			{
				// Only bridge tasks are counted; other tasks may be created meanwhile.
				if (task.getType().equals("BRIDGE_TASK"))
					created.add(task);
			}
		});

		Bridge bridge = manager.getBridgeManager().createBridge(false);
		JxTask task = bridge.start();
		bridge.stop();

		assertSame(task, created.firstElement());
		assertEquals("BRIDGE_TASK_ACTION_START", task.getAction());
		assertEquals(bridge.getId(), task.getSourceID());
		assertNotNull("started", task.getStartDate());
		assertTrue(task.isCompleted());
		// The stop records a second task after the start.
		assertEquals(2, created.size()); // start, then stop
	}

	@Test
	public void userSettingsThatDoNotDecryptFallBackToTheInstallSettings() throws Exception
	{
		JxProtocol protocol = JxProtocol.getProtocol(0);
		// Plain XML in place of the user settings cannot be decrypted, so load falls back to the
		// install settings.
		java.nio.file.Files.write(new File(manager.getSettingFileName()).toPath(), "<WallCooler/>".getBytes());
		// The port is changed first, so 443 shows that load replaced it.
		protocol.setOnlinePort(1);
		manager.load();
		assertEquals("127.0.0.1", protocol.getOnlineHost()); // ./settings/WallCooler.xml
		assertEquals(443, protocol.getOnlinePort());
	}
}
