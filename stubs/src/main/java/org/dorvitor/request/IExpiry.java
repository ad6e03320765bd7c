// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.request;

public interface IExpiry
{
	boolean isExpired(long aNow);
}
