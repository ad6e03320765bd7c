// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;

public interface IPrototypeMeta extends IMetaRepresentation
{
	Class<IEndpoint> getImplementation();

	IIdentifier getIdentifier();

	IIdentifier getIcon();
}
