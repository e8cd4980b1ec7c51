// Stand-in for the ksoap2 library's SoapSerializationEnvelope: writes the SOAP 1.1
// request for the SoapObject in bodyOut and keeps the text of the answer's *Result element.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SoapSerializationEnvelope
{
	public static final int VER11 = 110;

	private static final String ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyOut;
	// Kept because the app sets it; the body is always written the way .NET services expect
	// (parameters in the method's namespace).
	public boolean dotNet;

	private Object response;

	// Only SOAP 1.1 is spoken, so the version is not kept.
	public SoapSerializationEnvelope(int version)
	{
	}

	public void setOutputSoapObject(SoapObject soapObject)
	{
		bodyOut = soapObject;
	}

	/** The text of the Result element of the last answer (a String), or null if there was none. */
	public Object getResponse()
	{
		// ksoap2 gives a SoapPrimitive for a simple answer, whose toString() is this same text;
		// this stub gives the String itself.
		return response;
	}

	/** Used by HttpTransportSE: the request envelope for bodyOut. */
	public String writeRequest()
	{
		if (!(bodyOut instanceof SoapObject))
		{
			throw new IllegalStateException("bodyOut is not a SoapObject");
		}
		SoapObject method = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(ENV_NS).append("\"><soap:Body>");
		xml.append('<').append(method.getName());
		xml.append(" xmlns=\"").append(escape(method.getNamespace())).append("\">");
		for (int i = 0; i < method.getPropertyCount(); i++)
		{
			String name = method.getPropertyName(i);
			Object value = method.getPropertyValue(i);
			xml.append('<').append(name).append('>');
			if (value != null)
			{
				xml.append(escape(value.toString()));
			}
			xml.append("</").append(name).append('>');
		}
		xml.append("</").append(method.getName()).append('>');
		xml.append("</soap:Body></soap:Envelope>");
		return xml.toString();
	}

	/**
	 * Used by HttpTransportSE: reads an answer envelope and keeps the text of the first
	 * element named *Result inside the body's response element. A soap Fault throws an
	 * IOException carrying the fault string; XML that can't be parsed throws SAXException.
	 */
	public void readResponse(InputStream in) throws IOException, SAXException
	{
		response = null;
		Document document;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException e)
		{
			throw new IOException(e);
		}

		Element body = firstChild(document.getDocumentElement(), "Body");
		if (body == null)
		{
			throw new SAXException("no soap Body in the answer");
		}
		Element fault = firstChild(body, "Fault");
		if (fault != null)
		{
			Element faultString = firstChild(fault, "faultstring");
			// ksoap2 reports a fault as SoapFault, an IOException subclass; this stub throws a
			// plain IOException carrying only the fault string.
			throw new IOException(faultString != null ? faultString.getTextContent() : "soap Fault");
		}
		Element methodResponse = firstChild(body, null);
		if (methodResponse == null)
		{
			return;
		}
		NodeList descendants = methodResponse.getElementsByTagName("*");
		for (int i = 0; i < descendants.getLength(); i++)
		{
			Node node = descendants.item(i);
			if (localName(node).endsWith("Result"))
			{
				response = node.getTextContent();
				return;
			}
		}
	}

	/** The first child element with the given local name, or the first child element if name is null. */
	private static Element firstChild(Element parent, String name)
	{
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(child))))
			{
				return (Element) child;
			}
		}
		return null;
	}

	private static String localName(Node node)
	{
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	private static String escape(String text)
	{
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&':
					out.append("&amp;");
					break;
				case '<':
					out.append("&lt;");
					break;
				case '>':
					out.append("&gt;");
					break;
				case '"':
					out.append("&quot;");
					break;
				default:
					out.append(c);
			}
		}
		return out.toString();
	}
}
