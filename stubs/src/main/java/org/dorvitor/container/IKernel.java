// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.container;

import java.util.logging.Logger;

import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.Version;

public interface IKernel
{
	void addSpaceListener(ISpaceListener aListener);

	void removeSpaceListener(ISpaceListener aListener);

	Logger getLogger();

	/** the deployed space with this id whose version lies in [aMin, aMax], or null */
	ISpace getSpace(IIdentifier aId, Version aMin, Version aMax);
}
