// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.urii;

public interface IMetaRepresentation
{
	String getName();

	String getDescription();

	/** identifier of the human-readable documentation, or null */
	IIdentifier getHumanReadableDocumentation();
}
