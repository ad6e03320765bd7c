// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.container.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.urii.IMetaRepresentation;

/** a snapshot of what is deployed, with every module, space and element under its hash */
public class DeployedModules implements IRepDeployedModules
{
	private final List<Module> mModules;
	private final Map<String, Object> mComponents = new LinkedHashMap<String, Object>();
	private final Map<String, IMetaRepresentation> mMetas = new LinkedHashMap<String, IMetaRepresentation>();
	private final Map<Object, String> mHashes = new IdentityHashMap<Object, String>();
	/** logical hashes of the elements that spaces hold themselves, by identifier */
	private final Map<String, String> mOwnElements = new LinkedHashMap<String, String>();

	public DeployedModules(List<Module> aModules)
	{
		mModules = aModules;
		for (Module m : aModules)
		{
			put(m.mHash, m, m);
			for (Space s : m.mSpaces)
			{
				put(s.mHash, s, s);
				for (Physical p : s.mPhysicals)
				{
					put(s.mHash + "/" + p.mId, p.mEndpoint, p.mEndpoint instanceof Representation ? (Representation)p.mEndpoint : p);
				}
				for (Prototype p : s.mPrototypes)
				{
					put(s.mHash + "/" + p.mId, p, p);
				}
			}
		}
		for (Module m : aModules)
		{
			for (Space s : m.mSpaces)
			{
				for (Element e : s.mElements)
				{
					for (String id : identifiers(e))
					{
						Element origin = origin(s, id, new HashSet<Space>());
						put(s.mHash + "/" + id, e.mPhysical.mEndpoint, origin);
						if (e.getDelegated() == null)
						{
							mOwnElements.putIfAbsent(id, s.mHash + "/" + id);
						}
					}
				}
			}
		}
	}

	private static List<String> identifiers(Element aElement)
	{
		List<String> ids = new ArrayList<String>();
		Space delegated = aElement.getDelegated();
		if (delegated == null)
		{
			ids.add(aElement.mIdentifier);
		}
		else
		{
			org.dorvitor.layer0.meta.ISpaceElements se = delegated.getElements();
			for (int i = 0; i < se.size(); i++)
			{
				ids.add(se.getIdentifier(i).toString());
			}
		}
		return ids;
	}

	/** the element that holds the identifier, following delegations from aSpace */
	public static Element origin(Space aSpace, String aId, Set<Space> aSeen)
	{
		if (!aSeen.add(aSpace))
		{
			return null;
		}
		for (Element e : aSpace.mElements)
		{
			Space d = e.getDelegated();
			Element found = d == null ? (aId.equals(e.mIdentifier) ? e : null) : origin(d, aId, aSeen);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private void put(String aHash, Object aComponent, IMetaRepresentation aMeta)
	{
		if (!mMetas.containsKey(aHash))
		{
			mComponents.put(aHash, aComponent);
			mMetas.put(aHash, aMeta);
		}
		if (!mHashes.containsKey(aComponent))
		{
			mHashes.put(aComponent, aHash);
		}
	}

	public List<Module> getModules()
	{
		return mModules;
	}

	/** every element of every deployed space */
	public List<Element> getElements()
	{
		List<Element> result = new ArrayList<Element>();
		for (Module m : mModules)
		{
			for (Space s : m.mSpaces)
			{
				result.addAll(s.mElements);
			}
		}
		return result;
	}

	public IHDSNode getHierarchy()
	{
		HDSBuilder b = new HDSBuilder();
		b.pushNode("modules");
		for (Module m : mModules)
		{
			b.pushNode("module");
			b.addNode("hash", m.mHash);
			b.addNode("id", m.mId);
			b.addNode("version", m.mVersion);
			b.addNode("name", m.mName);
			addSpaces(b, m, null);
			b.popNode();
		}
		return b.getRoot();
	}

	private void addSpaces(HDSBuilder aBuilder, Module aModule, Space aParent)
	{
		boolean any = false;
		for (Space s : aModule.mSpaces)
		{
			if (s.mParent == aParent)
			{
				if (!any)
				{
					aBuilder.pushNode("spaces");
					any = true;
				}
				aBuilder.pushNode("space");
				aBuilder.addNode("hash", s.mHash);
				aBuilder.addNode("id", s.mId);
				aBuilder.addNode("version", aModule.mVersion);
				aBuilder.addNode("public", s.mPublic);
				aBuilder.addNode("name", s.mName);
				addSpaces(aBuilder, aModule, s);
				aBuilder.popNode();
			}
		}
		if (any)
		{
			aBuilder.popNode();
		}
	}

	public IMetaRepresentation metadataForHash(String aHash)
	{
		return mMetas.get(aHash);
	}

	public Object componentForHash(String aHash)
	{
		return mComponents.get(aHash);
	}

	public String hashForComponent(Object aComponent)
	{
		return mHashes.get(aComponent);
	}

	public String hashForSpaceElement(String aIdentifier)
	{
		return mOwnElements.get(aIdentifier);
	}

	public String hashForClass(Class<?> aClass)
	{
		for (Module m : mModules)
		{
			for (Space s : m.mSpaces)
			{
				for (Representation r : s.mRepresentations)
				{
					if (r.mClass == aClass)
					{
						return s.mHash + "/" + r.mId;
					}
				}
			}
		}
		return null;
	}
}
