/*
 * A web tool for tracing how a request is resolved and executed. onSource copies the HTTP
 * parameters under a resolve node and then dispatches on action1. Resolve records the resolution
 * debug trace, the endpoint found and its scope chain. Execute issues the request and records its
 * representation, expiry, user metadata and cost. Display returns the target's own response. Each
 * path builds the target request with createRequest, which finds the space by hash in the deployed
 * module list and treats a markup-like uri as an XML request declaration. Except for display, the
 * collected tree goes to an XSLT stylesheet with the module list, and the result is marked to
 * expire at once.
 */
package tools.requesttrace;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.nkf.INKFKernelContext;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.dorvitor.layer0.nkf.impl.NKFResponseReadOnlyImpl;
import org.dorvitor.layer0.nkf.impl.NKFTransportContextImpl;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.RequestBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IResponseMeta;
import org.dorvitor.request.impl.ExpiryFactory;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.scheduler.IInternalResponseMeta;
import org.dorvitor.scheduler.TraceDebugCapture;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IResolution;
import org.dorvitor.urii.ISpace;
import org.dorvitor.xml.util.XMLUtils;
import org.w3c.dom.Document;

@SuppressWarnings("unchecked")
public class RequestTraceAccessor extends StandardAccessorImpl
{
	public RequestTraceAccessor()
	{
	}

	/**
	 * Acts as a front-end to the request resolution and processing service.
	 * 
	 * httpParam:/uri identifies the URI of the resource to trace. If it
	 * contains XML markup then it is parsed as a request declaration to enable
	 * rich request parameter testbeds. Otherwise it is used as a simple URI
	 * request.
	 * 
	 * httpParam:/space is a hash identifying a space in the system
	 */
	public void onSource(INKFRequestContext aContext) throws Exception
	{
		IHDSNode params = (IHDSNode) aContext.source("httpRequest:/params", IHDSNode.class);

		// return the new model so that the stylesheet can update the control
		// panel
		HDSBuilder b = new HDSBuilder();
		// The incoming parameters are copied under resolve so the stylesheet can fill the form
		// again with what the user entered.
		b.pushNode("resolve");
		b.importChildren(params);

        //dispatch on the requested action
        IHDSNode action1 = params.getFirstNode("action1");
        // A missing or unrecognised action1 just renders the panel with the copied parameters.
        if(action1 != null)
            {
            if (action1.getValue().equals("resolve"))
                {
                process(aContext, params, b);
                }
            else if (action1.getValue().equals("execute"))
                {
                execute(aContext, params, b);
                }
            else if (action1.getValue().equals("display"))
                {
                display(aContext, params);
                // Display has already set the response, so returning here stops a second response
                // from being built below.
                return;
                }
            }
        
        //Then build our final control display
        INKFRequest req2 = aContext.createRequest("active:xslt");
        req2.addArgument("operator", "res:/tools/requesttrace/styleTrace.xsl");
        req2.addArgumentByValue("param", b.getRoot());
        // The module list is passed as an identifier, so the transform sources it itself.
        req2.addArgument("operand", "active:moduleListDoc");
        INKFResponseReadOnly resp = aContext.issueRequestForResponse(req2);
        
        INKFResponse respOut = aContext.createResponseFrom(resp);
        respOut.setHeader("WrappedControlPanel", true);
        // EXPIRY_ALWAYS makes every view be computed afresh.
        respOut.setExpiry(INKFResponse.EXPIRY_ALWAYS);
    }

	private INKFRequest createRequest(INKFRequestContext aContext, IHDSNode params, IRepDeployedModules mods) throws Exception
	{
		ISpace space = getSpaceFromParams(params, mods);

		String uri = (String) params.getFirstValue("uri");
		INKFRequest req = null;
		// The uri counts as markup when it contains '<' and a '>' after the first character. So
		// "<request>...</request>" is parsed as XML, while "res:/a" is requested as a plain URI.
		if ((uri.indexOf("<") >= 0) && (uri.indexOf(">") > 0))
		{
			Document d = XMLUtils.parse(new StringReader(uri));
			RequestBuilder rb = new RequestBuilder(d, aContext.getKernelContext().getKernel().getLogger());
			Object classLoader = space.getClassLoader();
			// Prefers the target space's class loader and falls back to the current thread's
			// context loader.
			if (classLoader == null) classLoader = Thread.currentThread().getContextClassLoader();
			req = rb.buildRequest(aContext, null, (ClassLoader) classLoader);
		} else
		{
			req = aContext.createRequest(uri);
		}

		// The verb parameter must be numeric; a value such as "x" throws NumberFormatException.
		int verb = Integer.parseInt(params.getFirstValue("verb").toString());
		req.setVerb(verb);

		// A root scope on the chosen space makes resolution start there, as if the request came
		// from inside that space.
		IRequestScopeLevel scope = RequestScopeLevelImpl.createRootScopeLevel(space);
		req.setRequestScope(scope);

		return req;
	}

	private ISpace getSpaceFromParams(IHDSNode params, IRepDeployedModules mods) throws Exception
	{
		String spaceString = (String) params.getFirstValue("space");
		// The space parameter is a component hash; an unknown hash gives null and ends the request
		// with an exception.
		ISpace space = (ISpace) mods.componentForHash(spaceString);
		if (space == null) { throw new Exception("Space not found"); }
		return space;
	}

	private void process(INKFRequestContext aContext, IHDSNode params, HDSBuilder b) throws Exception
	{
		// try to resolve the request
		IRepDeployedModules mods = (IRepDeployedModules) aContext.source("active:moduleList", IRepDeployedModules.class);

		INKFRequest req = createRequest(aContext, params, mods);

		// The kernel-level request is unwrapped because the resolve request is built at kernel
		// level.
		IRequest toResolve = ((NKFRequestImpl) req).getKernelRequest();

		// The capture object collects each resolution step while the resolve request runs and is
		// turned into a tree afterwards.
		TraceDebugCapture tdc = new TraceDebugCapture();
		IRequest parentReq = aContext.getKernelContext().getThisKernelRequest();
		IRequest resolveReq = RequestFactory.createResolveRequest(toResolve, null, tdc, parentReq, null);

		// issue the resolve request
		IResolution resolution;
		try
		{
			resolution = (IResolution) aContext.getKernelContext().issueKernelRequest(resolveReq).getRepresentation();
		} catch (Exception e)
		{
			// A failed resolution is recorded as null, but the captured trace is still imported
			// below, so the steps that were tried stay visible.
			resolution = null;
		}

		b.pushNode("resolution");

		// process the debugging info collected
		IHDSNode resolve = (IHDSNode) aContext.transrept(tdc, IHDSNode.class);
		b.importChildren(resolve);

		// if a resolve endpoint was found then capture the endpoint and the
		// scope chain used
		if (resolution != null)
		{
			IEndpoint endpoint = resolution.getEndpoint();
			String endpointPhysicalHash = mods.hashForComponent(endpoint);
			b.addNode("class", endpoint.getClass().getName());
			b.addNode("toString", endpoint.toString());
			b.addNode("physicalHash", endpointPhysicalHash);

			IIdentifier lii = resolution.getEndpointIdentifier();
			if (lii != null)
			{
				String logicalIdentifier = lii.toString();
				ISpace space = resolution.getScope().getSpace();
				// The logical hash joins the space hash and the identifier, giving for example
				// "abc/res:/x".
				String endpointLogicalHash = mods.hashForComponent(space) + "/" + logicalIdentifier;
				b.addNode("id", logicalIdentifier);
				b.addNode("logicalHash", endpointLogicalHash);
			}

			IRequestScopeLevel level = resolution.getScope();
			List<ISpace> spaces = new ArrayList<ISpace>();
			// Walks from the resolved level up through its parents, inserting each at the front. A
			// chain A→B→C, where C has no parent, gives the list [C, B, A], so the root level
			// comes first.
			for (; level != null; level = level.getParent())
			{
				spaces.add(0, level.getSpace());
			}
			b.pushNode("scope");
			for (ISpace space : spaces)
			{
				b.pushNode("level");
				b.addNode("space", space.toString());
				String spacelHash = mods.hashForComponent(space);
				b.addNode("hash", spacelHash);
				b.popNode();
			}
			b.popNode();
		}
	}

	// Test if the URI can be successfully resolved and executed
	private void execute(INKFRequestContext aContext, IHDSNode params, HDSBuilder b) throws Exception
	{
		IRepDeployedModules mods = (IRepDeployedModules) aContext.source("active:moduleList", IRepDeployedModules.class);
		INKFKernelContext kc = aContext.getKernelContext();

		// The space is looked up before the transport context, because that context is bound to
		// the space and the request is issued from inside it.
		ISpace space = getSpaceFromParams(params, mods);

		// Make a transport context for our calls
		INKFRequestContext tContext = new NKFTransportContextImpl(kc.getKernel(), space, this);

		// try to execute the request
		INKFRequest req = createRequest(tContext, params, mods);
		try
		{
			INKFResponseReadOnly resp = tContext.issueRequestForResponse(req);
			b.pushNode("response");
			Object representation = resp.getRepresentation();
			if (representation != null)
			{
				b.addNode("repClass", representation.getClass().getName());
				// hashForClass can return null for the representation's class; repHash and repName
				// are then omitted.
				String repHash = mods.hashForClass(representation.getClass());
				if (repHash != null)
				{
					b.addNode("repHash", repHash);
					String repName = mods.metadataForHash(repHash).getName();
					b.addNode("repName", repName);
				}
				b.addNode("repToString", representation.toString());
			} else
				b.addNode("repClass", "<null>");

			// The cast reaches the response metadata, which carries expiry, user metadata and
			// cost.
			IResponseMeta meta = ((NKFResponseReadOnlyImpl) resp).getMeta();

			// Expiry is checked against the current time as the response is inspected.
			boolean isExpired = meta.getExpiry().isExpired(System.currentTimeMillis());
			b.addNode("isExpired", Boolean.toString(isExpired));

			String expiryString = ExpiryFactory.toString(meta.getExpiry());
			// The expiry's string form is converted to a tree and nested under an expiry node.
			IHDSNode expiryHDS = (IHDSNode) aContext.transrept(expiryString, IHDSNode.class);
			b.pushNode("expiry");
			b.importChildren(expiryHDS);
			b.popNode();

			// capture the user meta data
			b.pushNode("usermeta");
			IRequestResponseFields userMeta = meta.getUserMetaData();
			int userMetaSize = userMeta.size();
			for (int j = 0; j < userMetaSize; j++)
			{
				String key = userMeta.getKey(j);
				// Each user metadata entry becomes a value node holding the value, with its key as
				// a child.
				b.pushNode("value", userMeta.getValue(j));
				b.addNode("key", key);
				b.popNode();
			}
			b.popNode();

			// collect the cost info
			if (meta instanceof IInternalResponseMeta)
			{
				// Cost is added only when the metadata implements the internal interface.
				IInternalResponseMeta im = (IInternalResponseMeta) meta;
				b.addNode("cost", Integer.toString(im.getTotalCost()));
			}
			// Closes the response node opened before the representation details.
			b.popNode();

		} catch (NKFException e)
		{
			throw e;
		}
	}

	// Display the request as per what a user agent would see
	private void display(INKFRequestContext aContext, IHDSNode params) throws Exception
	{
		IRepDeployedModules mods = (IRepDeployedModules) aContext.source("active:moduleList", IRepDeployedModules.class);
		INKFKernelContext kc = aContext.getKernelContext();

		ISpace space = getSpaceFromParams(params, mods);

		// Make a transport context for our calls
		INKFRequestContext tContext = new NKFTransportContextImpl(kc.getKernel(), space, this);

		INKFRequest req = createRequest(tContext, params, mods);
		// The response comes from inside the target space, just as a user agent calling it would
		// get it.
		INKFResponseReadOnly resp = tContext.issueRequestForResponse(req);

		// The target's response is passed straight back, so the control panel stylesheet is
		// skipped.
		aContext.createResponseFrom(resp);
	}
}
