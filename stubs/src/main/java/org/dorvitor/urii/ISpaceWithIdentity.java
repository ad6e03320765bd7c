// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.urii;

import org.dorvitor.urii.impl.Version;

public interface ISpaceWithIdentity extends ISpace
{
	IIdentifier getIdentifier();

	Version getVersion();
}
