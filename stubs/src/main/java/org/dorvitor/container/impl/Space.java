// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.container.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.urii.impl.Version;

/** a space: its elements in order, its prototypes and representations */
public class Space extends Meta implements ISpaceWithIdentity, ISpaceMeta
{
	public String mId;
	public boolean mPublic;
	public Module mModule;
	/** the space this one is nested in (an overlay's or a private one), or null */
	public Space mParent;
	public String mHash;
	public final List<Element> mElements = new ArrayList<Element>();
	public final List<Physical> mPhysicals = new ArrayList<Physical>();
	public final List<Prototype> mPrototypes = new ArrayList<Prototype>();
	public final List<Representation> mRepresentations = new ArrayList<Representation>();

	public ClassLoader getClassLoader()
	{
		return mModule == null ? getClass().getClassLoader() : mModule.mLoader;
	}

	public IIdentifier getIdentifier()
	{
		return new SimpleIdentifierImpl(mId);
	}

	public Version getVersion()
	{
		return new Version(mModule == null ? "0.0.0" : mModule.mVersion);
	}

	public ISpaceElements getElements()
	{
		final List<Object[]> entries = new ArrayList<Object[]>();
		collect(entries, new HashSet<Space>());
		return new ISpaceElements()
		{
			public int size()
			{
				return entries.size();
			}

			public IIdentifier getIdentifier(int aIndex)
			{
				return (IIdentifier)entries.get(aIndex)[0];
			}

			public IEndpoint getPhysicalEndpoint(int aIndex)
			{
				return (IEndpoint)entries.get(aIndex)[1];
			}

			public ISpace getDelegatedSpace(int aIndex)
			{
				return (ISpace)entries.get(aIndex)[2];
			}
		};
	}

	/** own elements, then those of delegated spaces, each with this space's delegating endpoint */
	private void collect(List<Object[]> aEntries, Set<Space> aSeen)
	{
		aSeen.add(this);
		for (Element e : mElements)
		{
			Space delegated = e.getDelegated();
			if (delegated == null)
			{
				aEntries.add(new Object[] { new SimpleIdentifierImpl(e.mIdentifier), e.mPhysical.mEndpoint, null });
			}
			else if (!aSeen.contains(delegated))
			{
				List<Object[]> inner = new ArrayList<Object[]>();
				delegated.collect(inner, aSeen);
				for (Object[] i : inner)
				{
					aEntries.add(new Object[] { i[0], e.mPhysical.mEndpoint, delegated });
				}
			}
		}
	}

	public void addFields(HDSBuilder aBuilder)
	{
		aBuilder.addNode("id", mId);
		aBuilder.addNode("public", mPublic);
	}

	public String toString()
	{
		return mId;
	}
}
