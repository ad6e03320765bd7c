// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.container.impl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.ISpace;

/** answers res:/path from the class loader of the space at the head of the scope, as text */
public class ResourceEndpoint extends StandardAccessorImpl
{
	private static final ResourceEndpoint INSTANCE = new ResourceEndpoint();

	static Element element(Space aSpace)
	{
		Element e = new Element();
		e.mKind = Element.Kind.ENDPOINT;
		e.mGrammar = "res:/{path}";
		e.mSpace = aSpace;
		Physical p = new Physical();
		p.mId = "resources";
		p.mName = "resources";
		p.mEndpoint = INSTANCE;
		p.mSpace = aSpace;
		e.mPhysical = p;
		return e;
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		String path = aContext.getThisRequest().getIdentifier().substring(5);
		ISpace space = aContext.getKernelContext().getRequestScope().getSpace();
		try (InputStream in = space.getClassLoader().getResourceAsStream(path))
		{
			INKFResponse resp = aContext.createResponseFrom(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			resp.setMimeType(path.endsWith(".css") ? "text/css" : path.endsWith(".html") ? "text/html" : path.matches(".*\\.(xml|xsl)") ? "application/xml" : "text/plain");
		}
	}
}
