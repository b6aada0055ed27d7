/*
 * Holds the application's managers for bridges, the IP router, the online account and the shared
 * history, and saves and loads their settings as one encrypted XML document. initialize points the
 * shared default instance at a custom base directory or ./user. It then creates the settings and
 * log folders, sets keystore locations, sends console output to a log file outside debug mode and
 * installs a handler for uncaught exceptions. save and load write and read each part under its own
 * child element. load falls back to reading the install settings file as plain XML when the user's
 * copy cannot be read.
 */
package com.obmevel.wallcooler.core;

import com.obmevel.net.JxProtocol;
import com.obmevel.net.https.JxHttpsProtocol;
import com.obmevel.util.DateTimeUtil;
import com.obmevel.util.SystemUtil;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.security.FileEncryptionUtil;
import com.obmevel.util.xml.XMLUtils;
import com.obmevel.vpn.JxIPRouter;
import com.obmevel.wallcooler.core.account.VediviOnlineAccount;
import com.obmevel.wallcooler.core.bridge.BridgeManager;
import com.obmevel.wallcooler.core.history.HistoryManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WallCoolerManager extends Manager
{
	public static final String XML_TAG_ROOT = "WallCooler";

	private static final String settingsDirName = "settings";

	private static final String logDirName = "logs";

	private static final String settingFilePath = settingsDirName + "/" + XML_TAG_ROOT + ".xml";

	/**
	 * Shared instance created when the class loads; initialize configures this instance, not the
	 * one it is called on.
	 */
	private static WallCoolerManager defaultInstance;

	/**
	 * Root for user settings and logs; it stays "." until initialize changes it.
	 */
	private String baseDirectory;

	private BridgeManager bridgeManager;

	private JxIPRouter ipRouter;

	private VediviOnlineAccount onlineAccount;

	private DateTimeUtil dateTimeUtil;

	static
	{
		defaultInstance = new WallCoolerManager();
	}

	public WallCoolerManager()
	{
		this.baseDirectory = ".";
		this.bridgeManager = new BridgeManager();
		this.ipRouter = new JxIPRouter();
		this.onlineAccount = new VediviOnlineAccount();
		this.dateTimeUtil = new DateTimeUtil();
	}

	public BridgeManager getBridgeManager()
	{
		return this.bridgeManager;
	}

	public JxIPRouter getIPRouter()
	{
		return this.ipRouter;
	}

	public static WallCoolerManager getDefaultInstance()
	{
		return defaultInstance;
	}

	public HistoryManager getHistoryManager()
	{
		return HistoryManager.getDefaultInstance();
	}

	public VediviOnlineAccount getOnlineAccount()
	{
		return this.onlineAccount;
	}

	public void initialize()
	{
		String customBaseDir = SystemUtil.getCustomBaseDirectory();
		// The base directory must be set first, because the folders below are derived from it.
		if (customBaseDir != null)
			getDefaultInstance().setBaseDirectory(customBaseDir);
		else
			getDefaultInstance().setBaseDirectory("./user");

		File dir = new File(getSettingsDirectory());
		if (!dir.exists())
			dir.mkdirs();

		// Keystores are located under both the install settings folder and the user's settings
		// folder.
		getHttpsProtocol().getSSLManager().setKeyStoreBaseLocation(getInstallSettingsDirectory(),
				getSettingsDirectory());

		File logDir = new File(getLogDirectory());
		if (!logDir.exists())
			logDir.mkdirs();

		// Outside debug mode, both stdout and stderr go to system.log in the log directory; if
		// that file can't be opened, output stays on the console.
		if (!SystemUtil.isDebugMode())
		{
			try
			{
				PrintStream stream = new PrintStream(new FileOutputStream(getLogDirectory() + "\\system.log"));
				System.setOut(stream);
				System.setErr(stream);
			} catch (Exception ex)
			{
			}
		}

		// Applies to every thread in the process that has no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionWatcher());
	}

	public JxHttpsProtocol getHttpsProtocol()
	{
		return (JxHttpsProtocol) JxProtocol.getProtocol(JxProtocol.PROTOCOL_HTTPS);
	}

	private void setBaseDirectory(String value)
	{
		this.baseDirectory = value;
	}

	public String getBaseDirectory()
	{
		return this.baseDirectory;
	}

	/**
	 * Install paths are relative to the working directory, while the user paths below hang off
	 * baseDirectory: with base ./user, the user settings file is ./user/settings/WallCooler.xml.
	 */
	public String getInstallSettingsDirectory()
	{
		return "./" + settingsDirName + "/";
	}

	public String getInstallSettingFileName()
	{
		return "./" + settingFilePath;
	}

	public String getSettingsDirectory()
	{
		return this.baseDirectory + "/" + settingsDirName + "/";
	}

	public String getSettingFileName()
	{
		return this.baseDirectory + "/" + settingFilePath;
	}

	public String getLogDirectory()
	{
		return this.baseDirectory + "/" + logDirName;
	}

	public File getSettingFile()
	{
		return new File(getSettingFileName());
	}

	/**
	 * save and load both hash this string with MD5 to get the settings key, so they derive the
	 * same key as long as this path does not change.
	 */
	private String getEncryptionKeySource()
	{
		return getInstallSettingsDirectory();
	}

	public void performAutoStart()
	{
		this.getOnlineAccount().autoSignIn();
	}

	/**
	 * Builds the document with serialize, then writes it through an encrypting stream keyed by the
	 * hashed key source; a GeneralSecurityException from building that stream is rethrown as
	 * IOException.
	 */
	public void save() throws IOException
	{
		FileOutputStream fos = new FileOutputStream(getSettingFileName());
		Document doc = XMLUtils.createDocument();

		Element root = doc.createElement(getRootNodeName());
		doc.appendChild(root);

		OutputStream os = null;

		try
		{
			os = FileEncryptionUtil.createCryptedStream(fos, PasswordDigester.hashPassword(getEncryptionKeySource()));
			serialize(doc, root);
			XMLUtils.saveDocument(doc, os);
			os.close();
		} catch (GeneralSecurityException ex)
		{
			ex.printStackTrace();
			throw new IOException(ex);
		}
	}

	/**
	 * Any exception while opening or parsing the encrypted user file, including a missing file,
	 * makes load read the install settings file instead; an exception from that second read
	 * propagates to the caller.
	 */
	public void load() throws IOException
	{
		InputStream is = null;
		Document doc = null;

		try
		{
			is = FileEncryptionUtil.createCryptedStream(new FileInputStream(getSettingFileName()), PasswordDigester
					.hashPassword(getEncryptionKeySource()));
			doc = XMLUtils.loadDocument(is);
		} catch (Exception ex)
		{
			is = new FileInputStream(getInstallSettingFileName());
			doc = XMLUtils.loadDocument(is);
		}

		if (is != null)
			is.close();
		Element root = doc.getDocumentElement();
		unserialize(doc, root);
	}

	/**
	 * Writes the history, bridge, router, protocol and account sections as children of root, each
	 * under its own element name.
	 */
	@Override
	public void serialize(Document doc, Element root)
	{
		// 0. History Manager
		Element hisNode = doc.createElement(getHistoryManager().getRootNodeName());
		root.appendChild(hisNode);
		getHistoryManager().serialize(doc, hisNode);

		// 1. Bridge Manager
		Element bNode = doc.createElement(getBridgeManager().getRootNodeName());
		root.appendChild(bNode);
		getBridgeManager().serialize(doc, bNode);

		// 2. IP Router
		Element rNode = doc.createElement(getIPRouter().getRootNodeName());
		root.appendChild(rNode);
		getIPRouter().serialize(doc, rNode);

		// 3. Protocols
		Element pNode = doc.createElement("Protocols");
		root.appendChild(pNode);
		JxProtocol.serializeAll(doc, pNode);

		// 4. Account
		Element aNode = doc.createElement("Account");
		root.appendChild(aNode);
		getOnlineAccount().serialize(doc, aNode);
	}

	/**
	 * Looks up each section by name, so section order in the file doesn't matter, and a missing
	 * section leaves that part's current settings as they are.
	 */
	@Override
	public void unserialize(Document doc, Element root)
	{
		// 0. History manager
		Element hisNode = XMLUtils.getSingleChild(root, getHistoryManager().getRootNodeName());
		if (hisNode != null)
			getHistoryManager().unserialize(doc, hisNode);

		// 1. Bridge Manager
		Element bNode = XMLUtils.getSingleChild(root, getBridgeManager().getRootNodeName());
		if (bNode != null)
			getBridgeManager().unserialize(doc, bNode);

		// 2. IP Router
		Element rNode = XMLUtils.getSingleChild(root, getIPRouter().getRootNodeName());
		if (rNode != null)
			getIPRouter().unserialize(doc, rNode);

		// 3. Protocols
		Element pNode = XMLUtils.getSingleChild(root, "Protocols");
		if (pNode != null)
			JxProtocol.unserializeAll(doc, pNode);

		// 4. Account
		Element aNode = XMLUtils.getSingleChild(root, "Account");
		if (aNode != null)
			getOnlineAccount().unserialize(doc, aNode);
	}

	@Override
	public String getRootNodeName()
	{
		return XML_TAG_ROOT;
	}

	/**
	 * Returns the global logger, not one scoped to this class.
	 */
	public Logger getRootLogger()
	{
		return Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
	}

	/**
	 * Writes the time, a logger ID made from the thread id cast to int, the message and the stack
	 * trace to stderr, which may be system.log after initialize.
	 */
	class UncaughtExceptionWatcher implements Thread.UncaughtExceptionHandler
	{
		@Override
		public void uncaughtException(Thread t, Throwable e)
		{
			String dateTime = WallCoolerManager.this.dateTimeUtil.formatLogDateTime(new Date(System
							.currentTimeMillis()));
			String id = JxLogger.getID((int) t.getId());
			System.err.println(dateTime + " | Thread [ID=" + id + "] is dead because of an uncaught Exception: "
							+ e.getMessage());
			e.printStackTrace(System.err);
		}
	}
}
