// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.container.impl;

import org.dorvitor.urii.IEndpoint;

/** the endpoint that stands for an import of a space */
public class ImportEndpoint implements IEndpoint
{
	private final String mSpaceId;

	public ImportEndpoint(String aSpaceId)
	{
		mSpaceId = aSpaceId;
	}

	public String toString()
	{
		return "import " + mSpaceId;
	}
}
