// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IMetaRepresentation;

public interface IRepresentationMeta extends IMetaRepresentation
{
	Class<?> getImplementation();
}
