// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.nkf;

import org.dorvitor.container.IKernel;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;

public interface INKFKernelContext
{
	IKernel getKernel();

	IRequest getThisKernelRequest();

	IRequestScopeLevel getRequestScope();

	/** issues a request made by the kernel's own factory, a resolve request for one */
	INKFResponseReadOnly issueKernelRequest(IRequest aRequest) throws Exception;
}
