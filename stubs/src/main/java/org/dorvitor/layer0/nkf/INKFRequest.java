// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.nkf;

import org.dorvitor.request.IRequestScopeLevel;

public interface INKFRequest extends INKFRequestReadOnly
{
	int VERB_SOURCE = 1;
	int VERB_SINK = 2;
	int VERB_EXISTS = 4;
	int VERB_DELETE = 8;

	/** passes an identifier by reference */
	void addArgument(String aName, String aIdentifier);

	void addArgumentByValue(String aName, Object aValue);

	void addArgumentFromResponse(String aName, INKFResponseReadOnly aResponse);

	void setRepresentationClass(Class<?> aClass);

	void setRequestScope(IRequestScopeLevel aScope);

	void setVerb(int aVerb);
}
