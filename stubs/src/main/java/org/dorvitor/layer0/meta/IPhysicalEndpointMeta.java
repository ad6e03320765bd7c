// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.meta;

import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IMetaRepresentation;

public interface IPhysicalEndpointMeta extends IMetaRepresentation
{
	Class<IEndpoint> getImplementation();

	/** extra fields; an overlay has its delegated space as "space" */
	IRequestResponseFields getAdditionalFields();
}
