// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.urii;

public interface IIdentifier
{
}
