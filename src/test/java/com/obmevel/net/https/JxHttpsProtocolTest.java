package com.obmevel.net.https;

import static org.junit.Assert.*;

import com.obmevel.net.JxProtocol;
import com.obmevel.util.history.JxStatus;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.methods.GetMethod;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** JxHttpsProtocol and JxSSLManager against a local HTTPS server and a test CA made here. */
public class JxHttpsProtocolTest
{
	/**
	 * One folder for the whole class, because the keystore location is set once in setUp.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The CA keys are kept so each test can sign its own leaf with them.
	 */
	private static KeyPair caKeys;
	private static X509Certificate caCert;
	/**
	 * Only one server runs at a time: startServer closes the last one and tearDown closes the
	 * final one.
	 */
	private static SSLServerSocket server;

	@BeforeClass
	public static void setUp() throws Exception
	{
		caKeys = newKeyPair();
		X500Name caName = new X500Name("CN=Test CA");
		caCert = certificate(caName, caKeys.getPublic(), caName, caKeys.getPrivate(), true);

		// Install keystore holding the CA as an online authority
		String installDir = tmp.newFolder("install").getPath();
		KeyStore ks = KeyStore.getInstance(JxSSLManager.KEYSTORE_TYPE);
		// Loading from null makes an empty keystore.
		ks.load(null, null);
		// The "ONLINE_" alias prefix is what userKeystoreIsCreatedAndFoundAgain counts, expecting
		// this one certificate.
		ks.setCertificateEntry("ONLINE_TESTCA", caCert);
		try(FileOutputStream out = new FileOutputStream(installDir + "/" + JxSSLManager.INSTALL_KEYSTORE_FILE))
		{
			ks.store(out, JxSSLManager.INSTALL_KEYSTORE_PASSWORD.toCharArray());
		}
		// The install keystore file is written first, so it already exists in the folder given
		// here.
		JxSSLManager.setKeyStoreBaseLocation(installDir, tmp.newFolder("user").getPath());
		getProtocol().getSSLManager().addTrustedPublisher("trusted.test");
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		if(server != null)
			server.close();
	}

	private static JxHttpsProtocol getProtocol()
	{
		return (JxHttpsProtocol)JxProtocol.getProtocol(JxProtocol.PROTOCOL_HTTPS);
	}

	private static KeyPair newKeyPair() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		// 256-bit EC keys, to match the SHA256withECDSA signatures below.
		generator.initialize(256);
		return generator.generateKeyPair();
	}

	private static X509Certificate certificate(X500Name subject, PublicKey key, X500Name issuer, PrivateKey signer, boolean ca) throws Exception
	{
		long now = System.currentTimeMillis();
		// The serial is the current time in ms. Validity runs from one minute ago to 86400000 ms
		// (24 hours) ahead.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), subject, key);
		// The basic constraints are critical, and the CA flag is set only for the CA.
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
	}

	/** Serves "200 OK" over TLS with the given chain until closed; returns the port. */
	private static int startServer(PrivateKey key, X509Certificate... chain) throws Exception
	{
		if(server != null)
			server.close();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("server", key, "pw".toCharArray(), chain);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "pw".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		// Port 0 takes a free port. The backlog is 5, and only loopback is bound.
		final SSLServerSocket ss = (SSLServerSocket)context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		server = ss;
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				// Closing the socket makes accept throw; the exception is caught and this check
				// ends the loop.
				while(!ss.isClosed())
				{
					try(Socket s = ss.accept())
					{
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
						String line;
						// The request header is read up to its blank line before the reply is
						// written.
						while(((line = in.readLine()) != null) && (line.length() > 0))
							;
						OutputStream out = s.getOutputStream();
						out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("ISO-8859-1"));
						out.flush();
					}
					catch(Exception e)
					{
						// refused handshakes end here
					}
				}
			}
		};
		// As a daemon, the thread left behind does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	private static JxStatus request(int port)
	{
		JxStatus status = new JxStatus();
		GetMethod gm = getProtocol().sendHttpsRequest(status, "127.0.0.1", port, "/public/get_servers.jsp", null);
		// Only a successful request is expected to carry the server's 200.
		if(status.isSuccess())
			assertEquals(200, gm.getStatusCode());
		return status;
	}

	@Test
	public void chainFromOnlineAuthorityForTrustedPublisherIsAccepted() throws Exception
	{
		KeyPair keys = newKeyPair();
		X509Certificate leaf = certificate(new X500Name("CN=www.trusted.test"), keys.getPublic(), new X500Name("CN=Test CA"), caKeys.getPrivate(), false);
		// The leaf comes first in the chain, then the CA that signed it.
		JxStatus status = request(startServer(keys.getPrivate(), leaf, caCert));
		assertTrue(status.getType(), status.isSuccess());
	}

	@Test
	public void untrustedPublisherIsReported() throws Exception
	{
		KeyPair keys = newKeyPair();
		X509Certificate leaf = certificate(new X500Name("CN=www.untrusted.example"), keys.getPublic(), new X500Name("CN=Test CA"), caKeys.getPrivate(), false);
		JxStatus status = request(startServer(keys.getPrivate(), leaf, caCert));
		// The chain is from the online authority, but its name is under no trusted publisher. The
		// status names the leaf's CN as the publisher.
		assertEquals("CONNECTION_STATUS_UNTRUSTED_SERVER", status.getType());
		assertEquals("www.untrusted.example", status.getParamValue("PUBLISHER"));
	}

	@Test
	public void leafOfAnotherSignerExpiredOrOfALookalikePublisherIsRefused() throws Exception
	{
		KeyPair keys = newKeyPair();
		// signed by a CA made again under the same name, so not by the key of the CA sent after it
		X509Certificate otherSigner = certificate(new X500Name("CN=www.trusted.test"), keys.getPublic(), new X500Name("CN=Test CA"), newKeyPair().getPrivate(), false);
		// The leaf's signature does not verify against the CA key sent after it, so it is refused
		// with UNKNOWN_STATUS rather than reported as untrusted.
		assertEquals("UNKNOWN_STATUS", request(startServer(keys.getPrivate(), otherSigner, caCert)).getType());

		long now = System.currentTimeMillis();
		// Its validity ran from 48 to 24 hours ago.
		X509Certificate expired = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.ONE,
			new Date(now - 2 * 86400000L), new Date(now - 86400000L), new X500Name("CN=www.trusted.test"), keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate())));
		assertEquals("UNKNOWN_STATUS", request(startServer(keys.getPrivate(), expired, caCert)).getType());

		X509Certificate lookalike = certificate(new X500Name("CN=www.nottrusted.test"), keys.getPublic(), new X500Name("CN=Test CA"), caKeys.getPrivate(), false);
		// "nottrusted.test" ends in the letters "trusted.test" but is not under that domain, so it
		// must not match.
		assertEquals("CONNECTION_STATUS_UNTRUSTED_SERVER", request(startServer(keys.getPrivate(), lookalike, caCert)).getType());
	}

	@Test
	public void proxyAuthenticationWithoutLoginStillTriesTheProxy() throws Exception
	{
		int closedPort;
		// The socket is closed at once, so nothing listens on this port.
		try(ServerSocket s = new ServerSocket(0))
		{
			closedPort = s.getLocalPort();
		}
		JxHttpsProtocol protocol = getProtocol();
		protocol.setUseProxy(true);
		// Authentication is on with no login set; the proxy must still be tried.
		protocol.setUseAuth(true);
		protocol.setProxyHost("127.0.0.1");
		protocol.setProxyPort(closedPort);
		try
		{
			// The target port is closed too, so the status must name the proxy.
			assertEquals("CONNECTION_STATUS_PROXY_UNREACHEABLE", request(closedPort).getType());
		}
		finally
		{
			// The protocol object is shared by all tests, so its proxy settings are put back.
			protocol.setUseProxy(false);
			protocol.setUseAuth(false);
			protocol.setProxyHost(null);
			protocol.setProxyPort(JxHttpsProtocol.DEFAULT_PROXY_PORT_NUM);
		}
	}

	@Test
	public void socketTimeoutIsReadBackFromTheSettings() throws Exception
	{
		JxHttpsProtocol saved = new JxHttpsProtocol();
		saved.setSocketTimeout(30000);
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element element = document.createElement(saved.getRootNodeName());
		// The timeout must come back through the same element it was written to.
		saved.serialize(document, element);
		JxHttpsProtocol loaded = new JxHttpsProtocol();
		loaded.unserialize(document, element);
		assertEquals(30000, loaded.getSocketTimeout());
	}

	@Test
	public void selfSignedCertificateIsRefused() throws Exception
	{
		KeyPair keys = newKeyPair();
		X500Name name = new X500Name("CN=self.trusted.test");
		// The name is under trusted.test, but self-signed: refused with UNKNOWN_STATUS, not
		// reported as untrusted.
		JxStatus status = request(startServer(keys.getPrivate(), certificate(name, keys.getPublic(), name, keys.getPrivate(), false)));
		assertFalse(status.isSuccess());
		assertEquals("UNKNOWN_STATUS", status.getType());
	}

	@Test
	public void userKeystoreIsCreatedAndFoundAgain() throws Exception
	{
		JxSSLManager manager = new JxSSLManager();
		// The first call creates the user keystore. It holds the one online authority from the
		// install keystore.
		assertTrue(manager.initializeKeystore("alice", "hash-1"));
		X509Certificate cert = manager.getPrivateKeyCertificate();
		assertEquals(1, JxKeyStoreUtil.getTrustedCertificates(manager.getKeyStore(), "ONLINE_").size());

		JxSSLManager other = new JxSSLManager();
		// The same login and hash find the same certificate again rather than making a new one.
		assertTrue(other.initializeKeystore("alice", "hash-1"));
		assertEquals(cert, other.getPrivateKeyCertificate());
		// Another login gives another certificate.
		assertTrue(other.initializeKeystore("bob", "hash-2"));
		assertFalse(cert.equals(other.getPrivateKeyCertificate()));
	}
}
