// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.representation.IHDSInversion;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;

/** a mutable tree node; the root has no name */
public class HDSNodeImpl implements IHDSNode, IHDSInversion
{
	private final String mName;
	private final Object mValue;
	private HDSNodeImpl mParent;
	private final List<HDSNodeImpl> mChildren = new ArrayList<HDSNodeImpl>();

	public HDSNodeImpl(String aName, Object aValue)
	{
		mName = aName;
		mValue = aValue;
	}

	HDSNodeImpl add(String aName, Object aValue)
	{
		HDSNodeImpl child = new HDSNodeImpl(aName, aValue);
		child.mParent = this;
		mChildren.add(child);
		return child;
	}

	HDSNodeImpl addCopy(IHDSNode aNode)
	{
		HDSNodeImpl copy = add(aNode.getName(), aNode.getValue());
		for (IHDSNode child : aNode.getChildren())
		{
			copy.addCopy(child);
		}
		return copy;
	}

	public String getName()
	{
		return mName;
	}

	public Object getValue()
	{
		return mValue;
	}

	public IHDSNode getParent()
	{
		return mParent;
	}

	public IHDSNode[] getChildren()
	{
		return mChildren.toArray(new IHDSNode[0]);
	}

	public IHDSNodeList getNodes(String aPath)
	{
		return new HDSNodeList(select(aPath));
	}

	public IHDSNode getFirstNode(String aPath)
	{
		List<HDSNodeImpl> nodes = select(aPath);
		return nodes.isEmpty() ? null : nodes.get(0);
	}

	public Object getFirstValue(String aPath)
	{
		for (HDSNodeImpl n : select(aPath))
		{
			if (n.mValue != null)
			{
				return n.mValue;
			}
		}
		return null;
	}

	public Object[] getValues(String aPath)
	{
		List<Object> values = new ArrayList<Object>();
		for (HDSNodeImpl n : select(aPath))
		{
			values.add(n.mValue);
		}
		return values.toArray();
	}

	public IHDSNodeList getNodes(Object aValue)
	{
		List<HDSNodeImpl> result = new ArrayList<HDSNodeImpl>();
		for (HDSNodeImpl n : descendants(this, new ArrayList<HDSNodeImpl>()))
		{
			if (aValue.equals(n.mValue))
			{
				result.add(n);
			}
		}
		return new HDSNodeList(result);
	}

	private List<HDSNodeImpl> select(String aPath)
	{
		List<HDSNodeImpl> current = new ArrayList<HDSNodeImpl>();
		HDSNodeImpl start = this;
		String path = aPath;
		if (path.startsWith("/"))
		{
			while (start.mParent != null)
			{
				start = start.mParent;
			}
			path = path.substring(1);
		}
		current.add(start);
		boolean deep = false;
		for (String step : path.split("/"))
		{
			if (step.isEmpty())
			{
				deep = true;
				continue;
			}
			if (step.equals("."))
			{
				continue;
			}
			int index = 0;
			int bracket = step.indexOf('[');
			if (bracket > 0)
			{
				index = Integer.parseInt(step.substring(bracket + 1, step.indexOf(']')));
				step = step.substring(0, bracket);
			}
			List<HDSNodeImpl> next = new ArrayList<HDSNodeImpl>();
			for (HDSNodeImpl context : current)
			{
				List<HDSNodeImpl> candidates = deep ? descendants(context, new ArrayList<HDSNodeImpl>()) : context.mChildren;
				int count = 0;
				for (HDSNodeImpl c : candidates)
				{
					if ((step.equals("*") || step.equals(c.mName)) && (index == 0 || ++count == index) && !next.contains(c))
					{
						next.add(c);
					}
				}
			}
			current = next;
			deep = false;
		}
		return current;
	}

	private static List<HDSNodeImpl> descendants(HDSNodeImpl aNode, List<HDSNodeImpl> aResult)
	{
		for (HDSNodeImpl c : aNode.mChildren)
		{
			aResult.add(c);
			descendants(c, aResult);
		}
		return aResult;
	}

	public String toString()
	{
		return HDSFactory.toXML(this);
	}
}
