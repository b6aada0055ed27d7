/*
 * Stand-in for the maker's online service and relay servers, which cannot be had here: starts
 * OnlineServiceStandIn and RelayStandIn on 127.0.0.1 after making sure their test TLS material exists.
 * From the repository root, after the build:
 *
 *   java -cp "lib/*" com.obmevel.standin.StandInServers setup
 *       only the TLS material (below)
 *   java -cp "lib/*" com.obmevel.standin.StandInServers [onlinePort [relayPort]]
 *       the TLS material, then the online service (default 443) and the relay (default 4443)
 *
 * TLS material: a test CA and a server certificate it signs (CN=gateway.service.example, ending with the
 * program's default trusted publisher "service.example"), made once with BouncyCastle and kept with their keys
 * in stubs/standin.p12; the CA certificate goes into the install keystore settings/WallCooler.p12 as ONLINE_TEST,
 * where JxHttpsProtocolSSLValidator looks for the online authorities. Both servers send the chain [server, CA].
 * The accounts (login=password hash,bandwidth,label) are read from stubs/accounts.properties.
 */
package com.obmevel.standin;

import com.obmevel.net.https.JxSSLManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class StandInServers
{
	public static final String STANDIN_KEYSTORE_FILE = "stubs/standin.p12";
	public static final String STANDIN_KEYSTORE_PASSWORD = "standin";
	public static final String ACCOUNTS_FILE = "stubs/accounts.properties";
	public static final String INSTALL_DIRECTORY = "settings";
	public static final String CA_ALIAS = "ONLINE_TEST";
	public static final String SERVER_ALIAS = "server";
	public static final String SERVER_NAME = "gateway.service.example";
	public static final int DEFAULT_ONLINE_PORT = 443;
	public static final int DEFAULT_RELAY_PORT = 4443;
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Makes the test CA and server key in standinFile if missing, puts the CA into the install keystore of
	 * installDir as ONLINE_TEST if it is not there, and returns a TLS context serving [server, CA].
	 */
	public static SSLContext setup(File installDir, File standinFile) throws GeneralSecurityException, IOException
	{
		char password[] = STANDIN_KEYSTORE_PASSWORD.toCharArray();
		KeyStore ks = loadKeyStore(standinFile, password);
		if(!ks.isKeyEntry(SERVER_ALIAS))
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(256);
			KeyPair caKeys = generator.generateKeyPair();
			KeyPair serverKeys = generator.generateKeyPair();
			X500Name caName = new X500Name("CN=WallCooler Stand-in Test CA,O=WallCooler");
			X509v3CertificateBuilder caBuilder = certificateBuilder(caName, caName, caKeys, 1)
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
			X509Certificate ca = sign(caBuilder, caKeys.getPrivate());
			X509Certificate server = sign(certificateBuilder(caName, new X500Name("CN=" + SERVER_NAME + ",O=WallCooler"), serverKeys, 2), caKeys.getPrivate());
			ks.setKeyEntry(SERVER_ALIAS, serverKeys.getPrivate(), password, new Certificate[]{server, ca});
			storeKeyStore(ks, standinFile, password);
		}
		Certificate ca = ks.getCertificateChain(SERVER_ALIAS)[1];

		File installFile = new File(installDir, JxSSLManager.INSTALL_KEYSTORE_FILE);
		char installPassword[] = JxSSLManager.INSTALL_KEYSTORE_PASSWORD.toCharArray();
		KeyStore iks = loadKeyStore(installFile, installPassword);
		if(!ca.equals(iks.getCertificate(CA_ALIAS)))
		{
			iks.setCertificateEntry(CA_ALIAS, ca);
			storeKeyStore(iks, installFile, installPassword);
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static X509v3CertificateBuilder certificateBuilder(X500Name issuer, X500Name subject, KeyPair keys, int serial)
	{
		long now = System.currentTimeMillis();
		return new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now).shiftLeft(4).add(BigInteger.valueOf(serial)),
			new Date(now - DAY), new Date(now + 20 * 365 * DAY), subject, keys.getPublic());
	}

	private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws GeneralSecurityException
	{
		try
		{
			return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(key)));
		}
		catch(Exception e)
		{
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}

	private static KeyStore loadKeyStore(File file, char password[]) throws GeneralSecurityException, IOException
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		if(file.exists())
		{
			try(FileInputStream in = new FileInputStream(file))
			{
				ks.load(in, password);
			}
		}
		else
			ks.load(null, null);
		return ks;
	}

	private static void storeKeyStore(KeyStore ks, File file, char password[]) throws GeneralSecurityException, IOException
	{
		try(FileOutputStream out = new FileOutputStream(file))
		{
			ks.store(out, password);
		}
	}

	public static Properties loadAccounts(File file) throws IOException
	{
		Properties accounts = new Properties();
		try(FileInputStream in = new FileInputStream(file))
		{
			accounts.load(in);
		}
		return accounts;
	}

	/**
	 * The account's line (password hash, bandwidth, label) when the login is listed with that hash and all three
	 * fields; otherwise null.
	 */
	public static String[] account(Properties accounts, String login, String hash)
	{
		String account[] = (login == null) ? new String[0] : accounts.getProperty(login, "").split(",", 3);
		return ((account.length == 3) && account[0].equals(hash)) ? account : null;
	}

	public static void main(String args[]) throws Exception
	{
		SSLContext context = setup(new File(INSTALL_DIRECTORY), new File(STANDIN_KEYSTORE_FILE));
		System.out.println("Stand-in TLS material ready: " + STANDIN_KEYSTORE_FILE + ", CA in " + INSTALL_DIRECTORY + "/" + JxSSLManager.INSTALL_KEYSTORE_FILE + " as " + CA_ALIAS);
		if((args.length > 0) && args[0].equals("setup"))
			return;

		int onlinePort = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_ONLINE_PORT;
		int relayPort = (args.length > 1) ? Integer.parseInt(args[1]) : DEFAULT_RELAY_PORT;
		Properties accounts = loadAccounts(new File(ACCOUNTS_FILE));
		relayPort = new RelayStandIn(context, accounts).start(relayPort);
		onlinePort = new OnlineServiceStandIn(context, accounts, relayPort).start(onlinePort);
		System.out.println("Online service stand-in on 127.0.0.1:" + onlinePort + ", relay stand-in on 127.0.0.1:" + relayPort);
	}
}
