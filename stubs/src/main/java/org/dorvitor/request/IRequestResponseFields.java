// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.request;

public interface IRequestResponseFields
{
	int size();

	String getKey(int aIndex);

	Object getValue(int aIndex);

	Object getValue(String aKey);
}
