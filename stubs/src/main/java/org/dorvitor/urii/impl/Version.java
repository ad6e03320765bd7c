// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.urii.impl;

public class Version
{
	private final String mVersion;

	public Version(String aVersion)
	{
		mVersion = aVersion.trim();
	}

	public boolean equals(Object aOther)
	{
		return aOther instanceof Version && mVersion.equals(aOther.toString());
	}

	public int hashCode()
	{
		return mVersion.hashCode();
	}

	public String toString()
	{
		return mVersion;
	}
}
