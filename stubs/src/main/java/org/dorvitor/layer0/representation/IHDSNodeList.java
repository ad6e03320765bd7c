// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.representation;

import java.util.function.Predicate;

public interface IHDSNodeList extends Iterable<IHDSNode>
{
	int size();

	IHDSNode get(int aIndex);

	IHDSNodeList filter(Predicate<IHDSNode> aPredicate);

	IHDSNode getFirstNode();

	/** the first value at the path, from any node of the list, or null */
	Object getFirstValue(String aPath);
}
