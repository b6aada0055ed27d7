/*
 * Contract for objects that write themselves into a DOM element and read themselves back, with
 * getRootNodeName naming their element, plus attribute names shared by these documents.
 */
package com.obmevel.util.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface XMLSerializable
{
	public static final String XML_ATTR_DESCRIPTION = "Description";
	public static final String XML_ATTR_NAME = "Name";
	public static final String XML_ATTR_LOGIN = "Login";
	public static final String XML_ATTR_PASSWORD = "Password";
	public static final String XML_ATTR_TYPE = "Type";
	public static final String XML_ATTR_ID = "Id";
	

  public void serialize(Document doc, Element parent);
  public void unserialize(Document doc, Element parent);
  public String getRootNodeName();
}
