// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.xml.xda;

public interface IXDAReadOnly
{
	/** the text of the node at the XPath; fails when there is none */
	String getText(String aXPath, boolean aTrim) throws XPathLocationException;
}
