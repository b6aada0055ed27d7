/*
 * Builds JAX-WS service proxies from a WSDL location, a target namespace, a service name and a
 * port name, and prepares TLS for them from JKS key and trust stores loaded by URL. Static helpers
 * do the raw work, and the instance methods feed them the per-client settings held in protected
 * fields. The constructor copies the public static defaults into those fields, so the defaults
 * must be assigned before an instance is created. setSSLContext replaces the process-wide default
 * HTTPS socket factory, which affects every later HttpsURLConnection, not only this client.
 */
package com.obmevel.webservice;

import com.obmevel.util.PackageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.GregorianCalendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public abstract class WebserviceClient {
	
	/**
	 * Mutable shared defaults, read once by each constructor; changing them afterwards leaves
	 * existing instances untouched.
	 */
	public static String DEFAULT_SERVICE = "NOT SET";
	public static String DEFAULT_PORT = "NOT SET";
	public static String DEFAULT_TARGET_NAMESPACE = "NOT SET";
	
	/**
	 * Drawing one value right away makes the generator seed itself now instead of on its first
	 * real use; the value is discarded.
	 */
	public static SecureRandom createSecureRandom() {
		
		SecureRandom pSecureRandom = new SecureRandom();
		pSecureRandom.nextInt();
		return pSecureRandom;
	}
	
	/**
	 * The calendar uses the JVM's default time zone, so the field values and offset depend on it;
	 * with UTC as default, 0 gives the epoch instant at offset 0.
	 */
	public static XMLGregorianCalendar getXMLGregorianCalendar(long lTime) throws Exception {
        
		GregorianCalendar pGregorianCalendar = null;
        
		pGregorianCalendar = new GregorianCalendar();
		pGregorianCalendar.setTimeInMillis(lTime);
	
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(pGregorianCalendar) ;
	}
	
	/**
	 * Uses the one store as both key store and trust store, with the same password for each role.
	 */
	public static SSLContext generateSSLContext(String sKeystoreFile, String sKeystorePassword, SecureRandom pSecureRandom) throws GeneralSecurityException, IOException { 

		return generateSSLContext(sKeystoreFile, sKeystorePassword, sKeystoreFile, sKeystorePassword, pSecureRandom);
	}
	
    /**
     * Both paths are URL strings, such as file: URLs, read as JKS stores; the trust store is read
     * only after the key store succeeded. The returned context is not installed anywhere here.
     */
    public static SSLContext generateSSLContext(String sKeystoreFile, String sKeystorePassword, String sTruststoreFile, String sTruststorePassword, SecureRandom pSecureRandom) throws GeneralSecurityException, IOException {
    	
    	SSLContext pSSLContext = null;
    	KeyStore pKeyStoreKS = null;
    	KeyStore pTrustStoreKS = null;
    	KeyManagerFactory pKeyManagerFactory = null;
    	TrustManagerFactory pTrustManagerFactory = null;
    	URL pKeyStoreURL = null;
    	URL pTrustStoreURL = null;
    	InputStream pKeyStoreStream = null;
    	InputStream pTrustStoreStream = null;
    	
    	pSSLContext = SSLContext.getInstance("TLS");
    	pKeyStoreKS = KeyStore.getInstance("JKS");
    	pTrustStoreKS = KeyStore.getInstance("JKS");
    	
    	pKeyManagerFactory = null;
    	pTrustManagerFactory = null;
    	
        // load keystore and distribute to key factory
    	pKeyStoreURL = new URL(sKeystoreFile);
        if (null != pKeyStoreURL && null != (pKeyStoreStream = pKeyStoreURL.openStream())) { 
        	
        	pKeyStoreKS.load(pKeyStoreStream, sKeystorePassword.toCharArray());
            pKeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store password also serves as the key recovery password, so every private key in
            // the store must share it.
            pKeyManagerFactory.init(pKeyStoreKS, sKeystorePassword.toCharArray());
            pKeyStoreStream.close();

            // load truststore and distribute to trust factory
            pTrustStoreURL = new URL(sTruststoreFile);
            if (null != pTrustStoreURL && null != (pTrustStoreStream = pTrustStoreURL.openStream())) { 
            	pTrustStoreKS.load(pTrustStoreStream, sTruststorePassword.toCharArray());
                pTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                pTrustManagerFactory.init(pTrustStoreKS);
                pTrustStoreStream.close();

                pSSLContext.init(pKeyManagerFactory.getKeyManagers(), pTrustManagerFactory.getTrustManagers(), pSecureRandom);
            }
            else {
            	throw new IOException("Cannot load SSL Truststore '"+sTruststoreFile+"'");
            }
        }
        else {
        	throw new IOException("Cannot load SSL Keystore '"+sKeystoreFile+"'");
        }

        return pSSLContext;
    }
    
    public static QName getQName(String sTargetNamespace, String sRef) {
    	return new QName(sTargetNamespace, sRef);
    }
    
    /**
     * A path that cannot be parsed as a URL is printed to stderr and yields null instead of an
     * exception; isCallable depends on that null.
     */
    public static URL getWSDLLocation(String sWSDLPath) {
    	
    	URL pWSDLLocation = null;
    	try {
    		pWSDLLocation = new URL(sWSDLPath);
    	}
    	catch(MalformedURLException e) {
    		e.printStackTrace();
    	}
    	return pWSDLLocation;
    }
	
	/**
	 * Class whose package metadata getPackageInfo() reports; subclasses can assign their own class
	 * here.
	 */
	protected Class DEFAULT_SERVICE_CLASS = WebserviceClient.class;
	
	protected String m_sServiceName = null;
	protected String m_sTargetNamespace = null;
	protected String m_sWSDLPath = null;
	protected String m_sServicePort = null;
	
	/**
	 * Holds whatever was last passed to setSSLContext; null until then.
	 */
	protected SSLContext m_pSSLContext = null;
	protected SecureRandom m_pSecureRandom = null;
	
	public WebserviceClient() {
		
		this.m_pSecureRandom = WebserviceClient.createSecureRandom();
		
		this.setServiceName(DEFAULT_SERVICE);
		this.setServicePort(DEFAULT_PORT);
		this.setTargetNamespace(DEFAULT_TARGET_NAMESPACE);
	}
	
	protected URL getWSDLLocation() {
		return WebserviceClient.getWSDLLocation(this.m_sWSDLPath);
	}
	
	protected QName getQName(String sRef) {
		return WebserviceClient.getQName(this.getTargetNamespace(), sRef);
	}
	
	protected Service getService(URL pWSDLLocation, QName pServiceQName) throws Exception {
		return Service.create(pWSDLLocation, pServiceQName);
	}
	
	/**
	 * Each call creates a new Service, so the WSDL is read again every time; the service QName
	 * pairs the target namespace with the service name.
	 */
	protected Service getService() throws Exception {
		return this.getService(this.getWSDLLocation(), this.getQName(this.getServiceName()));
	}
	
	protected Object getPort(Service pService, Class pServiceClass) throws Exception {
		return pService.getPort(this.getQName(this.getServicePort()), pServiceClass);
	}
	
	/**
	 * Resolves a fresh Service through getService() and asks it for the port named by the service
	 * port setting.
	 */
	protected Object getPort(Class pServiceClass) throws Exception {
		
		QName pServicePortQName = this.getQName(this.getServicePort());
		return this.getPort(this.getService(), pServiceClass);
	}
    
	/**
	 * The socket factory becomes the JVM-wide default for HttpsURLConnection, so it applies to
	 * every HTTPS connection opened afterwards in the process.
	 */
	public void setSSLContext(SSLContext pSSLContext) throws Exception {
		
		this.m_pSSLContext = pSSLContext;
		HttpsURLConnection.setDefaultSSLSocketFactory(m_pSSLContext.getSocketFactory());
	}
	
    public void setSSLContext(String sKeystoreFile, String sKeystorePassword, String sTruststoreFile, String sTruststorePassword) throws Exception {
    	
    	this.setSSLContext(WebserviceClient.generateSSLContext(sKeystoreFile, sKeystorePassword, sTruststoreFile, sTruststorePassword, m_pSecureRandom));
    }
    
    public void setSSLContext(String sKeystoreFile, String sKeystorePassword) throws Exception {
    	
    	this.setSSLContext(WebserviceClient.generateSSLContext(sKeystoreFile, sKeystorePassword, m_pSecureRandom));
    }
	
	public SSLContext getSSLContext() {
		return this.m_pSSLContext;
	}

	public void setServiceName(String sServiceName) {
		this.m_sServiceName = sServiceName;
	}
	
	public String getServiceName() {
		return this.m_sServiceName;
	}
	
	public void setTargetNamespace(String sTargetNamespace) {
		this.m_sTargetNamespace = sTargetNamespace;
	}
	
	public String getTargetNamespace() {
		return this.m_sTargetNamespace;
	}
	
	public void setWSDLPath(String sWSDLPath) {
		this.m_sWSDLPath = sWSDLPath;
	}
	
	public String getWSDLPath() {
		return this.m_sWSDLPath;
	}
	
	public void setServicePort(String sServicePort) {
		this.m_sServicePort = sServicePort;
	}
	
	public String getServicePort() {
		return this.m_sServicePort;
	}
	
	/**
	 * True only when the WSDL path parses as a URL and the other three settings are non-null; the
	 * "NOT SET" defaults count as set, so a fresh instance passes those three checks.
	 */
	public boolean isCallable() {
		
		boolean bResult = true;
		
		bResult = bResult && this.getWSDLLocation() != null;
		bResult = bResult && this.getServiceName() != null;
		bResult = bResult && this.getTargetNamespace() != null;
		bResult = bResult && this.getServicePort() != null;
		
		return bResult;
	}
	
	public PackageInfo getPackageInfo() {
		return this.getPackageInfo(DEFAULT_SERVICE_CLASS);
	}
	
	public PackageInfo getPackageInfo(Class pServiceClass) {
		
		PackageInfo pResult = null;
		
		pResult = new PackageInfo();
		pResult.setManifestClass(pServiceClass);
		
		return pResult;
	}
	
	/**
	 * Subclasses implement these; nothing in this class calls them.
	 */
	public abstract boolean isServicePortInitialized();
	public abstract boolean initializeServicePort();
	public abstract PackageInfo getServiceClientPackageInfo();
	public abstract PackageInfo getServiceImplPackageInfo();
	
}
