// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;

/** The elements a space shows: its own, then those of the spaces it imports or overlays. */
public interface ISpaceElements
{
	int size();

	IIdentifier getIdentifier(int aIndex);

	IEndpoint getPhysicalEndpoint(int aIndex);

	/** the space the element is delegated to, null where the element is the space's own */
	ISpace getDelegatedSpace(int aIndex);
}
