// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.urii;

import org.dorvitor.urii.IIdentifier;

public class SimpleIdentifierImpl implements IIdentifier
{
	private final String mId;

	public SimpleIdentifierImpl(String aId)
	{
		mId = aId;
	}

	public boolean equals(Object aOther)
	{
		return aOther instanceof IIdentifier && mId.equals(aOther.toString());
	}

	public int hashCode()
	{
		return mId.hashCode();
	}

	public String toString()
	{
		return mId;
	}
}
