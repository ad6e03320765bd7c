// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.layer0.nkf;

public interface INKFResponse<T> extends INKFResponseReadOnly<T>
{
	int EXPIRY_ALWAYS = 0;
	int EXPIRY_ABSOLUTE = 1;
	int EXPIRY_NEVER = 2;
	/** the default: expired once the deployed modules change */
	int EXPIRY_DEPENDENT = 3;

	void setExpiry(int aType);

	void setExpiry(int aType, long aTime);

	void setHeader(String aName, Object aValue);

	void setMimeType(String aMimeType);
}
