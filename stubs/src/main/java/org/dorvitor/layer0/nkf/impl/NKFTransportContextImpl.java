// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.nkf.impl;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

/** a context for requests issued from outside any request, into one space */
public class NKFTransportContextImpl extends NKFContextImpl
{
	public NKFTransportContextImpl(IKernel aKernel, ISpace aSpace, IEndpoint aEndpoint)
	{
		super((Kernel)aKernel, new NKFRequestImpl("transport:", null), RequestScopeLevelImpl.createRootScopeLevel(aSpace), aEndpoint);
	}
}
