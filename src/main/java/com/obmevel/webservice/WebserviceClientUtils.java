/*
 * Offers the same WSDL, QName, SSL and time helpers as static methods, plus a static
 * getServicePort that turns a WSDL path, namespace, service name and port name into a typed JAX-WS
 * port in one call. An instance holds that configuration from its constructor, caches the port
 * once initializeServicePort has run, and reports package metadata for the service class. Unlike
 * WebserviceClient, a malformed WSDL path surfaces as an exception instead of a null.
 * setSSLContext replaces the process-wide default HTTPS socket factory, which only affects HTTPS
 * connections opened after the call.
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
import java.util.Date;
import java.util.GregorianCalendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

public abstract class WebserviceClientUtils {
	
	/**
	 * Drawing one value makes the generator seed itself now instead of on first real use; the
	 * value is discarded.
	 */
	public static SecureRandom createSecureRandom() {
		
		SecureRandom pSecureRandom = new SecureRandom();
		pSecureRandom.nextInt();
		return pSecureRandom;
	}
	
	/**
	 * Fields and offset follow the JVM's default time zone; with UTC as default, 0 gives the epoch
	 * instant at offset 0.
	 */
	public static XMLGregorianCalendar getXMLGregorianCalendar(long lTime) throws Exception {
        
		GregorianCalendar pGregorianCalendar = null;
        
		pGregorianCalendar = new GregorianCalendar();
		pGregorianCalendar.setTimeInMillis(lTime);
	
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(pGregorianCalendar) ;
	}
	
	/**
	 * Reverse of getXMLGregorianCalendar: null input, or a failed conversion, yields null, with
	 * the failure printed rather than thrown. An XML value without a time zone is read in the
	 * JVM's default zone.
	 */
	public static Date getDate(XMLGregorianCalendar pXMLGregorianCalendar) {
		
		GregorianCalendar pGregorianCalendar = null;
		Date pDate = null;
		
		if (pXMLGregorianCalendar != null) {
			try {
				pGregorianCalendar = pXMLGregorianCalendar.toGregorianCalendar();
				if (pGregorianCalendar != null) {
					pDate = pGregorianCalendar.getTime();
				}
			}
			catch (Exception e) {
				System.out.println("Error while getting Date from XMLGregorianCalendar ["+pXMLGregorianCalendar+"]");
				e.printStackTrace();
			}
		}
		
		return pDate;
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
            // The store password is also the key recovery password, so every private key in the
            // store must share it.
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
    
    public static QName getQName(String sTargetNamespace, String sServiceRef) {
    	return new QName(sTargetNamespace, sServiceRef);
    }
    
    /**
     * A malformed path throws MalformedURLException here rather than returning null.
     */
    public static URL getWSDLLocation(String sWSDLPath) throws MalformedURLException {
    	return new URL(sWSDLPath);
    }
    
    public static Service getService(URL pWSDLLocation, QName pServiceQName) throws WebServiceException {
    	return Service.create(pWSDLLocation, pServiceQName);
    }
    
    /**
     * Steps run in order: parse the WSDL URL, build both QNames in the same namespace, let
     * Service.create read the WSDL, then ask it for a proxy implementing pServiceClass. With
     * namespace "urn:demo", service "OrderService" and port "OrderPort", the QNames are
     * {urn:demo}OrderService and {urn:demo}OrderPort. Each call creates a new Service.
     */
    public static Object getServicePort(Class pServiceClass, String sWSDLPath, String sServiceName, String sServicePortName, String sTargetNamespace) throws MalformedURLException, IllegalArgumentException, WebServiceException {

    	URL pWSDLLocation = null;
    	QName pServiceQName = null;
    	QName pServicePortQName = null;
    	Service pService = null;
    	Object pPort = null;
		
		pWSDLLocation = getWSDLLocation(sWSDLPath);
		pServiceQName = getQName(sTargetNamespace, sServiceName);
		pServicePortQName = getQName(sTargetNamespace, sServicePortName);
		pService = getService(pWSDLLocation, pServiceQName);
        pPort = pService.getPort(pServicePortQName, pServiceClass);
		
		return pPort;
    }
	
	private Class serviceClass;
	private String serviceName;
	private String servicePortName;
	private String targetNamespace;
	private String wsdlPath;
	private SSLContext sslContext;
	private SecureRandom secureRandom;
	/**
	 * Null until initializeServicePort succeeds; getServicePort() returns this cached port.
	 */
	private Object servicePort;
	
	/**
	 * Argument order differs from the static getServicePort: here the service name comes before
	 * the namespace, and the WSDL path before the port name.
	 */
	public WebserviceClientUtils(Class pServiceClass, String sServiceName, String sTargetNamespace, String sWSDLPath, String sServicePortName) {
		
		this.setSecureRandom(WebserviceClientUtils.createSecureRandom());
		
		this.setServiceClass(pServiceClass);
		this.setServiceName(sServiceName);
		this.setTargetNamespace(sTargetNamespace);
		this.setWSDLPath(sWSDLPath);
		this.setServicePortName(sServicePortName);
	}
	
	/**
	 * The socket factory becomes the JVM-wide default for HttpsURLConnection, so it applies to
	 * every HTTPS connection opened afterwards in the process.
	 */
	public void setSSLContext(SSLContext pSSLContext) throws IllegalArgumentException {
		
		this.sslContext = pSSLContext;
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	}
	
    public void setSSLContext(String sKeystoreFile, String sKeystorePassword, String sTruststoreFile, String sTruststorePassword) throws GeneralSecurityException, IOException, IllegalArgumentException {
    	
    	this.setSSLContext(WebserviceClientUtils.generateSSLContext(sKeystoreFile, sKeystorePassword, sTruststoreFile, sTruststorePassword, this.getSecureRandom()));
    }
    
    public void setSSLContext(String sKeystoreFile, String sKeystorePassword) throws GeneralSecurityException, IOException, IllegalArgumentException {
    	
    	this.setSSLContext(WebserviceClientUtils.generateSSLContext(sKeystoreFile, sKeystorePassword, this.getSecureRandom()));
    }
	
	public SSLContext getSSLContext() {
		return this.sslContext;
	}

	/**
	 * Builds a new port on every call without touching the cached one.
	 */
	protected Object getPort(Class pServiceClass) throws MalformedURLException, IllegalArgumentException, WebServiceException {
		return getServicePort(pServiceClass, this.getWSDLPath(), this.getServiceName(), this.getServicePortName(), this.getTargetNamespace());
	}
	
	/**
	 * Checks only for non-null values; a WSDL path that does not parse still passes here and fails
	 * later in initializeServicePort.
	 */
	public boolean isCallable() {
		
		boolean bResult = true;
		
		bResult = bResult && this.getWSDLPath() != null;
		bResult = bResult && this.getServiceName() != null;
		bResult = bResult && this.getTargetNamespace() != null;
		bResult = bResult && this.getServicePortName() != null;
		
		return bResult;
	}
	
	public PackageInfo getServiceImplPackageInfo() {
		return this.getPackageInfo(this.getServiceClass());
	}
	
	/**
	 * Replaces any earlier port; if creation throws, the field keeps its previous value.
	 */
	public void initializeServicePort()  throws MalformedURLException, IllegalArgumentException, WebServiceException {
		this.servicePort = this.getPort(this.getServiceClass());
	}
	
	public boolean isServicePortInitialized() {
		return this.servicePort != null;
	}
	
	/**
	 * Returns null until initializeServicePort has succeeded.
	 */
	public Object getServicePort() {
		
		Object pResult = null;
		
		if (this.isServicePortInitialized()) {
			pResult = this.servicePort;
		}
		
		return pResult;
	}
	
	/**
	 * Gives the same result as getServiceImplPackageInfo, both built from the configured service
	 * class.
	 */
	public PackageInfo getPackageInfo() {
		return this.getPackageInfo(this.getServiceClass());
	}
	
	public PackageInfo getPackageInfo(Class pServiceClass) {
		
		PackageInfo pResult = null;
		
		pResult = new PackageInfo();
		pResult.setManifestClass(pServiceClass);
		
		return pResult;
	}

	public Class getServiceClass() {
		return serviceClass;
	}

	public void setServiceClass(Class serviceClass) {
		this.serviceClass = serviceClass;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServicePortName() {
		return servicePortName;
	}

	public void setServicePortName(String servicePortName) {
		this.servicePortName = servicePortName;
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public void setTargetNamespace(String targetNamespace) {
		this.targetNamespace = targetNamespace;
	}
	
	public String getWSDLPath() {
		return wsdlPath;
	}

	public void setWSDLPath(String wsdlPath) {
		this.wsdlPath = wsdlPath;
	}

	public SecureRandom getSecureRandom() {
		return secureRandom;
	}

	public void setSecureRandom(SecureRandom secureRandom) {
		this.secureRandom = secureRandom;
	}
	
}
