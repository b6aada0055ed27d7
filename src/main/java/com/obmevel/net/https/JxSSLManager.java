package com.obmevel.net.https;

import com.obmevel.util.log.JxLogger;
import com.obmevel.util.xml.XMLSerializable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keys and trust of the TLS connections. The install keystore (install settings directory,
 * password INSTALL_KEYSTORE_PASSWORD) holds the trusted "ONLINE_" authorities; each user has a
 * keystore in the user settings directory, named after a digest of login and password hash and
 * protected by the password hash, holding the user's private key certificate, a copy of the
 * install authorities and the trusted "BRIDGE_" certificates.
 */
public class JxSSLManager implements XMLSerializable
{
	private static JxLogger logger = new JxLogger(JxSSLManager.class);

	public static final String KEYSTORE_TYPE = "PKCS12";
	public static final String INSTALL_KEYSTORE_FILE = "WallCooler.p12";
	public static final String INSTALL_KEYSTORE_PASSWORD = "wallcooler";
	public static final String PRIVATE_KEY_ALIAS = "PRIVATE_KEY";
	public static final String DEFAULT_TRUSTED_PUBLISHER = "service.example";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static String installDirectory = null;
	private static String userDirectory = null;
	private static KeyStore installKeyStore = null;

	private KeyStore keyStore = null;
	private String keyStorePassword = null;
	private Vector<String> trustedPublishers = new Vector<String>();

	public JxSSLManager()
	{
		// The default publisher stays only until unserialize replaces the list.
		trustedPublishers.addElement(DEFAULT_TRUSTED_PUBLISHER);
	}

	public static synchronized void setKeyStoreBaseLocation(String installDir, String userDir)
	{
		installDirectory = installDir;
		userDirectory = userDir;
		// Dropping the cached install keystore makes the next use load it from the new directory.
		installKeyStore = null;
	}

	private static synchronized KeyStore getInstallKeyStore()
	{
		// A failed load leaves the cache null, so every later call tries again.
		if(installKeyStore == null)
		{
			File file = new File(installDirectory, INSTALL_KEYSTORE_FILE);
			try
			{
				KeyStore ks = loadKeyStore(file, INSTALL_KEYSTORE_PASSWORD);
				// Key for use before sign-in, kept in memory: the install directory is not written
				if(!ks.isKeyEntry(PRIVATE_KEY_ALIAS))
					createPrivateKey(ks, INSTALL_KEYSTORE_PASSWORD, "WallCooler");
				installKeyStore = ks;
				logger.logFine("KeyStore", "Install KeyStore Load OK", "File", file.getPath());
			}
			catch(Exception e)
			{
				logger.log(Level.WARNING, "KeyStore", "Install KeyStore Load Failed", "File", file.getPath(), e);
			}
		}
		return installKeyStore;
	}

	private static KeyStore loadKeyStore(File file, String password) throws GeneralSecurityException, IOException
	{
		KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
		// A missing file gives an empty keystore, not an error.
		if(file.exists())
		{
			try(FileInputStream in = new FileInputStream(file))
			{
				ks.load(in, password.toCharArray());
			}
		}
		else
			ks.load(null, null);
		return ks;
	}

	private static void saveKeyStore(KeyStore ks, File file, String password) throws GeneralSecurityException, IOException
	{
		try(FileOutputStream out = new FileOutputStream(file))
		{
			ks.store(out, password.toCharArray());
		}
	}

	private static File getUserKeyStoreFile(String login, String passwordHash) throws GeneralSecurityException
	{
		// The name depends on both login and password hash, so a new password hash finds a new,
		// empty keystore. %040x zero-pads the 160-bit digest to exactly 40 hex digits.
		byte digest[] = MessageDigest.getInstance("SHA-1").digest((login + ":" + passwordHash).getBytes(StandardCharsets.UTF_8));
		return new File(userDirectory, "WallCooler_" + String.format("%040x", new BigInteger(1, digest)) + ".p12");
	}

	private static void createPrivateKey(KeyStore ks, String password, String name) throws Exception
	{
		// 256-bit EC key in a self-signed certificate: subject and issuer are the same name.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		KeyPair keyPair = generator.generateKeyPair();
		X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, name).addRDN(BCStyle.O, "WallCooler").build();
		long now = System.currentTimeMillis();
		// Masked with Long.MAX_VALUE, so the serial is never negative.
		BigInteger serial = BigInteger.valueOf(new SecureRandom().nextLong() & Long.MAX_VALUE);
		// Valid from one day back, so a peer whose clock runs up to a day behind still accepts it,
		// for 20 × 365 = 7300 days ahead.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, serial, new Date(now - DAY), new Date(now + 20 * 365 * DAY), subject, keyPair.getPublic());
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())));
		// The key password is the keystore password; createSSLContext relies on this when it
		// initializes the KeyManagerFactory with that same password.
		ks.setKeyEntry(PRIVATE_KEY_ALIAS, keyPair.getPrivate(), password.toCharArray(), new Certificate[]{cert});
	}

	public boolean initializeKeystore(String login, String passwordHash)
	{
		// Cleared first, so after a failure no earlier user's keystore stays open.
		uninitializeKeystore();
		try
		{
			File file = getUserKeyStoreFile(login, passwordHash);
			KeyStore ks = loadKeyStore(file, passwordHash);
			// The first sign-in with this login and password hash creates the key.
			if(!ks.isKeyEntry(PRIVATE_KEY_ALIAS))
				createPrivateKey(ks, passwordHash, login);
			// Keep the online authorities of the installation
			KeyStore iks = getInstallKeyStore();
			Vector<?> aliases = JxKeyStoreUtil.getTrustedCertificateAliases(iks, JxKeyStoreUtil.ALIAS_PREFIX_ONLINE);
			for(int i = 0; i < aliases.size(); i++)
				ks.setCertificateEntry((String)aliases.elementAt(i), iks.getCertificate((String)aliases.elementAt(i)));
			saveKeyStore(ks, file, passwordHash);

			// The fields are set only after the save succeeded.
			keyStore = ks;
			keyStorePassword = passwordHash;
			logger.logInfo("KeyStore", "Initialize OK", "File", file.getPath());
			return true;
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "KeyStore", "Initialize Failed", "Login", login, e);
			return false;
		}
	}

	public void uninitializeKeystore()
	{
		keyStore = null;
		keyStorePassword = null;
	}

	public KeyStore getKeyStore()
	{
		return keyStore;
	}

	public KeyStore getAvailableKeyStore()
	{
		KeyStore ks = keyStore;
		// Before sign-in this falls back to the install keystore, which is null if it failed to
		// load.
		return (ks != null) ? ks : getInstallKeyStore();
	}

	public X509Certificate getPrivateKeyCertificate()
	{
		X509Certificate cert = null;
		KeyStore ks = getAvailableKeyStore();
		try
		{
			if(ks != null)
				cert = (X509Certificate)ks.getCertificate(PRIVATE_KEY_ALIAS);
		}
		catch(KeyStoreException e)
		{
			logger.log(Level.WARNING, "KeyStore", "Private Key Load Failed", e);
		}
		return cert;
	}

	public SSLContext createSSLContext(final JxSSLValidator validator) throws GeneralSecurityException
	{
		KeyStore ks = keyStore;
		String password = keyStorePassword;
		if(ks == null)
		{
			ks = getInstallKeyStore();
			// The same password createPrivateKey used for the install key.
			password = INSTALL_KEYSTORE_PASSWORD;
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());

		// A null validator trusts every peer
		X509TrustManager trustManager = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
			{
				// A CertificateException thrown by checkTrusted itself passes through unchanged.
				if((validator != null) && !validator.checkTrusted(true, chain, authType))
					throw new CertificateException("Client certificate not trusted");
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
			{
				if((validator != null) && !validator.checkTrusted(false, chain, authType))
					throw new CertificateException("Server certificate not trusted");
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				// No issuers are announced, so a peer asked for a client certificate gets no
				// authority list.
				return new X509Certificate[0];
			}
		};

		SSLContext context = SSLContext.getInstance("TLS");
		// A null SecureRandom lets the provider use its default.
		context.init(kmf.getKeyManagers(), new TrustManager[]{trustManager}, null);
		return context;
	}

	////////////////////////////////////////////////////////////////////////////
	//	TRUSTED PUBLISHERS & CERTIFICATES
	////////////////////////////////////////////////////////////////////////////

	public Vector<String> getTrustedPublishers()
	{
		// Returns the live list, so changes to it go straight into this manager.
		return trustedPublishers;
	}

	public void addTrustedPublisher(String suffix)
	{
		// Keeps the list free of duplicates; unserialize adds through here too.
		if(!trustedPublishers.contains(suffix))
			trustedPublishers.addElement(suffix);
	}

	public boolean removeTrustedPublisher(String suffix)
	{
		return trustedPublishers.removeElement(suffix);
	}

	private KeyStore getUserKeyStore(String login) throws KeyStoreException
	{
		// login serves only in the message; the open keystore is returned whatever login is
		// passed.
		if(keyStore == null)
			throw new KeyStoreException("No keystore is open for '" + login + "'");
		return keyStore;
	}

	private void saveUserKeyStore(KeyStore ks, String login, String passwordHash) throws KeyStoreException
	{
		try
		{
			// login and passwordHash must match those given to initializeKeystore, or the save
			// goes to another file.
			saveKeyStore(ks, getUserKeyStoreFile(login, passwordHash), passwordHash);
		}
		catch(IOException | GeneralSecurityException e)
		{
			throw new KeyStoreException(e.getMessage(), e);
		}
	}

	public void importTrustedCertificate(String alias, String cerFile, String login, String passwordHash) throws KeyStoreException
	{
		KeyStore ks = getUserKeyStore(login);
		try(FileInputStream in = new FileInputStream(cerFile))
		{
			// Replaces a certificate entry of the same alias; on a key entry such as
			// PRIVATE_KEY_ALIAS it throws KeyStoreException.
			ks.setCertificateEntry(alias, CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		catch(IOException | CertificateException e)
		{
			throw new KeyStoreException(e.getMessage(), e);
		}
		// On a read or parse error nothing is changed or saved.
		saveUserKeyStore(ks, login, passwordHash);
	}

	public void exportPublicCertificate(String alias, String cerFile, String login, String passwordHash) throws KeyStoreException
	{
		Certificate cert = getUserKeyStore(login).getCertificate(alias);
		try(FileOutputStream out = new FileOutputStream(cerFile))
		{
			// Writes the DER encoding, not PEM.
			out.write(cert.getEncoded());
		}
		catch(IOException | CertificateException e)
		{
			throw new KeyStoreException(e.getMessage(), e);
		}
	}

	public void deleteTrustedCertificate(String alias, String login, String passwordHash) throws KeyStoreException
	{
		KeyStore ks = getUserKeyStore(login);
		// Any entry can go, PRIVATE_KEY_ALIAS included; the next initializeKeystore then creates a
		// new key.
		ks.deleteEntry(alias);
		saveUserKeyStore(ks, login, passwordHash);
	}

////////////////////////////////////////////////////////////////////////////
//	XML PERSISTENCE
////////////////////////////////////////////////////////////////////////////

	private static final String ROOT_NODE_NAME = "SSLManager";
	private static final String PUBLISHER_NODE_NAME = "TrustedPublisher";

	public String getRootNodeName()
	{
		return ROOT_NODE_NAME;
	}

	public void serialize(Document document, Element element)
	{
		for(int i = 0; i < trustedPublishers.size(); i++)
		{
			Element publisher = document.createElement(PUBLISHER_NODE_NAME);
			publisher.setAttribute(XML_ATTR_NAME, trustedPublishers.elementAt(i));
			element.appendChild(publisher);
		}
	}

	public void unserialize(Document document, Element element)
	{
		// Replaces the whole list, so the default publisher stays only if the XML names it.
		trustedPublishers.removeAllElements();
		NodeList nodes = element.getElementsByTagName(PUBLISHER_NODE_NAME);
		for(int i = 0; i < nodes.getLength(); i++)
			addTrustedPublisher(((Element)nodes.item(i)).getAttribute(XML_ATTR_NAME));
	}
}
