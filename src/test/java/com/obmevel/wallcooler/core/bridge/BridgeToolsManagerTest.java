package com.obmevel.wallcooler.core.bridge;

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
 * The remote tools' command path: the .rdp file mstsc.exe is given and the explorer.exe share. The programs are
 * found on the PATH the JVM started with (README: stubs/bin for runs here), so each run is checked against it.
 */
public class BridgeToolsManagerTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static WallCoolerManager wcm = WallCoolerManager.getDefaultInstance();

	@BeforeClass
	public static void setUp() throws Exception
	{
		System.setProperty("WCBaseDir", tmp.newFolder("user").getPath());
		System.setProperty("WCDebug", "true"); // keep System.out
		wcm.initialize();
	}

	@AfterClass
	public static void tearDown()
	{
		System.clearProperty("WCBaseDir");
		System.clearProperty("WCDebug");
	}

	private static boolean onPath(String program)
	{
		for (String dir : System.getenv("PATH").split(File.pathSeparator))
			if (new File(dir, program).canExecute())
				return true;
		return false;
	}

	@Test
	public void rdpRunsMstscWithAFileMadeFromTheTemplate() throws Exception
	{
		BridgeToolsManager tools = new BridgeToolsManager();
		assertEquals(onPath("mstsc.exe"), tools.startRemoteComputerRDP("PEERPC"));

		File rdp = new File(wcm.getSettingsDirectory(), "PEERPC.rdp");
		assertTrue(Files.readAllLines(rdp.toPath()).contains("full address:s:PEERPC"));

		// a name leading out of the user settings directory gets the default file, nothing is written
		tools.startRemoteComputerRDP("../escape");
		assertFalse(new File(wcm.getBaseDirectory(), "escape.rdp").exists());
	}

	@Test
	public void fileSharingRunsExplorerOnTheShare()
	{
		Throwable error = BridgeToolsManager.startRemoteComputerFileSharing("\\\\PEERPC\\Data");
		assertEquals(onPath("explorer.exe"), error == null);
	}
}
