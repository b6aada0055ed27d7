/*
 * Abstract base for connection protocols, each with a socket timeout, a socket buffer size and an
 * online host and port. A static registry holds one JxHttpsProtocol at index 0 with id 0, and
 * getProtocols hands out that same array, so settings changed anywhere apply to that shared
 * instance. serializeAll writes one Protocol element per registry entry, and unserializeAll maps
 * each element's Id back to the registered instance and loads its settings into it.
 */
package com.obmevel.net;

import com.obmevel.net.https.JxHttpsProtocol;
import com.obmevel.util.StringUtils;
import com.obmevel.util.xml.XMLSerializable;
import com.obmevel.util.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class JxProtocol implements XMLSerializable
{
  public static final int DEFAULT_TIMEOUT = 1000*2*60; // 2 minutes

  public static final int PROTOCOL_HTTPS = 0;
  public static final int DEFAULT_ONLINE_PORT_NUM = 443;
  public static final String DEFAULT_ONLINE_HOST = "gateway.service.example";

  private static JxProtocol[] protocols = new JxProtocol[1];

  /**
   * Filling the registry when the class loads means every static lookup sees it; the id is set to
   * match the array index, so the Id written by serialize finds the same instance again.
   */
  static
  {
    protocols[0] = new JxHttpsProtocol();
    protocols[0].setId(PROTOCOL_HTTPS);
  }

  public static JxProtocol getProtocol(int id)
  {
    // The registry has one slot, so any id other than 0 yields null rather than an out-of-range
    // index.
    if (id < 0 || id > 0)
    {
      return null;
    }
    return protocols[id];
  }

  public static JxProtocol[] getProtocols()
  {
    return protocols;
  }

  private int id = 0;
  private int socketTimeout = DEFAULT_TIMEOUT;
  /**
   * Fixed at 64 KiB; it has no setter and is neither written nor read as XML.
   */
  private int socketBufferSize = 64*1024;

  private String onlineHost = DEFAULT_ONLINE_HOST;
  private int onlinePort = DEFAULT_ONLINE_PORT_NUM;


  public JxProtocol()
  {
  }

  public int getId()
  {
    return this.id;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  public void setSocketTimeout(int timeout)
  {
    this.socketTimeout = timeout;
  }

  public int getSocketTimeout()
  {
    return this.socketTimeout;
  }

  public int getSocketBufferSize()
  {
    return this.socketBufferSize;
  }

  public abstract String getLabel();


  public String toString()
  {
    return this.getLabel();
  }


  public void setOnlineHost(String host)
  {
    this.onlineHost = host;
  }

  public String getOnlineHost()
  {
    return this.onlineHost;
  }

  public void setOnlinePort(int port)
  {
    this.onlinePort = port;
  }

  public int getOnlinePort()
  {
    return this.onlinePort;
  }

  public static final String XML_TAG_ROOT = "Protocol";
  private static final String XML_ATTR_TIMEOUT = "Timeout";
  public static final String XML_ATTR_ONLINE_HOST = "OnlineHost";
  public static final String XML_ATTR_ONLINE_PORT = "OnlinePort";

  public String getRootNodeName()
  {
    return XML_TAG_ROOT;
  }

  public void serialize(Document doc, Element root)
  {
    XMLUtils.setIntAttribute(root, "Id", this.getId());
    XMLUtils.setIntAttribute(root, XML_ATTR_TIMEOUT, this.getSocketTimeout());
    // A null host is written as the default, so serialized output always carries a host value.
    root.setAttribute(XML_ATTR_ONLINE_HOST, (this.getOnlineHost()!=null?this.getOnlineHost():DEFAULT_ONLINE_HOST));
    XMLUtils.setIntAttribute(root, XML_ATTR_ONLINE_PORT, this.getOnlinePort());
  }

  public void unserialize(Document doc, Element root)
  {
    // Id is not read here; which instance is updated was already chosen by unserializeAll from the
    // registry.
    String host = StringUtils.getString(root.getAttribute(XML_ATTR_ONLINE_HOST));
    this.setOnlineHost(host != null ? host : DEFAULT_ONLINE_HOST);
    // The port falls back to the 443 default, while the timeout falls back to its current value,
    // so a missing timeout keeps an earlier setting instead of resetting it.
    this.setOnlinePort(XMLUtils.getIntAttribute(root, XML_ATTR_ONLINE_PORT, DEFAULT_ONLINE_PORT_NUM));
    this.setSocketTimeout(XMLUtils.getIntAttribute(root, XML_ATTR_TIMEOUT, this.getSocketTimeout()));
  }

  public static void serializeAll(Document doc, Element parent)
  {
    JxProtocol[] all = JxProtocol.getProtocols();

    for (int i=0; i<all.length; i++)
    {
      JxProtocol protocol = all[i];
      Element node = doc.createElement(XML_TAG_ROOT);
      protocol.serialize(doc, node);
      parent.appendChild(node);
    }
  }

  public static void unserializeAll(Document doc, Element parent)
  {
    // getElementsByTagName returns matching elements at any depth below parent, in document order,
    // not only direct children.
    NodeList nodeList = parent.getElementsByTagName(XML_TAG_ROOT);

    if (nodeList != null)
    {
      for (int i=0; i<nodeList.getLength(); i++)
      {
        Element node = (Element)nodeList.item(i);
        // A missing Id reads as -1, which getProtocol maps to null, so that element is skipped;
        // two elements with Id 0 load one after the other into the same instance, and the later
        // one's values remain.
        JxProtocol protocol = JxProtocol.getProtocol(XMLUtils.getIntAttribute(node, "Id", -1));
        if (protocol != null)
        {
          protocol.unserialize(doc, node);
        }
      }
    }
  }
}
