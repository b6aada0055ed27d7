/*
 * Filters a KeyStore's entries by alias prefix, returning either their certificates or the alias
 * strings, fetches one certificate as an X509Certificate, and pulls one element out of a
 * comma-separated distinguished name. Key store errors are printed and swallowed, so callers get
 * an empty Vector or a null certificate instead of an exception.
 */
package com.obmevel.net.https;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class JxKeyStoreUtil {

	public static final String DN_ELEMENT_CN = "CN";

	public static final String ALIAS_PREFIX_BRIDGE = "BRIDGE_";
	public static final String ALIAS_PREFIX_ONLINE = "ONLINE_";
	
	public static Vector getTrustedCertificates(KeyStore keyStore, String aliasPrefix){
		Vector vec = new Vector();
		try{
			if (keyStore != null){
				Enumeration aliases = keyStore.aliases();
				String alias;
				while(aliases.hasMoreElements()){
					alias = (String) aliases.nextElement();
					// Only the alias is upper-cased, so its case is ignored but aliasPrefix must
					// already be upper case, like the two constants above.
					if (alias.toUpperCase().startsWith(aliasPrefix)){
						vec.addElement(keyStore.getCertificate(alias));
					}
				}
			}
		}catch(KeyStoreException ex){
			ex.printStackTrace();
		}
		return vec;
	}

	public static Vector getTrustedCertificateAliases(KeyStore keyStore, String aliasPrefix){
		Vector vec = new Vector();
		try{
			if (keyStore != null){
				Enumeration aliases = keyStore.aliases();
				String alias;
				while(aliases.hasMoreElements()){
					alias = (String) aliases.nextElement();
					if (alias.toUpperCase().startsWith(aliasPrefix)){
						vec.addElement(alias);
					}
				}
			}
		}catch(KeyStoreException ex){
			ex.printStackTrace();
		}
		return vec;
	}

	public static X509Certificate getTrustedCertificate(KeyStore keyStore, String alias){
		X509Certificate cer = null;
		try{
			if (keyStore != null){
				// A certificate of another type makes this cast throw ClassCastException, which
				// the catch below does not handle.
				cer = (X509Certificate) keyStore.getCertificate(alias);
			}
		}catch(KeyStoreException ex){
			ex.printStackTrace();
		}
		return cer;
	}
	
	public static String getDNElement(String dn, String delement){
		String result = "";
		StringTokenizer strTok = new StringTokenizer(dn, ",");
		String token;
		while (strTok.hasMoreTokens()){
			token = strTok.nextToken().trim();
			// This is a plain prefix test, and a later match overwrites an earlier one, so "CN=a,
			// O=b, CN=c" yields "c"; with no match the result stays the empty string.
			if (token.startsWith(delement)){
				// element has the form NAME=value
				int index = token.indexOf('=');
				if (index > 0)
					result = token.substring(index + 1).trim();
			}
		}
		return result;
	}
}
