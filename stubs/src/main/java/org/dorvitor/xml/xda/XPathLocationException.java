// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.xml.xda;

public class XPathLocationException extends Exception
{
	public XPathLocationException(String aMessage)
	{
		super(aMessage);
	}
}
