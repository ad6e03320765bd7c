// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.xml.xda;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** XPath access to a DOM document */
public class DOMXDA implements IXDAReadOnly
{
	private final Document mDocument;

	public DOMXDA(Document aDocument, boolean aCopy)
	{
		mDocument = aCopy ? (Document)aDocument.cloneNode(true) : aDocument;
	}

	public Document getDocument()
	{
		return mDocument;
	}

	public String getText(String aXPath, boolean aTrim) throws XPathLocationException
	{
		return text(mDocument, aXPath, aTrim);
	}

	static String text(Node aContext, String aXPath, boolean aTrim) throws XPathLocationException
	{
		Node n = nodes(aContext, aXPath).item(0);
		if (n == null)
		{
			throw new XPathLocationException("no node at " + aXPath);
		}
		return aTrim ? n.getTextContent().trim() : n.getTextContent();
	}

	static NodeList nodes(Node aContext, String aXPath) throws XPathLocationException
	{
		try
		{
			XPath xp = XPathFactory.newInstance().newXPath();
			return (NodeList)xp.evaluate(aXPath, aContext, XPathConstants.NODESET);
		}
		catch (Exception e)
		{
			throw new XPathLocationException(aXPath + ": " + e.getMessage());
		}
	}

	/** renames the element at the path and its descendants into the given namespace ("" for none) */
	public void removeNS(String aXPath, String aNamespace) throws XPathLocationException
	{
		NodeList list = nodes(mDocument, aXPath);
		if (list.getLength() == 0 && mDocument.getDocumentElement() != null)
		{
			list = nodes(mDocument, "/*");
		}
		for (int i = 0; i < list.getLength(); i++)
		{
			rename(list.item(i), aNamespace.isEmpty() ? null : aNamespace);
		}
	}

	private void rename(Node aNode, String aNamespace)
	{
		if (aNode.getNodeType() != Node.ELEMENT_NODE)
		{
			return;
		}
		Node renamed = mDocument.renameNode(aNode, aNamespace, ((Element)aNode).getLocalName() != null ? ((Element)aNode).getLocalName() : aNode.getNodeName());
		for (Node c = renamed.getFirstChild(); c != null; c = c.getNextSibling())
		{
			rename(c, aNamespace);
		}
	}

	public IXDAIterator iterator(String aXPath) throws XPathLocationException
	{
		final NodeList list = nodes(mDocument, aXPath);
		return new IXDAIterator()
		{
			private int mIndex = -1;

			public boolean hasNext()
			{
				return mIndex + 1 < list.getLength();
			}

			public void next()
			{
				mIndex++;
			}

			public String getText(String aPath, boolean aTrim) throws XPathLocationException
			{
				return text(list.item(mIndex), aPath, aTrim);
			}

			public void setText(String aPath, String aText) throws XPathLocationException
			{
				Node n = nodes(list.item(mIndex), aPath).item(0);
				if (n == null)
				{
					throw new XPathLocationException("no node at " + aPath);
				}
				n.setTextContent(aText);
			}
		};
	}
}
