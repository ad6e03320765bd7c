// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.container.impl;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.urii.ISpaceWithIdentity;

/** a deployed module definition */
public class Module extends Meta implements IModule, IModuleMeta
{
	public String mId;
	public String mVersion;
	public URI mSource;
	public ClassLoader mLoader;
	public String mHash;
	public final List<Space> mSpaces = new ArrayList<Space>();
	/** the documentation entries it declares: /docs/entry */
	public IHDSNode mDocs;

	public ISpaceWithIdentity[] getPublicSpaces()
	{
		List<Space> result = new ArrayList<Space>();
		for (Space s : mSpaces)
		{
			if (s.mPublic)
			{
				result.add(s);
			}
		}
		return result.toArray(new ISpaceWithIdentity[0]);
	}

	public URI getSource()
	{
		return mSource;
	}

	public void addFields(HDSBuilder aBuilder)
	{
		aBuilder.addNode("id", mId);
		aBuilder.addNode("version", mVersion);
		aBuilder.addNode("source", mSource);
	}

	public String toString()
	{
		return mId + " " + mVersion;
	}
}
