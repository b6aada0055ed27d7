package com.obmevel.net.https;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface JxSSLValidator
{
	/**
	 * Returns false to reject the chain; isClient is true when a client's chain is being checked.
	 */
	public boolean checkTrusted(boolean isClient, X509Certificate[] chain, String authType) throws CertificateException;
}
