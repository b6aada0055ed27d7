package com.obmevel.wallcooler.core.bridge;

import static org.junit.Assert.*;

import com.obmevel.net.https.JxSSLManager;
import com.obmevel.standin.OnlineServiceStandIn;
import com.obmevel.standin.RelayStandIn;
import com.obmevel.standin.StandInServers;
import com.obmevel.util.history.JxTask;
import com.obmevel.util.security.FileEncryptionUtil;
import com.obmevel.wallcooler.core.PasswordDigester;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.ui2.WallCoolerFrame2;
import com.obmevel.wallcooler.ui2.history.FlatTaskTableModel;
import com.obmevel.wallcooler.ui2.jide.CustomHierarchicalTable;
import com.jidesoft.wizard.WizardDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Two WallCooler instances, as the README runs them by hand. Use: {@code @ClassRule public static PeerFixture
 * peers = new PeerFixture();} Before the tests the online and relay stand-ins run in this JVM on free ports (TLS
 * material from StandInServers.setup in a temp install directory), and this JVM is the local instance: the
 * program's start (WallCoolerFrame2.main) with a temp WCBaseDir, signed in to the test account, which makes and
 * starts the default bridge (localBridge()); it waits at the relay. startPeer() runs the peer: a second JVM with
 * the program's start, from the temp install directory, with its own WCBaseDir whose settings sign in
 * automatically and auto-start one bridge; awaitRunning() then waits until both bridges run. Capture devices
 * (NetworkAdapterHook): local LOCAL_IP/24, peer PEER_IP/24; their captured and sent frames are UDP datagrams on
 * 127.0.0.1 ports localIn/localOut and peerIn/peerOut. After the tests the peer ends, the local instance signs
 * out and its window closes. Static helpers for the tests: onEdt, callOnEdt, waitFor, find, all, onScreen, dialog,
 * wizardButton, history, field, close, removeBridges.
 */
public class PeerFixture extends ExternalResource
{
	public static final String LOGIN = "test@wallcooler.example";
	/**
	 * The local instance signs in with this hash, and the peer's settings carry it as Cred2, so
	 * both use one account.
	 */
	public static final String HASH = PasswordDigester.hashPassword("testpass1");
	public static final String LOCAL_IP = "127.0.1.10";
	public static final String PEER_IP = "127.0.2.10";

	public final TemporaryFolder tmp = new TemporaryFolder();
	public final WallCoolerManager wcm = WallCoolerManager.getDefaultInstance();
	public int onlinePort, localIn, localOut, peerIn, peerOut;
	private File install, peerBase;
	private RelayStandIn relay;
	private OnlineServiceStandIn online;
	private Process peer;

	protected void before() throws Throwable
	{
		tmp.create();
		File settings = tmp.newFolder("install", "settings");
		install = settings.getParentFile();
		Files.copy(new File("settings/WallCooler.xml").toPath(), new File(settings, "WallCooler.xml").toPath());
		new File(install, "lib").mkdir(); // the peer's version, which the relay reads
		Files.copy(new File("lib/WallCooler.jar").toPath(), new File(install, "lib/WallCooler.jar").toPath());
		SSLContext context = StandInServers.setup(settings, new File(tmp.getRoot(), "standin.p12"));
		Properties accounts = StandInServers.loadAccounts(new File(StandInServers.ACCOUNTS_FILE));
		relay = new RelayStandIn(context, accounts);
		online = new OnlineServiceStandIn(context, accounts, relay.start(0));
		onlinePort = online.start(0);
		// Each port is learned by a bind that is released again, so the instances can take it.
		localIn = freePort();
		localOut = freePort();
		peerIn = freePort();
		peerOut = freePort();

		// The program's start reads these, so they must be in place before main().
		System.setProperty("WCBaseDir", tmp.newFolder("local").getPath());
		System.setProperty("WCDebug", "true"); // keep System.out
		System.setProperty("WCAdapter", adapter("eth0", LOCAL_IP, "01"));
		System.setProperty("WCCaptureIn", "" + localIn);
		System.setProperty("WCCaptureOut", "" + localOut);
		WallCoolerFrame2.main(new String[0]);
		// initialize() pointed the keystore at ./settings: the temp install directory holds the stand-ins' CA
		JxSSLManager.setKeyStoreBaseLocation(settings.getPath(), wcm.getSettingsDirectory());
		wcm.getHttpsProtocol().setOnlineHost("127.0.0.1");
		wcm.getHttpsProtocol().setOnlinePort(onlinePort);
		assertTrue("signed in", wcm.getOnlineAccount().signIn(LOGIN, HASH).isSuccess());
	}

	protected void after()
	{
		try
		{
			if (peer != null)
			{
				// The peer ends first, waiting at most 10 seconds, before the local sign-out.
				peer.destroy();
				peer.waitFor(10, TimeUnit.SECONDS);
			}
			wcm.getOnlineAccount().signOut();
			close(WallCoolerFrame2.getInstance());
		}
		catch (Exception e)
		{
			// after() cannot throw checked exceptions, so failures come out as AssertionError.
			throw new AssertionError(e);
		}
		finally
		{
			online.stop();
			relay.stop();
			for (String p : new String[] { "WCBaseDir", "WCDebug", "WCAdapter", "WCCaptureIn", "WCCaptureOut" })
				System.clearProperty(p);
			tmp.delete();
		}
	}

	/** The local instance's default bridge, made and started by the sign-in. */
	public Bridge localBridge()
	{
		// Assumes the sign-in has made at least one bridge.
		return wcm.getBridgeManager().getBridgeAt(0);
	}

	/** Runs the peer instance: signed in at its start, with the bridge "Peer" started automatically. */
	public void startPeer() throws Exception
	{
		peerBase = tmp.newFolder("peer");
		String xml = "<WallCooler><Bridges><Bridge Name=\"Peer\" Id=\"2\" VirtualPort=\"5\" AutoStart=\"true\"/></Bridges>"
			+ "<Protocols><Protocol Id=\"0\" OnlineHost=\"127.0.0.1\" OnlinePort=\"" + onlinePort + "\"><SSLManager>"
			+ "<TrustedPublisher Name=\"service.example\"/></SSLManager></Protocol></Protocols>"
			+ "<Account AutoSignIn=\"true\" Cred1=\"" + LOGIN + "\" Cred2=\"" + HASH + "\"/></WallCooler>";
		// Must exist before the settings file is written into it.
		new File(peerBase, "settings").mkdir();
		// the settings file as WallCoolerManager.save() writes it
		try (OutputStream out = FileEncryptionUtil.createCryptedStream(new FileOutputStream(new File(peerBase,
			"settings/WallCooler.xml")), PasswordDigester.hashPassword(wcm.getInstallSettingsDirectory())))
		{
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		String classPath = "";
		// Entries are made absolute because the peer's working directory is the install folder,
		// where relative entries would not resolve.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			classPath += (classPath.isEmpty() ? "" : File.pathSeparator) + new File(entry).getAbsolutePath();
		// No WCDebug for the peer, so its output goes to the system.log that peerLog() and
		// awaitRunning() read.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			classPath, "-DWCBaseDir=" + peerBase.getPath(), "-DWCAdapter=" + adapter("eth0", PEER_IP, "02"),
			"-DWCCaptureIn=" + peerIn, "-DWCCaptureOut=" + peerOut, WallCoolerFrame2.class.getName());
		pb.directory(install); // its ./settings: the install defaults and the stand-ins' CA
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(tmp.getRoot(), "peer.out"));
		peer = pb.start();
	}

	/** The peer's log (its System.out and System.err, as WallCoolerManager.initialize() sends them). */
	public String peerLog() throws Exception
	{
		File log = new File(peerBase, "logs\\system.log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Waits until the local bridge and the peer's bridge run. */
	public void awaitRunning() throws Exception
	{
		waitFor("both bridges running", 60, new Callable<Boolean>() {
			public Boolean call() throws Exception
			{
				// Both must hold: the local bridge reports running, and the peer has logged its
				// start.
				return localBridge().isRunning() && peerLog().contains("Initialized OK");
			}
		});
	}

	private static String adapter(String name, String ip, String n)
	{
		return name + "," + ip + ",255.255.255.0,02:00:00:00:" + n + ":0a,Test Ethernet " + n;
	}

	private static int freePort() throws Exception
	{
		try (DatagramSocket s = new DatagramSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** Stops and removes every bridge. */
	public static void removeBridges()
	{
		BridgeManager bridges = WallCoolerManager.getDefaultInstance().getBridgeManager();
		// Always index 0, because each removal shifts the rest down. Each bridge is stopped before
		// it is removed.
		while (bridges.getBridgeCount() > 0)
		{
			Bridge b = bridges.getBridgeAt(0);
			b.stop();
			bridges.removeBridge(b);
		}
	}

	public interface EdtTask
	{
		void run() throws Exception;
	}

	/** Runs the task on the event thread, rethrowing what it throws. */
	public static void onEdt(final EdtTask task) throws Exception
	{
		// Throwables are caught inside the runnable, so they come out as themselves and not
		// wrapped by invokeAndWait.
		final Throwable[] failure = new Throwable[1];
		// invokeAndWait throws when called from the event thread, so onEdt, callOnEdt and waitFor
		// must be called from another thread.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
				try
				{
					task.run();
				}
				catch (Throwable t)
				{
					failure[0] = t;
				}
			}
		});
		if (failure[0] instanceof Exception)
			throw (Exception) failure[0];
		if (failure[0] != null)
			throw (Error) failure[0];
	}

	/** Runs the call on the event thread and returns its result. */
	@SuppressWarnings("unchecked")
	public static <T> T callOnEdt(final Callable<T> call) throws Exception
	{
		// Stays null if the call returns null.
		final Object[] result = new Object[1];
		onEdt(() -> {
			result[0] = call.call();
		});
		return (T) result[0];
	}

	/** Closes a main window of a test, without the exit. */
	public static void close(WallCoolerFrame2 frame) throws Exception
	{
		onEdt(() -> {
			frame.getControlFrame().stopTimer();
			frame.dispose();
		});
	}

	/** Waits up to the given seconds for the condition, checked on the event thread. */
	public static void waitFor(String what, int seconds, final Callable<Boolean> condition) throws Exception
	{
		final boolean[] met = new boolean[1];
		// Polls every 100 ms. The product is taken as a long. With 0 seconds the loop never runs
		// and the wait fails at once.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100))
		{
			onEdt(new EdtTask() {
				public void run() throws Exception
				{
					// An exception from the condition ends the wait at once and is not retried.
					met[0] = condition.call();
				}
			});
			if (met[0])
				return;
		}
		fail("timed out waiting for " + what);
	}

	/** The first component of the type (and text, for labels and buttons, if given) in the tree. */
	public static <T extends Component> T find(Container root, Class<T> type, String text)
	{
		// Depth first, in component order. Only descendants are tested, never root itself.
		for (Component c : root.getComponents())
		{
			String t = (c instanceof JLabel) ? ((JLabel) c).getText() : (c instanceof AbstractButton) ? ((AbstractButton) c).getText() : null;
			// A text given for any type other than labels and buttons never matches, because t is
			// null then.
			if (type.isInstance(c) && (text == null || text.equals(t)))
				return type.cast(c);
			if (c instanceof Container)
			{
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The first showing window of the type, or else the first component of the type in a showing window. */
	public static <T> T onScreen(Class<T> type)
	{
		for (Window w : Window.getWindows())
		{
			// Windows are tried in Window.getWindows() order, each as itself before its
			// components.
			if (w.isShowing() && type.isInstance(w))
				return type.cast(w);
			if (w.isShowing() && !all(w, type).isEmpty())
				return all(w, type).firstElement();
		}
		return null;
	}

	/** The showing dialog of the title. */
	public static JDialog dialog(String title)
	{
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
				return (JDialog) w;
		return null;
	}

	/** A button of the wizard: BACK, NEXT, FINISH or CANCEL. */
	public static AbstractButton wizardButton(WizardDialog wizard, String name)
	{
		return (AbstractButton) wizard.getButtonPanel().getButtonByName(name);
	}

	/** The tasks of the first history panel (All Tasks) in the tree, in its model's order. */
	public static Vector<JxTask> history(Container c)
	{
		// Throws NoSuchElementException if the tree holds no CustomHierarchicalTable. The cast
		// expects its actual model to be a FlatTaskTableModel.
		FlatTaskTableModel model = (FlatTaskTableModel) all(c, CustomHierarchicalTable.class).firstElement().getSortableTableModelX().getActualModel();
		Vector<JxTask> tasks = new Vector<JxTask>();
		for (int i = 0; i < model.getRowCount(); i++)
			tasks.add(model.getTaskAt(i));
		return tasks;
	}

	/** Every component of the type in the tree. */
	public static <T> Vector<T> all(Container c, Class<T> type)
	{
		Vector<T> found = new Vector<T>();
		for (Component child : c.getComponents())
		{
			// Matches nested inside a match are collected too. c itself is not.
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	/** A private field of the object. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) throws Exception
	{
		// Only fields declared by the object's own class are found. A superclass field throws
		// NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}
}
