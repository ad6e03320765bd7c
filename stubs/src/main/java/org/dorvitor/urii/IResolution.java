// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.urii;

import org.dorvitor.request.IRequestScopeLevel;

public interface IResolution
{
	IEndpoint getEndpoint();

	IIdentifier getEndpointIdentifier();

	/** the scope the endpoint was found in, its space at the head */
	IRequestScopeLevel getScope();
}
