// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.xml.xda;

public interface IXDAIterator extends IXDAReadOnly
{
	boolean hasNext();

	void next();

	void setText(String aXPath, String aText) throws XPathLocationException;
}
