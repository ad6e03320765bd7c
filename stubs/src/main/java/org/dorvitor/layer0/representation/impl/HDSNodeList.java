// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;

public class HDSNodeList implements IHDSNodeList
{
	private final List<IHDSNode> mNodes;

	public HDSNodeList(List<? extends IHDSNode> aNodes)
	{
		mNodes = new ArrayList<IHDSNode>(aNodes);
	}

	public int size()
	{
		return mNodes.size();
	}

	public IHDSNode get(int aIndex)
	{
		return mNodes.get(aIndex);
	}

	public Iterator<IHDSNode> iterator()
	{
		return mNodes.iterator();
	}

	public IHDSNodeList filter(Predicate<IHDSNode> aPredicate)
	{
		List<IHDSNode> result = new ArrayList<IHDSNode>();
		for (IHDSNode n : mNodes)
		{
			if (aPredicate.test(n))
			{
				result.add(n);
			}
		}
		return new HDSNodeList(result);
	}

	public IHDSNode getFirstNode()
	{
		return mNodes.isEmpty() ? null : mNodes.get(0);
	}

	public Object getFirstValue(String aPath)
	{
		for (IHDSNode n : mNodes)
		{
			Object v = n.getFirstValue(aPath);
			if (v != null)
			{
				return v;
			}
		}
		return null;
	}
}
