// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.urii.IEndpoint;

/** an endpoint that passes requests on to the space it wraps */
public interface IStandardOverlay extends IEndpoint
{
}
