/*
 * Static helpers for DOM documents: creating, parsing and writing them, reading and writing typed
 * attributes, and selecting nodes by XPath. Creation and parsing share one DocumentBuilder built
 * once in the static initializer, so both depend on that setup having succeeded. Typed getters
 * convert attribute text and fall back to a caller default when the text is empty or cannot be
 * parsed. The XPath helpers evaluate expressions through Xalan relative to a given element.
 */
package com.obmevel.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLUtils 
{
	private static DocumentBuilder documentBuilder = null;

	
	static
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A feature the parser rejects raises ParserConfigurationException, which is ignored;
			// any features after the rejected one are not set, but the builder is still created.
			try
			{
				// keep external entities and DTDs from being loaded while parsing
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch(ParserConfigurationException ignore)
			{
			}
			documentBuilder = factory.newDocumentBuilder();
		}
		catch(ParserConfigurationException e)
		{
			// Only the stack trace is printed and documentBuilder stays null, so createDocument
			// and loadDocument would then throw NullPointerException.
			e.printStackTrace();
		}
	}

	public static Document createDocument()
	{
		Document returnValue = null;

		returnValue = documentBuilder.newDocument();

		return returnValue;
	}

	public static Document loadDocument(InputStream inputStream) throws IOException
	{
		Document returnValue = null;

		try
		{
			returnValue = documentBuilder.parse(inputStream);
		}
		catch(SAXException e)
		{
			// Parse errors reach the caller as IOException carrying the parser's message.
			throw new IOException(e.getMessage());
		}

		return returnValue;
	}

	public static void saveDocument(Document document, OutputStream outputStream) throws IOException
	{
		DOMSource source = null;
		StreamResult result = null;

		// Only the root element is handed to an identity transformer, so document-level nodes
		// outside it, such as a comment before the root, are not written.
		source = new DOMSource(document.getDocumentElement());
		result = new StreamResult(outputStream);

		try
		{
			TransformerFactory.newInstance().newTransformer().transform(source, result);
		}
		catch(TransformerConfigurationException e)
		{
			throw new IOException(e.getMessage(), e);
		}
		catch(TransformerException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	public static Element getSingleChild(Element parent, String name)
	{
		Element returnValue = null;
		NodeList nodeList = null;

		// getElementsByTagName searches all descendants in document order, not just direct
		// children, so the first match may be nested deeper.
		nodeList = parent.getElementsByTagName(name);
		if(nodeList != null && nodeList.getLength() > 0)
			returnValue = (Element)nodeList.item(0);
		
		return returnValue;
	}

	public static void setBooleanAttribute(Element element, String attribute, boolean value)
	{
		element.setAttribute(attribute, value + "");
	}

	public static boolean getBooleanAttribute(Element element, String attribute)
	{
		// A missing attribute reads as the empty string, and Boolean.valueOf yields true only for
		// "true" in any letter case, so absence gives false.
		return Boolean.valueOf(element.getAttribute(attribute)).booleanValue();
	}

	public static boolean getBooleanAttribute(Element element, String attribute, boolean defaultValue)
	{
		boolean returnValue = defaultValue;
		String attributeValue = null;

		attributeValue = element.getAttribute(attribute);
		// Only empty or missing text keeps the default; any other text except "true" gives false,
		// e.g. "yes" with a default of true returns false.
		if(attributeValue != null && attributeValue.length() > 0)
			returnValue = Boolean.valueOf(attributeValue).booleanValue();

		return returnValue;
	}

	public static void setIntAttribute(Element element, String attribute, int value)
	{
		element.setAttribute(attribute, Integer.toString(value));
	}

	public static int getIntAttribute(Element element, String attribute, int defaultValue)
	{
		int returnValue = defaultValue;
		String attributeValue = null;

		attributeValue = element.getAttribute(attribute);
		if(attributeValue != null && attributeValue.length() > 0)
		{
			try
			{
				// Text such as "12a" throws NumberFormatException, and the default is returned.
				returnValue = Integer.valueOf(attributeValue).intValue();
			}
			catch(NumberFormatException ignore)
			{
			}
		}

		return returnValue;
	}

	public static void setLongAttribute(Element element, String attribute, long value)
	{
		element.setAttribute(attribute, Long.toString(value));
	}

	public static long getLongAttribute(Element element, String attribute, long defaultValue)
	{
		long returnValue = defaultValue;

		try
		{
			// With no empty-text check, a missing attribute reaches Long.valueOf as "" and its
			// NumberFormatException yields the default.
			returnValue = Long.valueOf(element.getAttribute(attribute)).longValue();
		}
		catch(NumberFormatException ignore)
		{
		}

		return returnValue;
	}
	
	public static Node selectSingleNodeByXPath(Element target, String xpath)
	{
		Node returnValue = null;
		NodeList nodes = null;
		
		// Returns the first selected node, or null when nothing matches or evaluation failed.
		nodes = selectNodesByXPath(target, xpath);
		if(nodes != null && nodes.getLength() > 0)
			returnValue = nodes.item(0);
		
		return returnValue;
	}

	public static NodeList selectNodesByXPath(Element target, String xpath)
	{
		NodeList returnValue = null;
		PrefixResolver prefixResolver = null;
		PrefixResolverDefault assignPrefixResolver = null;
		XPathContext executionContext = null;
		
		prefixResolver = null;
		// Namespace prefixes in the expression are resolved at execution from the declarations in
		// scope at target; compilation receives no resolver.
		assignPrefixResolver = new PrefixResolverDefault(target);
		executionContext = new XPathContext();
		try
		{
			returnValue = new XPath(xpath, null, prefixResolver, XPath.SELECT).
					execute(executionContext, target, assignPrefixResolver).nodelist();
		}
		catch(TransformerException e)
		{
			// Compilation or evaluation errors are printed, and null is returned.
			e.printStackTrace();
		}
		
		return returnValue;
	}
}
