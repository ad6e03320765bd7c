// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.representation.impl;

import java.util.function.Predicate;

import org.dorvitor.layer0.representation.IHDSNode;

public class HDSPredicateFactory
{
	public static Predicate<IHDSNode> namedChildStringEquals(String aName, String aValue)
	{
		return n -> {
			Object v = n.getFirstValue(aName);
			return v != null && v.toString().equals(aValue);
		};
	}

	public static Predicate<IHDSNode> hasChild(String aName)
	{
		return n -> n.getFirstNode(aName) != null;
	}
}
