// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.representation.impl;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dorvitor.layer0.representation.IHDSNode;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** converts between HDS and DOM: names starting with "@" are attributes */
public class HDSFactory
{
	/** aNode's children become the document's content (a root node has one child) */
	public static Document toDOM(IHDSNode aNode, boolean aUnused)
	{
		try
		{
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			if (aNode.getName() == null)
			{
				// several top-level nodes go under one "hds" element
				Node parent = d;
				if (aNode.getChildren().length > 1)
				{
					parent = d.appendChild(d.createElement("hds"));
				}
				for (IHDSNode child : aNode.getChildren())
				{
					append(d, parent, child);
				}
			}
			else
			{
				append(d, d, aNode);
			}
			return d;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void append(Document aDoc, Node aParent, IHDSNode aNode)
	{
		String name = aNode.getName();
		if (name.startsWith("@"))
		{
			((Element)aParent).setAttribute(name.substring(1), aNode.getValue() == null ? "" : aNode.getValue().toString());
			return;
		}
		Element e = aDoc.createElement(name);
		aParent.appendChild(e);
		Object value = aNode.getValue();
		if (value instanceof Node)
		{
			Node n = value instanceof Document ? ((Document)value).getDocumentElement() : (Node)value;
			e.appendChild(aDoc.importNode(n, true));
		}
		else if (value instanceof IHDSNode)
		{
			for (IHDSNode child : ((IHDSNode)value).getChildren())
			{
				append(aDoc, e, child);
			}
		}
		else if (value != null)
		{
			e.appendChild(aDoc.createTextNode(value.toString()));
		}
		for (IHDSNode child : aNode.getChildren())
		{
			append(aDoc, e, child);
		}
	}

	/** the tree of a DOM document under an unnamed root; text-only elements become values */
	public static IHDSNode fromDOM(Document aDoc)
	{
		HDSNodeImpl root = new HDSNodeImpl(null, null);
		if (aDoc.getDocumentElement() != null)
		{
			fromElement(root, aDoc.getDocumentElement());
		}
		return root;
	}

	private static void fromElement(HDSNodeImpl aParent, Element aElement)
	{
		boolean hasElements = false;
		StringBuilder text = new StringBuilder();
		for (Node n = aElement.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				hasElements = true;
			}
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				text.append(n.getNodeValue());
			}
		}
		String value = text.toString();
		HDSNodeImpl node = aParent.add(aElement.getTagName(), hasElements && value.trim().isEmpty() ? null : value);
		NamedNodeMap attrs = aElement.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr a = (Attr)attrs.item(i);
			if (!a.getName().startsWith("xmlns"))
			{
				node.add("@" + a.getName(), a.getValue());
			}
		}
		for (Node n = aElement.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				fromElement(node, (Element)n);
			}
		}
	}

	public static String toXML(IHDSNode aNode)
	{
		return serialize(toDOM(aNode, true));
	}

	public static String serialize(Node aNode)
	{
		try
		{
			StringWriter w = new StringWriter();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(aNode), new StreamResult(w));
			return w.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
