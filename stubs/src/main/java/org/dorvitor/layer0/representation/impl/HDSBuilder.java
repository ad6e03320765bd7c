// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.representation.impl;

import org.dorvitor.layer0.representation.IHDSNode;

/** builds a tree below an unnamed root, moving a cursor with push and pop */
public class HDSBuilder
{
	private final HDSNodeImpl mRoot = new HDSNodeImpl(null, null);
	private HDSNodeImpl mCursor = mRoot;

	public void pushNode(String aName)
	{
		pushNode(aName, null);
	}

	public void pushNode(String aName, Object aValue)
	{
		mCursor = mCursor.add(aName, aValue);
	}

	public void addNode(String aName, Object aValue)
	{
		mCursor.add(aName, aValue);
	}

	public void popNode()
	{
		mCursor = (HDSNodeImpl)mCursor.getParent();
	}

	/** copies the children of aNode below the cursor */
	public void importChildren(IHDSNode aNode)
	{
		for (IHDSNode child : aNode.getChildren())
		{
			mCursor.addCopy(child);
		}
	}

	public IHDSNode getRoot()
	{
		return mRoot;
	}
}
