// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.xml.util;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLUtils
{
	public static Document parse(Reader aReader) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new InputSource(aReader));
	}
}
