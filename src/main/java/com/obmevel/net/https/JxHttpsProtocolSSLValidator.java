/*
 * Checks the certificate chain of a server reached by an outgoing request. Empty chains and
 * single-certificate chains are rejected. The leaf's common name must match a trusted publisher
 * from the SSL manager of the registered HTTPS protocol. Each later certificate must have signed
 * the one before it and must appear among the key store certificates carrying the online alias
 * prefix. Any failure is printed and rethrown.
 */
package com.obmevel.net.https;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class JxHttpsProtocolSSLValidator implements JxSSLValidator
{
	@Override
	public boolean checkTrusted(boolean isClient, X509Certificate[] chain, String authType) throws CertificateException
	{
		try
		{
			JxHttpsProtocol httpsProtocol = (JxHttpsProtocol)JxHttpsProtocol.getProtocol(JxHttpsProtocol.PROTOCOL_HTTPS);
			JxSSLManager sslManager = httpsProtocol.getSSLManager();

			// A lone certificate cannot show an issuer, so chains of length 1 are refused as
			// self-signed.
			if((chain == null) || (chain.length < 1))
				throw new CertificateException("Invalid Certification chain (empty)");
			if(chain.length == 1)
				throw new CertificateException("Self-Signed certificates not allowed");

			// Check Publisher
			X509Certificate clientCert = chain[0];
			clientCert.checkValidity();
			boolean found = false;
			String publisher = JxKeyStoreUtil.getDNElement(clientCert.getSubjectDN().getName(), JxKeyStoreUtil.DN_ELEMENT_CN);
			Vector<String> publishers = sslManager.getTrustedPublishers();
			for(int i = 0; i < publishers.size(); i++)
			{
				String strPublisher = publishers.elementAt(i);
				if(publisher.equals(strPublisher) || publisher.endsWith(strPublisher.startsWith(".") ? strPublisher : "." + strPublisher))
				{
					found = true;
					break;
				}
			}
			if(!found)
				throw new UntrustedPublisherCertificateException("'" + publisher + "' is not a trusted publisher", publisher);

			// Check Path
			Vector<X509Certificate> certificates = JxKeyStoreUtil.getTrustedCertificates(sslManager.getAvailableKeyStore(), JxKeyStoreUtil.ALIAS_PREFIX_ONLINE);
			// Starts at 1, so the leaf is judged only by publisher and validity dates, never
			// against the key store.
			for(int i = 1; i < chain.length; i++)
			{
				found = false;
				X509Certificate cert = chain[i];
				cert.checkValidity();
				try
				{
					// Proves certificate i signed certificate i-1, one link at a time up the
					// chain.
					chain[i - 1].verify(cert.getPublicKey());
				}
				catch(GeneralSecurityException e)
				{
					throw new CertificateException("Invalid signature in the path:" + chain[i - 1], e);
				}
				for(int j = 0; j < certificates.size(); j++)
				{
					X509Certificate cert2 = certificates.elementAt(j);
					if(cert2.equals(cert))
						found = true;
				}
				if(!found)
					throw new UntrustedPublisherCertificateException("Invalid Certificate in the path:" + cert, publisher);
			}
			return true;
		}
		catch(CertificateException c)
		{
			c.printStackTrace();
			throw c;
		}
	}
}
