// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.request.impl;

import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

public class RequestScopeLevelImpl implements IRequestScopeLevel
{
	private final ISpace mSpace;
	private final IRequestScopeLevel mParent;

	public RequestScopeLevelImpl(ISpace aSpace, IRequestScopeLevel aParent)
	{
		mSpace = aSpace;
		mParent = aParent;
	}

	public static IRequestScopeLevel createRootScopeLevel(ISpace aSpace)
	{
		return new RequestScopeLevelImpl(aSpace, null);
	}

	/** the space alone: the given scope is not carried on */
	public static IRequestScopeLevel createOrphanedRootScopeLevel(ISpace aSpace, IRequestScopeLevel aScope)
	{
		return new RequestScopeLevelImpl(aSpace, null);
	}

	public static IRequestScopeLevel createNonDurableScopeLevel(ISpace aSpace, IRequestScopeLevel aScope)
	{
		return new RequestScopeLevelImpl(aSpace, aScope);
	}

	public ISpace getSpace()
	{
		return mSpace;
	}

	public IRequestScopeLevel getParent()
	{
		return mParent;
	}
}
