// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.container.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.dorvitor.layer0.nkf.impl.NKFResponseReadOnlyImpl;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.w3c.dom.Document;

/**
 * The HTTP bridge: GET /path?x=1 issues res:/path with each query parameter as an argument, in a
 * scope whose first space serves the request's httpRequest: and httpResponse: identifiers, then
 * every public space.
 */
public class HttpBridge extends AbstractHandler
{
	/** serves one HTTP request's httpRequest:/params, httpRequest:/advanced/HttpServletRequest and the httpResponse:/redirect sink */
	public static class Exchange extends StandardAccessorImpl
	{
		private final HttpServletRequest mRequest;
		private String mRedirect;

		public Exchange(HttpServletRequest aRequest)
		{
			mRequest = aRequest;
			declareThreadSafe();
		}

		public void onSource(INKFRequestContext aContext) throws Exception
		{
			if (aContext.getThisRequest().getIdentifier().equals("httpRequest:/params"))
			{
				HDSBuilder b = new HDSBuilder();
				for (Map.Entry<String, String[]> p : mRequest.getParameterMap().entrySet())
				{
					for (String v : p.getValue())
					{
						b.addNode(p.getKey(), v);
					}
				}
				aContext.createResponseFrom(b.getRoot());
			}
			else
			{
				aContext.createResponseFrom(mRequest);
			}
		}

		public void onSink(INKFRequestContext aContext) throws Exception
		{
			mRedirect = String.valueOf(((NKFRequestImpl)aContext.getThisRequest()).getPrimary());
		}
	}

	private final Kernel mKernel;
	private Server mServer;

	public HttpBridge(Kernel aKernel)
	{
		mKernel = aKernel;
	}

	/** starts serving on localhost; port 0 takes a free one */
	public int start(int aPort) throws Exception
	{
		mServer = new Server();
		ServerConnector c = new ServerConnector(mServer);
		c.setHost("localhost");
		c.setPort(aPort);
		mServer.addConnector(c);
		mServer.setHandler(this);
		mServer.start();
		return c.getLocalPort();
	}

	public void shutdown() throws Exception
	{
		mServer.stop();
	}

	public static Space exchangeSpace(Exchange aExchange)
	{
		Space s = new Space();
		s.mId = "httpBridge";
		s.mName = "HTTP bridge";
		s.mHash = "httpBridge";
		Physical p = new Physical();
		p.mId = "exchange";
		p.mName = "HTTP exchange";
		p.mEndpoint = aExchange;
		p.mSpace = s;
		s.mPhysicals.add(p);
		for (String grammar : new String[] { "httpRequest:/params", "httpRequest:/advanced/HttpServletRequest", "httpResponse:/redirect" })
		{
			Element e = new Element();
			e.mKind = Element.Kind.ENDPOINT;
			e.mGrammar = grammar;
			e.mIdentifier = grammar;
			e.mName = grammar;
			e.mPhysical = p;
			e.mSpace = s;
			s.mElements.add(e);
		}
		return s;
	}

	public void handle(String aTarget, Request aBaseRequest, HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException
	{
		aBaseRequest.setHandled(true);
		Exchange exchange = new Exchange(aRequest);
		Space space = exchangeSpace(exchange);
		NKFRequestImpl req = new NKFRequestImpl("res:" + aTarget, null);
		for (Map.Entry<String, String[]> p : aRequest.getParameterMap().entrySet())
		{
			req.addArgumentByValue(p.getKey(), p.getValue()[0]);
		}
		try
		{
			NKFResponseReadOnlyImpl<Object> resp = mKernel.issue(req, mKernel.getPublicScope(space));
			Object redirect = exchange.mRedirect != null ? exchange.mRedirect : resp.getHeader("httpResponse:/redirect");
			if (redirect != null)
			{
				aResponse.sendRedirect(redirect.toString());
				return;
			}
			write(resp, aResponse);
		}
		catch (Exception e)
		{
			mKernel.getLogger().warning("request " + aTarget + " failed: " + e);
			try
			{
				NKFRequestImpl handler = new NKFRequestImpl("active:exceptionHandler", null);
				handler.addArgumentByValue("operand", exceptionDocument(e));
				if (aTarget.startsWith("/tools/"))
				{
					handler.addArgumentByValue("bef", "true");
				}
				NKFResponseReadOnlyImpl<Object> resp = mKernel.issue(handler, mKernel.getPublicScope(space));
				aResponse.setStatus(500);
				write(resp, aResponse);
			}
			catch (Exception e2)
			{
				aResponse.sendError(500, e.toString());
			}
		}
	}

	/** ex with id and message, and a nested ex for each cause */
	static IHDSNode exceptionDocument(Throwable aThrowable)
	{
		HDSBuilder b = new HDSBuilder();
		for (Throwable t = aThrowable; t != null; t = t.getCause())
		{
			b.pushNode("ex");
			b.addNode("id", t instanceof NKFException ? ((NKFException)t).getId() : t.getClass().getName());
			b.addNode("message", t instanceof NKFException ? ((NKFException)t).getDeveloperMessage() : t.getMessage());
		}
		return b.getRoot();
	}

	private void write(NKFResponseReadOnlyImpl<Object> aResp, HttpServletResponse aResponse) throws IOException
	{
		Object rep = aResp.getRepresentation();
		boolean xml = rep instanceof Document || rep instanceof IHDSNode || rep instanceof org.w3c.dom.Node;
		String body = rep == null ? "" : rep instanceof org.w3c.dom.Node ? HDSFactory.serialize((org.w3c.dom.Node)rep)
			: rep instanceof IHDSNode ? HDSFactory.toXML((IHDSNode)rep) : rep.toString();
		for (Map.Entry<String, Object> h : aResp.getHeaders().entrySet())
		{
			if (h.getValue() != null)
			{
				aResponse.setHeader(h.getKey(), h.getValue().toString());
			}
		}
		String mime = aResp.getMimeType() != null ? aResp.getMimeType() : xml ? "application/xml" : "text/plain";
		aResponse.setContentType(mime + "; charset=utf-8");
		aResponse.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
	}
}
