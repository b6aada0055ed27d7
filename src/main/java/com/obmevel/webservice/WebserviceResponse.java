/*
 * Plain holder for a status string, a message, an XML properties string and an arbitrary payload
 * object.
 */
package com.obmevel.webservice;

public class WebserviceResponse {
	
	public static final String STATUS_OK = "OK";
	public static final String STATUS_NOK = "NOK";
	public static final String STATUS_NOT_INITIALIZED = "NotInitialized";

	/**
	 * Starts as STATUS_NOT_INITIALIZED; setStatus accepts any string, not only the three
	 * constants.
	 */
	private String status = STATUS_NOT_INITIALIZED;
	private String xmlProperties = null;
	private String message = null;
	private Object object = null;
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getXMLProperties() {
		return xmlProperties;
	}
	
	public void setXMLProperties(String xmlProperties) {
		this.xmlProperties = xmlProperties;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public Object getObject() {
		return object;
	}
	
	public void setObject(Object object) {
		this.object = object;
	}

}
