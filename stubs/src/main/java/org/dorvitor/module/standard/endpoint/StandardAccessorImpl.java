// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.dorvitor.urii.IEndpoint;

/** the base of every accessor: the kernel calls onRequest, which picks the verb's method */
public class StandardAccessorImpl implements IEndpoint
{
	private boolean mThreadSafe;

	protected void declareThreadSafe()
	{
		mThreadSafe = true;
	}

	public boolean isThreadSafe()
	{
		return mThreadSafe;
	}

	public void onRequest(INKFRequestContext aContext) throws Exception
	{
		int verb = ((NKFRequestImpl)aContext.getThisRequest()).getVerb();
		if (verb == INKFRequest.VERB_SINK)
		{
			onSink(aContext);
		}
		else
		{
			onSource(aContext);
		}
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		throw new NKFException("SOURCE not supported", getClass().getName());
	}

	public void onSink(INKFRequestContext aContext) throws Exception
	{
		throw new NKFException("SINK not supported", getClass().getName());
	}

	public void postCommission(INKFRequestContext aContext) throws Exception
	{
	}

	public void preDecommission(INKFRequestContext aContext) throws Exception
	{
	}

	public String toString()
	{
		return getClass().getSimpleName();
	}
}
