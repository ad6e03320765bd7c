// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.request;

import org.dorvitor.urii.ISpace;

/** one space of a request's scope, and the rest of the scope below it */
public interface IRequestScopeLevel
{
	ISpace getSpace();

	IRequestScopeLevel getParent();
}
