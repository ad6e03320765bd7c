// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.nkf.impl;

import java.util.concurrent.CompletableFuture;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.INKFAsyncRequestHandle;
import org.dorvitor.layer0.nkf.INKFAsyncRequestListener;
import org.dorvitor.layer0.nkf.INKFKernelContext;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.urii.IEndpoint;

/** the context an endpoint is called with: its request, its scope and the response it makes */
public class NKFContextImpl implements INKFRequestContext, INKFKernelContext
{
	private final Kernel mKernel;
	private final NKFRequestImpl mRequest;
	private final IRequestScopeLevel mScope;
	private final IEndpoint mEndpoint;
	private NKFResponseReadOnlyImpl<Object> mResponse;
	private boolean mNoResponse;
	private int mCost;

	public NKFContextImpl(Kernel aKernel, NKFRequestImpl aRequest, IRequestScopeLevel aScope, IEndpoint aEndpoint)
	{
		mKernel = aKernel;
		mRequest = aRequest;
		mScope = aScope;
		mEndpoint = aEndpoint;
	}

	public INKFRequestReadOnly getThisRequest()
	{
		return mRequest;
	}

	public IEndpoint getEndpoint()
	{
		return mEndpoint;
	}

	public Object source(String aIdentifier) throws Exception
	{
		return source(aIdentifier, null);
	}

	public Object source(String aIdentifier, Class<?> aClass) throws Exception
	{
		return sourceForResponse(aIdentifier, aClass).getRepresentation();
	}

	public INKFResponseReadOnly sourceForResponse(String aIdentifier) throws Exception
	{
		return sourceForResponse(aIdentifier, null);
	}

	@SuppressWarnings("unchecked")
	public <T> INKFResponseReadOnly<T> sourceForResponse(String aIdentifier, Class<T> aClass) throws Exception
	{
		INKFRequest req = createRequest(aIdentifier);
		req.setRepresentationClass(aClass);
		return issueRequestForResponse(req);
	}

	public void sink(String aIdentifier, Object aPrimary) throws Exception
	{
		NKFRequestImpl req = (NKFRequestImpl)createRequest(aIdentifier);
		req.setVerb(INKFRequest.VERB_SINK);
		req.setPrimary(aPrimary);
		issueRequestForResponse(req);
	}

	public Object transrept(Object aRepresentation, Class<?> aClass) throws Exception
	{
		return mKernel.transrept(aRepresentation, aClass);
	}

	public void setCWU(String aIdentifier)
	{
	}

	public String getRuntimeSourceIdentifier()
	{
		return mRequest.getIdentifier();
	}

	public INKFRequest createRequest(String aIdentifier)
	{
		return new NKFRequestImpl(aIdentifier, null);
	}

	public INKFRequest createRequestToEndpoint(String aElementId)
	{
		return new NKFRequestImpl("endpoint:" + aElementId, aElementId);
	}

	public Object issueRequest(INKFRequest aRequest) throws Exception
	{
		return issueRequestForResponse(aRequest).getRepresentation();
	}

	public INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws Exception
	{
		NKFRequestImpl req = (NKFRequestImpl)aRequest;
		String id = req.getIdentifier();
		NKFResponseReadOnlyImpl<Object> resp;
		if (id.startsWith("arg:") || id.startsWith("pbv:"))
		{
			resp = sourceArgument(id.substring(4), req.getRepresentationClass());
		}
		else
		{
			resp = mKernel.issue(req, req.getRequestScope() != null ? req.getRequestScope() : mScope);
		}
		mCost += resp.getTotalCost();
		return resp;
	}

	private NKFResponseReadOnlyImpl<Object> sourceArgument(String aName, Class<?> aClass) throws Exception
	{
		if (!mRequest.argumentExists(aName))
		{
			throw new NKFException("Argument not found", aName);
		}
		Object value = mRequest.getArguments().get(aName);
		if (value instanceof NKFRequestImpl.Ref)
		{
			// by reference: the identifier is sourced in this endpoint's scope
			NKFRequestImpl req = new NKFRequestImpl(value.toString(), null);
			req.setRepresentationClass(aClass);
			return mKernel.issue(req, mScope);
		}
		return mKernel.response(aClass == null ? value : mKernel.transrept(value, aClass));
	}

	public INKFAsyncRequestHandle issueAsyncRequest(final INKFRequest aRequest) throws Exception
	{
		final CompletableFuture<INKFResponseReadOnly> future = CompletableFuture.supplyAsync(() -> {
			try
			{
				return issueRequestForResponse(aRequest);
			}
			catch (Exception e)
			{
				throw new java.util.concurrent.CompletionException(e);
			}
		}, mKernel.getExecutor());
		return new INKFAsyncRequestHandle()
		{
			public void setListener(INKFAsyncRequestListener aListener)
			{
				future.whenComplete((resp, ex) -> {
					NKFContextImpl callback = new NKFContextImpl(mKernel, mRequest, mScope, mEndpoint);
					try
					{
						if (ex == null)
						{
							aListener.receiveResponse(resp, callback);
						}
						else
						{
							Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
							NKFException nkfe = cause instanceof NKFException ? (NKFException)cause : new NKFException("Async request failed", cause.toString(), cause);
							aListener.receiveException(nkfe, aRequest, callback);
						}
					}
					catch (Exception e)
					{
						mKernel.getLogger().warning("async listener failed: " + e);
					}
				});
			}
		};
	}

	public INKFResponse createResponseFrom(Object aRepresentation)
	{
		if (aRepresentation instanceof INKFResponseReadOnly)
		{
			INKFResponseReadOnly<?> from = (INKFResponseReadOnly<?>)aRepresentation;
			mResponse = mKernel.response(from.getRepresentation());
			mResponse.copyMeta(from);
		}
		else
		{
			mResponse = mKernel.response(aRepresentation);
		}
		return mResponse;
	}

	public void setNoResponse()
	{
		mNoResponse = true;
	}

	/** the response the endpoint made: an empty one when it made none */
	public NKFResponseReadOnlyImpl<Object> getResponse()
	{
		NKFResponseReadOnlyImpl<Object> r = mResponse != null ? mResponse : mKernel.response(null);
		r.addCost(mCost);
		return r;
	}

	public boolean isNoResponse()
	{
		return mNoResponse;
	}

	public INKFKernelContext getKernelContext()
	{
		return this;
	}

	public IKernel getKernel()
	{
		return mKernel;
	}

	public IRequest getThisKernelRequest()
	{
		return mRequest;
	}

	public IRequestScopeLevel getRequestScope()
	{
		return mScope;
	}

	public INKFResponseReadOnly issueKernelRequest(IRequest aRequest) throws Exception
	{
		RequestFactory.ResolveRequest rr = (RequestFactory.ResolveRequest)aRequest;
		IRequestScopeLevel scope = rr.getRequestScope() != null ? rr.getRequestScope() : mScope;
		return mKernel.response(mKernel.resolve(rr.mToResolve, scope, rr.mCapture));
	}
}
