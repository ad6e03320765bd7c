// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.container.impl;

import java.util.Map;

import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IResolution;

/** the element a request resolved to, what its grammar captured, and the scope it runs in */
public class Resolution implements IResolution
{
	public final Element mElement;
	public final Map<String, String> mCaptured;
	public IRequestScopeLevel mScope;

	public Resolution(Element aElement, Map<String, String> aCaptured)
	{
		mElement = aElement;
		mCaptured = aCaptured;
	}

	public IEndpoint getEndpoint()
	{
		return mElement.mPhysical.mEndpoint;
	}

	public IIdentifier getEndpointIdentifier()
	{
		return mElement.mIdentifier == null ? null : new SimpleIdentifierImpl(mElement.mIdentifier);
	}

	public IRequestScopeLevel getScope()
	{
		return mScope;
	}
}
