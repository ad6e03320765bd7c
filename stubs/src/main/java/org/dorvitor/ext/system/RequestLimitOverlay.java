// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.ext.system;

import org.dorvitor.container.impl.DeployedModules;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.meta.IEndpointStateMeta;
import org.dorvitor.layer0.meta.IPhysicalEndpointFieldMeta;
import org.dorvitor.layer0.meta.IPhysicalEndpointMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.IStandardOverlay;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;

/**
 * A stateful overlay: passes each request on into its space, counting them, and refuses them once
 * the count passes a settable limit (0: no limit). State: limit (settable), count (read-only),
 * reset (a trigger that sets the count to 0).
 */
public class RequestLimitOverlay extends StandardAccessorImpl implements IStandardOverlay, IEndpointStateMeta
{
	private static final IPhysicalEndpointFieldMeta[] FIELDS = { field("limit", Integer.class, true), field("count", Integer.class, false), field("reset", Void.class, true) };

	private volatile int mLimit;
	private volatile int mCount;

	public RequestLimitOverlay()
	{
		declareThreadSafe();
	}

	private static IPhysicalEndpointFieldMeta field(final String aName, final Class<?> aType, final boolean aSetable)
	{
		return new IPhysicalEndpointFieldMeta()
		{
			public String getName()
			{
				return aName;
			}

			public boolean isSetable()
			{
				return aSetable;
			}

			public Class<?> getType()
			{
				return aType;
			}
		};
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		synchronized (this)
		{
			if (mLimit > 0 && mCount >= mLimit)
			{
				throw new NKFException("Request limit reached", Integer.toString(mLimit));
			}
			mCount++;
		}
		DeployedModules deployed = new DeployedModules(((Kernel)aContext.getKernelContext().getKernel()).getModules());
		IPhysicalEndpointMeta meta = (IPhysicalEndpointMeta)deployed.metadataForHash(deployed.hashForComponent(this));
		ISpace inner = (ISpace)meta.getAdditionalFields().getValue("space");
		NKFRequestImpl req = (NKFRequestImpl)aContext.getThisRequest();
		NKFRequestImpl forward = req.copy(req.getIdentifier());
		forward.setRequestScope(new RequestScopeLevelImpl(inner, aContext.getKernelContext().getRequestScope()));
		aContext.createResponseFrom(aContext.issueRequestForResponse(forward));
	}

	public IPhysicalEndpointFieldMeta[] getStateMeta()
	{
		return FIELDS;
	}

	public Object getState(String aField)
	{
		return aField.equals("limit") ? Integer.valueOf(mLimit) : aField.equals("count") ? Integer.valueOf(mCount) : null;
	}

	public synchronized void setState(String aField, Object aValue) throws Exception
	{
		if (aField.equals("limit"))
		{
			mLimit = (Integer)aValue;
		}
		else if (aField.equals("reset"))
		{
			mCount = 0;
		}
		else
		{
			throw new NKFException("state field not editable", aField);
		}
	}

	/** the explorer's view of an instance's state: each field, with a form that sends it to /tools/explorer/epstate */
	public static class StateView extends StandardAccessorImpl
	{
		public void onSource(INKFRequestContext aContext) throws Exception
		{
			RequestLimitOverlay ep = (RequestLimitOverlay)aContext.source("arg:endpoint");
			String hash = new DeployedModules(((Kernel)aContext.getKernelContext().getKernel()).getModules()).hashForComponent(ep);
			HDSBuilder b = new HDSBuilder();
			b.pushNode("div");
			b.addNode("@class", "endpointState");
			for (IPhysicalEndpointFieldMeta f : FIELDS)
			{
				b.pushNode("form");
				b.addNode("@action", "/tools/explorer/epstate");
				b.addNode("@method", "get");
				b.pushNode("input");
				b.addNode("@type", "hidden");
				b.addNode("@name", "hash");
				b.addNode("@value", hash);
				b.popNode();
				b.pushNode("input");
				b.addNode("@type", "hidden");
				b.addNode("@name", "field");
				b.addNode("@value", f.getName());
				b.popNode();
				b.addNode("label", f.getName());
				if (f.getType() != Void.class)
				{
					b.pushNode("input");
					b.addNode("@name", "value");
					b.addNode("@value", ep.getState(f.getName()));
					if (!f.isSetable())
					{
						b.addNode("@readonly", "readonly");
					}
					b.popNode();
				}
				if (f.isSetable())
				{
					b.pushNode("button", f.getType() == Void.class ? f.getName() : "set");
					b.addNode("@type", "submit");
					b.popNode();
				}
				b.popNode();
			}
			aContext.createResponseFrom(b.getRoot()).setExpiry(0);
		}
	}
}
