// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.nkf;

public interface INKFResponseReadOnly<T>
{
	T getRepresentation();

	boolean isExpired();

	String getMimeType();

	Object getHeader(String aName);
}
