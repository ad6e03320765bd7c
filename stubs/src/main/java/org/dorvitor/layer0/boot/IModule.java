// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.boot;

import org.dorvitor.urii.ISpaceWithIdentity;

public interface IModule
{
	ISpaceWithIdentity[] getPublicSpaces();
}
