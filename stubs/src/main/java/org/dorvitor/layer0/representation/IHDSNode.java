// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.representation;

/**
 * A node of a tree of named values. Paths: "/a/b" from the root, "a/b" from this node, "//a" any
 * descendant, "a[2]" the second "a", "." this node.
 */
public interface IHDSNode
{
	String getName();

	Object getValue();

	IHDSNode getParent();

	IHDSNode[] getChildren();

	IHDSNodeList getNodes(String aPath);

	IHDSNode getFirstNode(String aPath);

	/** the value of the first node at the path, or null */
	Object getFirstValue(String aPath);

	Object[] getValues(String aPath);
}
