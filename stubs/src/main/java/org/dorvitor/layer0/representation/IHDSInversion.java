// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.representation;

/** a tree indexed by value */
public interface IHDSInversion
{
	/** every node whose value equals aValue, in document order */
	IHDSNodeList getNodes(Object aValue);
}
