// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.request.impl;

import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.dorvitor.request.IRequest;
import org.dorvitor.scheduler.TraceDebugCapture;

public class RequestFactory
{
	/** a request that, issued, answers the IResolution of aToResolve, recording into aCapture */
	public static IRequest createResolveRequest(IRequest aToResolve, Object aUnused, TraceDebugCapture aCapture, IRequest aParent, Object aUnused2)
	{
		return new ResolveRequest((NKFRequestImpl)aToResolve, aCapture);
	}

	public static class ResolveRequest implements IRequest
	{
		public final NKFRequestImpl mToResolve;
		public final TraceDebugCapture mCapture;

		ResolveRequest(NKFRequestImpl aToResolve, TraceDebugCapture aCapture)
		{
			mToResolve = aToResolve;
			mCapture = aCapture;
		}

		public org.dorvitor.request.IRequestScopeLevel getRequestScope()
		{
			return mToResolve.getRequestScope();
		}
	}
}
