package com.obmevel.wallcooler.core.bridge;

import static com.obmevel.wallcooler.core.bridge.PeerFixture.waitFor;
import static org.junit.Assert.*;

import com.obmevel.wallcooler.core.WallCoolerManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The remote tools run the Windows programs: mstsc.exe with the .rdp file made for the computer, explorer.exe on
 * the share. The build's test run puts their stand-ins (stubs/bin) first on PATH; they log to WCToolsLog.
 */
public class BridgeToolsManagerTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static WallCoolerManager wcm = WallCoolerManager.getDefaultInstance();
	/**
	 * The test run must set WCToolsLog. Without it, new File(null) throws and the class fails to
	 * load.
	 */
	private static File toolsLog = new File(System.getenv("WCToolsLog"));

	@BeforeClass
	public static void setUp() throws Exception
	{
		// Set before initialize(), so the settings directory and the .rdp file go under the temp
		// folder.
		System.setProperty("WCBaseDir", tmp.newFolder("user").getPath());
		System.setProperty("WCDebug", "true"); // keep System.out
		wcm.initialize();
		// Drops lines from earlier runs, so the checks only see programs started by this class.
		toolsLog.delete();
	}

	@AfterClass
	public static void tearDown()
	{
		System.clearProperty("WCBaseDir");
		System.clearProperty("WCDebug");
	}

	private static String toolsRun() throws Exception
	{
		return toolsLog.exists() ? new String(Files.readAllBytes(toolsLog.toPath())) : "";
	}

	@Test
	public void rdpRunsMstscWithAFileMadeFromTheTemplate() throws Exception
	{
		BridgeToolsManager tools = new BridgeToolsManager();
		assertTrue(tools.startRemoteComputerRDP("PEERPC"));

		File rdp = new File(wcm.getSettingsDirectory(), "PEERPC.rdp");
		assertTrue(Files.readAllLines(rdp.toPath()).contains("full address:s:PEERPC"));
		// The trailing newline makes the match end at the path, so a longer path does not pass.
		waitFor("mstsc.exe", 5, () -> toolsRun().contains("mstsc.exe " + rdp.getAbsolutePath() + "\n"));

		// a name leading out of the user settings directory gets the default file, nothing is written
		tools.startRemoteComputerRDP("../escape");
		// The file that the name would make outside the settings directory must not exist.
		assertFalse(new File(wcm.getBaseDirectory(), "escape.rdp").exists());
	}

	@Test
	public void fileSharingRunsExplorerOnTheShare() throws Exception
	{
		assertNull(BridgeToolsManager.startRemoteComputerFileSharing("\\\\PEERPC\\Data"));
		assertTrue(toolsRun(), toolsRun().contains("explorer.exe \\\\PEERPC\\Data\n"));
	}
}
